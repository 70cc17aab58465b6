/*
 * Immutable holder of one user's token, phone, nickname, VIP flag and expiry in epoch
 * milliseconds, with a JSON round trip used for storage. withVip returns a changed copy rather
 * than mutating.
 */
package cn.ixveren.eyetrace.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户会话。本地桩会自动生成 token，真实联调时应由后端返回。
 */
public class UserSession {
    private final String token;
    private final String phone;
    private final String nickname;
    private final boolean vip;
    private final long expiresAt;

    public UserSession(String token, String phone, String nickname, boolean vip, long expiresAt) {
        this.token = token;
        this.phone = phone;
        this.nickname = nickname;
        this.vip = vip;
        this.expiresAt = expiresAt;
    }

    public String getToken() { return token; }
    public String getPhone() { return phone; }
    public String getNickname() { return nickname; }
    public boolean isVip() { return vip; }
    public long getExpiresAt() { return expiresAt; }

    public UserSession withVip(boolean vip) {
        return new UserSession(token, phone, nickname, vip, expiresAt);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // The JSONException is swallowed, so the returned object is never null.
        try {
            o.put("token", token);
            o.put("phone", phone);
            o.put("nickname", nickname);
            o.put("vip", vip);
            o.put("expiresAt", expiresAt);
        } catch (JSONException ignored) {}
        return o;
    }

    public static UserSession fromJson(String raw) {
        // Null, empty or malformed input gives null rather than throwing. Missing fields default
        // to "", false and 0.
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            return new UserSession(
                    o.optString("token"),
                    o.optString("phone"),
                    o.optString("nickname"),
                    o.optBoolean("vip", false),
                    o.optLong("expiresAt", 0L));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isExpired() {
        // An expiry of 0 or any negative value never expires. Otherwise the session expires once
        // the clock passes expiresAt; for example, expiresAt 1000 is expired at time 1001.
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }
}
