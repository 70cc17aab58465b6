/*
 * Turns build-time settings into trimmed static strings, plus small checks that decide which auth
 * backend runs and which third-party logins count as available. Every value passes through trim,
 * so a null or blank build field becomes "" and the isEmpty checks treat it as not configured.
 */
package cn.ixveren.eyetrace.auth;

import cn.ixveren.eyetrace.BuildConfig;

/**
 * 编译期配置中心。三方密钥和正式域名都在这里管理。
 *
 *  - API_BASE_URL 非空 = 真正调用远程 API
 *  - API_BASE_URL 留空 = 走本地桩
 */
public final class AppConfig {
    private AppConfig() {}

    /** 后端根路径。 */
    public static final String API_BASE_URL = trim(BuildConfig.API_BASE_URL);

    /** 发送验证码接口路径（结合 API_BASE_URL 使用）。 */
    public static final String SEND_CODE_PATH = trim(BuildConfig.API_SEND_CODE_PATH);

    /** 登录接口路径。 */
    public static final String LOGIN_PATH = trim(BuildConfig.API_LOGIN_PATH);

    /** 短信服务商名称。 */
    public static final String SMS_PROVIDER = trim(BuildConfig.SMS_PROVIDER);
    public static final String SMS_APP_KEY = trim(BuildConfig.SMS_APP_KEY);
    public static final String SMS_SIGN = trim(BuildConfig.SMS_SIGN);
    public static final String SMS_TEMPLATE_ID = trim(BuildConfig.SMS_TEMPLATE_ID);

    /** 微信开放平台 AppID。 */
    public static final String WECHAT_APP_ID = trim(BuildConfig.WECHAT_APP_ID);
    /** 微信通用链接。 */
    public static final String WECHAT_UNIVERSAL_LINK = trim(BuildConfig.WECHAT_UNIVERSAL_LINK);

    /** 支付宝开放平台 AppID。 */
    public static final String ALIPAY_APP_ID = trim(BuildConfig.ALIPAY_APP_ID);

    /**
     * An empty base URL selects the local implementation, including one that held only whitespace
     * before trimming.
     */
    public static boolean useLocalStub() {
        return API_BASE_URL.isEmpty();
    }

    public static boolean wechatConfigured() {
        return !WECHAT_APP_ID.isEmpty();
    }

    public static boolean alipayConfigured() {
        return !ALIPAY_APP_ID.isEmpty();
    }

    /** 给 UI 用的"还差什么"提示。 */
    public static String missingThirdPartyTip() {
        // Each missing item adds a line that starts with a newline. The final trim removes that
        // leading newline when the local-mode sentence is absent, and a fully configured build
        // yields "".
        StringBuilder sb = new StringBuilder();
        if (useLocalStub()) {
            sb.append("当前为本地桩模式。");
        }
        if (!wechatConfigured()) {
            sb.append("\n微信登录：未配置 eyetrace.wechat.appId");
        }
        if (!alipayConfigured()) {
            sb.append("\n支付宝登录：未配置 eyetrace.alipay.appId");
        }
        if (SMS_PROVIDER.isEmpty()) {
            sb.append("\n短信服务商：未配置 eyetrace.sms.provider / sign / templateId（由服务端下发）");
        }
        return sb.toString().trim();
    }

    private static String trim(String s) {
        // Null maps to "", so every field is non-null and isEmpty never throws.
        return s == null ? "" : s.trim();
    }
}
