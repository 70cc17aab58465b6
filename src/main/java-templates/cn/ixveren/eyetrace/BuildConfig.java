package cn.ixveren.eyetrace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.ixveren.eyetrace";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "${eyetrace.api.baseUrl}";
  public static final String API_LOGIN_PATH = "${eyetrace.api.loginPath}";
  public static final String API_SEND_CODE_PATH = "${eyetrace.api.sendCodePath}";
  public static final boolean ALLOW_VIP_DEMO = false;
  public static final String SMS_PROVIDER = "${eyetrace.sms.provider}";
  public static final String SMS_APP_KEY = "${eyetrace.sms.appKey}";
  public static final String WECHAT_APP_ID = "${eyetrace.wechat.appId}";
  public static final String WECHAT_UNIVERSAL_LINK = "${eyetrace.wechat.universalLink}";
  public static final String ALIPAY_APP_ID = "${eyetrace.alipay.appId}";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final String SMS_SIGN = "${eyetrace.sms.sign}";
  public static final String SMS_TEMPLATE_ID = "${eyetrace.sms.templateId}";
}
