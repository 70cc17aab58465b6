package cn.ixveren.eyetrace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.ixveren.eyetrace";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://api.service.example";
  public static final String API_LOGIN_PATH = "/api/v1/auth/login";
  public static final String API_SEND_CODE_PATH = "/api/v1/auth/sms/send";
  public static final boolean ALLOW_VIP_DEMO = false;
  public static final String SMS_PROVIDER = "";
  public static final String SMS_APP_KEY = "";
  public static final String WECHAT_APP_ID = "";
  public static final String WECHAT_UNIVERSAL_LINK = "";
  public static final String ALIPAY_APP_ID = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final String SMS_SIGN = "";
  public static final String SMS_TEMPLATE_ID = "";
}
