/*
 * Contract for the two auth calls: each result arrives asynchronously through a callback, as
 * either a value or an error message.
 */
package cn.ixveren.eyetrace.auth;

/** 后端鉴权接口抽象（真实 / 桩实现各自实现）。 */
public interface AuthApi {
    interface Callback<T> {
        void onSuccess(T value);
        void onError(String message);
    }

    void sendCode(String phone, Callback<Boolean> cb);

    void login(String phone, String code, Callback<UserSession> cb);
}
