/*
 * Shared fixtures for the Robolectric tests: a stored signed-in session, a loop that idles the
 * main looper until a condition holds, and a local HTTP server that stands in for the sign-in API.
 * The server binds to the host and port of AppConfig.API_BASE_URL, so the real client code reaches
 * it without any change. Each path answers from a queue of scripted replies and logs every request
 * body.
 */
package cn.ixveren.eyetrace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cn.ixveren.eyetrace.auth.AppConfig;
import cn.ixveren.eyetrace.auth.SessionStore;
import cn.ixveren.eyetrace.auth.UserSession;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/** Shared test fixtures: a stored session, waiting for background work, a scripted auth server. */
public final class TestSupport {
    /**
     * Phone number that logIn stores with the session.
     */
    static final String PHONE = "13800000000";

    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void logIn(boolean vip) {
        // The session's expiresAt is 0, which AuthRulesTest shows never counts as expired, so this
        // login holds for the whole test.
        SessionStore.save(app(), new UserSession("token", PHONE, "用户0000", vip, 0));
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void idleUntil(BooleanSupplier condition) {
        // The wait is capped at 10 seconds; past the deadline the assertion fails the test with
        // "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs whatever has been posted to the main looper so far. The 2 ms sleep then
            // gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The sign-in server at AppConfig.API_BASE_URL: answers each path with the scripted replies
     * in turn ("status body", or a body for 200) and keeps the request bodies.
     */
    public static final class AuthServer implements AutoCloseable {
        final Map<String, Queue<String>> replies = new ConcurrentHashMap<>();
        final Queue<String> requests = new ConcurrentLinkedQueue<>();
        private final HttpServer server;

        public AuthServer() throws IOException {
            URL base = new URL(AppConfig.API_BASE_URL);
            // If another server still holds this port, create throws IOException. That is why each
            // user has to close the server before starting a new one.
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            server.createContext("/", exchange -> {
                requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A path with no script, or whose queue has run out, gets a null reply, which goes
                // out as an empty 200.
                String reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new ArrayDeque<>()).poll();
                int status = 200;
                // "502 Bad Gateway" becomes status 502 with body "Bad Gateway". A reply such as
                // "<html>" has no three-digit prefix, so it is sent with status 200.
                if (reply != null && reply.matches("\\d{3} .*")) {
                    status = Integer.parseInt(reply.substring(0, 3));
                    reply = reply.substring(4);
                }
                byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
                // HttpExchange takes -1 to mean no body, while 0 would start a chunked body.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            });
            server.start();
        }

        public AuthServer reply(String path, String... answers) {
            // Answers are appended, so repeated calls for one path queue up behind the earlier
            // ones.
            replies.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).addAll(java.util.List.of(answers));
            return this;
        }

        @Override
        public void close() {
            // A delay of 0 stops at once, so nothing listens on the port afterwards.
            server.stop(0);
        }
    }
}
