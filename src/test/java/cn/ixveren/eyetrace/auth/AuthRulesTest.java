/*
 * Drives RemoteAuthApi.login against a scripted local server and checks three things: which JSON
 * fields build a UserSession, how failures turn into user-facing text, and how SessionStore
 * handles expiry. Each scripted login starts its own server and closes it on return. The final
 * call then finds the port closed.
 */
package cn.ixveren.eyetrace.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.ixveren.eyetrace.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {
    /**
     * Key under which the scripted replies are queued; it must match the path the client posts to.
     */
    private static final String LOGIN = "/api/v1/auth/login";

    /** Logs in against the scripted server and returns the session, or the error text. */
    private Object login(String... replies) throws Exception {
        // Try-with-resources closes the server before returning, so the next login can bind the
        // same port again.
        try (TestSupport.AuthServer server = new TestSupport.AuthServer()) {
            server.reply(LOGIN, replies);
            return call();
        }
    }

    private Object call() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new RemoteAuthApi().login("13800000000", "123456", new AuthApi.Callback<UserSession>() {
            @Override
            public void onSuccess(UserSession value) {
                result.set(value);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        // Unlike TestSupport.idleUntil, this loop never fails by itself: after 10 seconds it
        // returns null, and the caller's assertion rejects that.
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return result.get();
    }

    @Test
    public void successTakesFieldsFromDataUserOrTopLevel() throws Exception {
        // The fields inside data.user win over those in data: the vip flag is true in data but
        // false in user, and isVip comes out false.
        UserSession s = (UserSession) login("{\"code\":\"OK\",\"data\":{\"token\":\"a\",\"vip\":true,\"expiresAt\":5,"
                + "\"user\":{\"name\":\"小明\",\"vip\":false}}}");
        assertEquals("a", s.getToken());
        assertEquals("小明", s.getNickname());
        assertFalse(s.isVip());
        assertEquals(5, s.getExpiresAt());

        // With no data object the fields are read from the top level. success true is accepted
        // even though code is 7. A missing nickname gives the default name, and a missing
        // expiresAt gives 0.
        s = (UserSession) login("{\"success\":true,\"code\":7,\"token\":\"top\",\"vip\":true}");
        assertEquals("top", s.getToken());
        assertEquals("EyeTrace 用户", s.getNickname());
        assertTrue(s.isVip());
        assertEquals(0, s.getExpiresAt());
    }

    @Test
    public void failuresBecomeReadableTexts() throws Exception {
        // A non-zero code becomes "服务端返回[code]：" followed by msg. A body with no recognisable
        // result falls back to "登录失败".
        assertEquals("服务端返回[1002]：验证码错误", login("{\"code\":1002,\"msg\":\"验证码错误\"}"));
        assertEquals("登录失败", login("{\"status\":\"ok\"}"));
        // A non-2xx status wraps the parsed server message in an HTTP prefix. With a non-JSON
        // body, as in the 502 case, the raw body text is used instead.
        assertEquals("服务端错误（HTTP 500）：服务端返回[500]：忙", login("500 {\"code\":500,\"message\":\"忙\"}"));
        assertEquals("服务端错误（HTTP 502）：Bad Gateway", login("502 Bad Gateway"));
        assertEquals("网络读写失败：服务端返回了非 JSON 内容（HTTP 200）", login("<html>"));
        // Nothing listens once the server is closed.
        assertEquals("无法连接服务器：127.0.0.1 拒绝了连接，请检查端口与防火墙", call());
    }

    @Test
    public void sessionsExpireAfterTheirTimeAndAreWiped() {
        Context ctx = RuntimeEnvironment.getApplication();
        // An expiresAt of 0 means no expiry.
        assertFalse(new UserSession("t", "p", "n", false, 0).isExpired());
        assertFalse(new UserSession("t", "p", "n", false, System.currentTimeMillis() + 60000).isExpired());
        // Malformed JSON yields null rather than an exception.
        assertNull(UserSession.fromJson("{broken"));

        SessionStore.save(ctx, new UserSession("t", "13800000000", "n", false, System.currentTimeMillis() + 60000));
        // setVip rewrites the stored session's flag and keeps its token.
        SessionStore.setVip(ctx, true);
        UserSession vip = SessionStore.get(ctx);
        assertTrue(vip.isVip());
        assertEquals("t", vip.getToken());
        assertTrue(AuthRepository.get().isVip(ctx));

        // Expired by 1 ms: isLoggedIn reports false and empties the eyetrace_session preferences.
        // After that, setVip has no session to update and does not create one.
        SessionStore.save(ctx, new UserSession("t", "13800000000", "n", true, System.currentTimeMillis() - 1));
        assertFalse(SessionStore.isLoggedIn(ctx));
        assertTrue(ctx.getSharedPreferences("eyetrace_session", Context.MODE_PRIVATE).getAll().isEmpty());
        SessionStore.setVip(ctx, true);
        assertNull(SessionStore.get(ctx));
    }
}
