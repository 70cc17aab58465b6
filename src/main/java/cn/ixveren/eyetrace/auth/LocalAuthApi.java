/*
 * Answers both auth calls locally on the main thread after a 550 ms delay. It checks the phone
 * against a pattern and the code against a constant, then builds a session from the phone itself.
 */
package cn.ixveren.eyetrace.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

/**
 * 本地桩实现。约定：
 * - 验证码恒定 123456
 * - 任意 11 位手机号首位为 1 即可登录
 * - 手机号末尾 4 位为 8888 的账号一律 VIP
 */
public class LocalAuthApi implements AuthApi {
    private static final String FIXED_CODE = "123456";
    /**
     * Exactly eleven digits with a leading 1, anchored at both ends.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final long FAKE_DELAY_MS = 550L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void sendCode(String phone, Callback<Boolean> cb) {
        handler.postDelayed(() -> {
            if (!PHONE.matcher(phone).matches()) {
                cb.onError("请输入正确的 11 位手机号");
                return;
            }
            cb.onSuccess(true);
        }, FAKE_DELAY_MS);
    }

    @Override
    public void login(String phone, String code, Callback<UserSession> cb) {
        handler.postDelayed(() -> {
            if (!PHONE.matcher(phone).matches()) {
                cb.onError("请输入正确的 11 位手机号");
                return;
            }
            if (!FIXED_CODE.equals(code)) {
                cb.onError("验证码错误（本地桩验证码为 123456）");
                return;
            }
            // Example: "13800008888" gives vip true, nickname "用户8888" and an expiry of now plus
            // 604,800,000 ms, which is seven days.
            boolean vip = phone.endsWith("8888");
            String nick = "用户" + phone.substring(phone.length() - 4);
            long expires = System.currentTimeMillis() + 7L * 24 * 3600 * 1000L;
            // The token embeds the current time, so successive logins get different tokens.
            cb.onSuccess(new UserSession("local-" + System.currentTimeMillis(), phone, nick, vip, expires));
        }, FAKE_DELAY_MS);
    }
}
