/*
 * Sends both auth calls as JSON POSTs on one background thread and hands every outcome back to the
 * main thread. Each call builds a body, runs post, then checks isSuccess. Business failures become
 * text through serverMessageOf; thrown errors, including non-2xx/3xx statuses wrapped in
 * HttpStatusException, go through describeError. Login reads its session fields from a loosely
 * shaped response.
 */
package cn.ixveren.eyetrace.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

/**
 * 后端 HTTP 调用实现。基于 HttpURLConnection + JSON。
 *
 * 请求：
 *  POST {BASE}{SEND_CODE_PATH}   body: { "phone": "13800000000" }
 *  POST {BASE}{LOGIN_PATH}       body: { "phone": "...", "code": "...", "agreed": true }
 *
 * 返回示例：
 *  { "code": 0, "message": "ok", "data": { "token": "...", "vip": true, "user": { "nickname": "..." } } }
 *
 * success 为 true，或 code 为 0 / 200 / "ok" 视为成功；否则 message 透传给 UI。
 */
public class RemoteAuthApi implements AuthApi {
    private static final String TAG = "EyeTrace_RemoteAuth";
    /**
     * One thread runs requests one at a time in submission order, so a login queued behind a slow
     * send-code waits for it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks run on the main looper thread, not on the executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void sendCode(String phone, Callback<Boolean> cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                // A reply that parses but reports failure is not an exception; it takes the else
                // branch with the server's message.
                JSONObject res = post(AppConfig.SEND_CODE_PATH, body);
                if (isSuccess(res)) {
                    postSuccess(cb, true);
                } else {
                    postError(cb, serverMessageOf(res, "验证码发送失败"));
                }
            } catch (Exception e) {
                // Network, HTTP-status and JSON errors all land here, so each failure still
                // reaches the callback once.
                Log.e(TAG, "sendCode failed", e);
                postError(cb, describeError(e));
            }
        });
    }

    @Override
    public void login(String phone, String code, Callback<UserSession> cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("code", code);
                body.put("agreed", true);
                JSONObject res = post(AppConfig.LOGIN_PATH, body);
                if (!isSuccess(res)) {
                    postError(cb, serverMessageOf(res, "登录失败"));
                    return;
                }
                // Fields may sit under data or at the root, and user fields under data.user or
                // directly in data. Each missing level falls back to the one above it.
                JSONObject data = res.optJSONObject("data");
                if (data == null) data = res;
                JSONObject user = data.optJSONObject("user");
                if (user == null) user = data;
                // The token is taken from data first, then from the root; with neither present it
                // is "", never null.
                String token = firstNonEmpty(data.optString("token"), res.optString("token"));
                String nickname = firstNonEmpty(
                        user.optString("nickname"),
                        user.optString("name"), "EyeTrace 用户");
                // data.user.vip wins over data.vip, so {"data":{"vip":true,"user":{"vip":false}}}
                // gives false. With no vip field anywhere the result is false.
                boolean vip = user.optBoolean("vip", data.optBoolean("vip", false));
                // A missing expiresAt becomes 0, which UserSession treats as never expiring.
                long expiresAt = data.optLong("expiresAt", 0L);
                postSuccess(cb, new UserSession(token, phone, nickname, vip, expiresAt));
            } catch (Exception e) {
                Log.e(TAG, "login failed", e);
                postError(cb, describeError(e));
            }
        });
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        String base = AppConfig.API_BASE_URL;
        String url;
        // When the base ends with "/" and the path starts with one, a single slash is kept;
        // otherwise the two strings are concatenated as they are.
        if (base.endsWith("/") && path.startsWith("/")) {
            url = base.substring(0, base.length() - 1) + path;
        } else {
            url = base + path;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Both timeouts are 10 seconds, which matches the wording of the timeout message in
            // describeError.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int status = conn.getResponseCode();
            // Bodies for 2xx and 3xx come from the input stream, and all others from the error
            // stream. The error stream may be null, which leaves the body empty.
            InputStream is = (status >= 200 && status < 400)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            JSONObject parsed = null;
            // A parse error is logged, not thrown, so the status check below still runs with
            // parsed left null.
            if (sb.length() > 0) {
                try {
                    parsed = new JSONObject(sb.toString());
                } catch (Exception e) {
                    Log.w(TAG, "Non-JSON response from " + url + ": " + sb, e);
                }
            }
            // The status is checked after reading, so the exception carries the server's error
            // body.
            if (status < 200 || status >= 400) {
                throw new HttpStatusException(status, parsed, sb.toString());
            }
            // A success status with an empty or unparseable body becomes an IOException that names
            // the status.
            if (parsed == null) {
                throw new IOException("服务端返回了非 JSON 内容（HTTP " + status + "）");
            }
            return parsed;
        } finally {
            conn.disconnect();
        }
    }

    private boolean isSuccess(JSONObject res) {
        if (res == null) return false;
        // success true wins outright. Otherwise code decides: the numbers 0 or 200, or the trimmed
        // strings "0", "200" or "ok" in any case. For example, " OK " passes, while 1 or "fail"
        // fails. A body with neither field counts as failure.
        if (res.optBoolean("success", false)) return true;
        if (res.has("code")) {
            Object c = res.opt("code");
            if (c instanceof Number) {
                int v = ((Number) c).intValue();
                return v == 0 || v == 200;
            }
            if (c instanceof String) {
                String s = ((String) c).trim();
                return "0".equals(s) || "200".equals(s) || "ok".equalsIgnoreCase(s);
            }
        }
        return false;
    }

    /** 优先取服务端 message，并在 code 不为 0 / 200 时附带 code，让排查更容易。 */
    private String serverMessageOf(JSONObject res, String fallback) {
        if (res == null) return fallback;
        // Takes message, then msg, and falls back to "" when both are absent.
        String m = firstNonEmpty(res.optString("message"), res.optString("msg"), "");
        String base = TextUtils.isEmpty(m) ? fallback : m;
        // An absent code gives "null" from String.valueOf, which firstNonEmpty turns into "", so
        // no prefix is added. For example, {"code":1001,"msg":"busy"} returns "服务端返回[1001]：busy".
        String code = firstNonEmpty(String.valueOf(res.opt("code")), "");
        if (!TextUtils.isEmpty(code) && !"0".equals(code) && !"200".equals(code)) {
            return "服务端返回[" + code + "]：" + base;
        }
        return base;
    }

    /** 根据异常类型给出可读的中文错误描述，方便在界面上直接看到原因。 */
    private String describeError(Exception e) {
        // If the base URL is empty or malformed, hostOf returns the raw string instead.
        String host = hostOf(AppConfig.API_BASE_URL);
        // Checked first because HttpStatusException is an IOException and would otherwise reach
        // the generic branch. It prefers the parsed server message, then the raw body, then the
        // placeholder.
        if (e instanceof HttpStatusException) {
            HttpStatusException hse = (HttpStatusException) e;
            String m = serverMessageOf(hse.payload, "");
            String fallback = TextUtils.isEmpty(m) ? safeMessage(hse.payloadRaw) : m;
            return "服务端错误（HTTP " + hse.status + "）：" + fallback;
        }
        String msg = safeMessage(e.getMessage());
        if (e instanceof UnknownHostException) {
            return "DNS 解析失败：无法解析域名 " + host + "，请检查手机网络或域名解析是否生效";
        }
        // Order matters here. Both specific SSL subclasses come before SSLException, and every
        // network case comes before the IOException branch. A message containing "not verified"
        // also counts as a host mismatch.
        if (e instanceof SSLPeerUnverifiedException || msg.contains("not verified")) {
            return "HTTPS 证书不匹配：服务器证书未包含域名 " + host + "，需要在服务器为该域名部署包含它的证书";
        }
        if (e instanceof SSLHandshakeException) {
            return "HTTPS 证书校验失败：无法与 " + host + " 建立可信连接（" + msg + "）";
        }
        if (e instanceof SSLException) {
            return "HTTPS/TLS 连接失败：" + host + "（" + msg + "）";
        }
        if (e instanceof SocketTimeoutException) {
            return "连接超时：10 秒内未收到 " + host + " 的响应，请检查网络或服务器状态";
        }
        if (e instanceof ConnectException) {
            return "无法连接服务器：" + host + " 拒绝了连接，请检查端口与防火墙";
        }
        if (e instanceof IOException) {
            return "网络读写失败：" + msg;
        }
        // Reached by failures that are not IOExceptions, such as a JSONException while building
        // the body.
        return "请求失败：" + msg;
    }

    private String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    private String safeMessage(String m) {
        return TextUtils.isEmpty(m) ? "未知错误" : m;
    }

    /** 返回第一个非空且不为 "null" 的值，都没有时返回空字符串。 */
    private String firstNonEmpty(String... values) {
        for (String s : values) {
            // The literal "null" is also skipped, for example the output of String.valueOf on a
            // missing value.
            if (s != null && !s.isEmpty() && !"null".equals(s)) return s;
        }
        return "";
    }

    private <T> void postSuccess(Callback<T> cb, T value) {
        mainHandler.post(() -> cb.onSuccess(value));
    }

    private <T> void postError(Callback<T> cb, String msg) {
        mainHandler.post(() -> cb.onError(msg));
    }

    /** HTTP 状态码不在 2xx/3xx 时抛出，附带解析过的 JSON 与原始响应体。 */
    private static final class HttpStatusException extends IOException {
        final int status;
        final JSONObject payload;
        final String payloadRaw;
        HttpStatusException(int status, JSONObject payload, String payloadRaw) {
            // The superclass message is only "HTTP " plus the status. payload is null when the
            // body was empty or not JSON, while payloadRaw holds the text as read.
            super("HTTP " + status);
            this.status = status;
            this.payload = payload;
            this.payloadRaw = payloadRaw;
        }
    }
}
