/*
 * Stand-in for the EyeTrace sign-in server that RemoteAuthApi calls (the real one can't be had
 * here). Run: java stubs/auth-server/AuthServer.java [port]   (default 8787, on 127.0.0.1)
 *
 * POST /api/v1/auth/sms/send {"phone"}: issues a random 6-digit code for that phone and prints it
 *   on this console in place of the SMS; answers {"code":0}.
 * POST /api/v1/auth/login {"phone","code","agreed"}: with the code issued for that phone, answers
 *   {"code":0,"data":{"token","expiresAt","vip":false,"user":{"nickname"}}}; otherwise a non-zero
 *   code and a message. It never grants VIP: membership is paid.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final long SEVEN_DAYS_MS = 7L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/auth/sms/send", AuthServer::sendCode);
        server.createContext("/api/v1/auth/login", AuthServer::login);
        server.start();
        System.out.println("Sign-in stand-in listening on http://127.0.0.1:" + port);
    }

    private static void sendCode(HttpExchange exchange) throws IOException {
        String phone = field(read(exchange), "phone");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            answer(exchange, "{\"code\":1001,\"message\":\"手机号格式不正确\"}");
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        CODES.put(phone, code);
        System.out.println("SMS to " + phone + ": 验证码 " + code);
        answer(exchange, "{\"code\":0,\"message\":\"ok\"}");
    }

    private static void login(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String phone = field(body, "phone");
        String code = field(body, "code");
        if (phone == null || code == null || !code.equals(CODES.get(phone))) {
            answer(exchange, "{\"code\":1002,\"message\":\"验证码错误\"}");
            return;
        }
        CODES.remove(phone);
        long expiresAt = System.currentTimeMillis() + SEVEN_DAYS_MS;
        String nickname = "用户" + phone.substring(phone.length() - 4);
        answer(exchange, "{\"code\":0,\"message\":\"ok\",\"data\":{\"token\":\"" + UUID.randomUUID()
                + "\",\"expiresAt\":" + expiresAt + ",\"vip\":false,\"user\":{\"nickname\":\""
                + nickname + "\"}}}");
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
