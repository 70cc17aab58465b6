/*
 * Keeps at most one session, stored as a JSON string under a single key in a private preferences
 * file. Reads erase an expired session, so callers get either a live session or null.
 */
package cn.ixveren.eyetrace.auth;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences 持久化当前用户会话。 */
public final class SessionStore {
    private static final String PREFS = "eyetrace_session";
    private static final String KEY_SESSION = "session";

    private SessionStore() {}

    public static UserSession get(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing, empty or unparseable entry yields null.
        UserSession s = UserSession.fromJson(sp.getString(KEY_SESSION, null));
        if (s == null) return null;
        if (s.isExpired()) {
            clear(ctx);
            return null;
        }
        return s;
    }

    public static boolean isLoggedIn(Context ctx) {
        return get(ctx) != null;
    }

    public static void save(Context ctx, UserSession session) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString(KEY_SESSION, session.toJson().toString()).apply();
    }

    public static void clear(Context ctx) {
        // Clears the whole file, not just the session key.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** 仅更新 VIP 状态。 */
    public static void setVip(Context ctx, boolean vip) {
        // Does nothing without a live session; otherwise it rewrites the session with only the VIP
        // flag changed.
        UserSession s = get(ctx);
        if (s == null) return;
        save(ctx, s.withVip(vip));
    }
}
