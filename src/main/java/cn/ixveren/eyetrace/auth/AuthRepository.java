/*
 * Lazily created singleton that forwards send-code and login to one AuthApi chosen at
 * construction, and answers session questions by reading SessionStore.
 */
package cn.ixveren.eyetrace.auth;

import android.content.Context;

/**
 * 单例仓库，统一对外暴露鉴权能力。
 * 当 AppConfig.useLocalStub() 为 true 时走 LocalAuthApi，否则走 RemoteAuthApi。
 */
public final class AuthRepository {
    private static AuthRepository instance;
    private final AuthApi api;

    private AuthRepository() {
        // The choice is made once; since the AppConfig values are static finals, it holds for the
        // life of the process.
        this.api = AppConfig.useLocalStub() ? new LocalAuthApi() : new RemoteAuthApi();
    }

    /**
     * Synchronized so that concurrent first callers cannot build two instances.
     */
    public static synchronized AuthRepository get() {
        if (instance == null) instance = new AuthRepository();
        return instance;
    }

    public void sendCode(String phone, AuthApi.Callback<Boolean> cb) {
        api.sendCode(phone, cb);
    }

    public void login(String phone, String code, AuthApi.Callback<UserSession> cb) {
        api.login(phone, code, cb);
    }

    public UserSession currentSession(Context ctx) {
        return SessionStore.get(ctx);
    }

    public boolean isLoggedIn(Context ctx) {
        return SessionStore.isLoggedIn(ctx);
    }

    public boolean isVip(Context ctx) {
        // Reads the stored session, so VIP reflects the last saved value, and an expired session
        // counts as not VIP.
        UserSession s = SessionStore.get(ctx);
        return s != null && s.isVip();
    }

    public void logout(Context ctx) {
        SessionStore.clear(ctx);
    }
}
