package cn.ixveren.eyetrace;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_blue_button = 2131165263;
        public static int bg_card = 2131165264;
        public static int bg_danger_button = 2131165265;
        public static int bg_demo_pad = 2131165266;
        public static int bg_input = 2131165267;
        public static int bg_overlay_panel = 2131165268;
        public static int bg_pill = 2131165269;
        public static int bg_primary_button = 2131165270;
        public static int bg_secondary_button = 2131165271;
        public static int bg_target = 2131165272;
        public static int bg_target_active = 2131165273;
        public static int floating_ball = 2131165301;
        public static int ic_eye = 2131165304;
        public static int ic_launcher = 2131165305;
        public static int ic_launcher_round = 2131165306;

        private drawable() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131492891;
        public static int app_name = 2131492893;

        private string() {}
    }

    public static final class id {
        public static int accountText = 2131230759;
        public static int agreementCheck = 2131230782;
        public static int agreementText = 2131230783;
        public static int bookmarksList = 2131230790;
        public static int bookmarksPanel = 2131230791;
        public static int bottomBar = 2131230793;
        public static int browserRoot = 2131230794;
        public static int browserStatus = 2131230795;
        public static int btnAddBookmark = 2131230796;
        public static int btnAlipayLogin = 2131230797;
        public static int btnBack = 2131230798;
        public static int btnBookmarks = 2131230799;
        public static int btnBrowse = 2131230800;
        public static int btnClose = 2131230801;
        public static int btnExit = 2131230802;
        public static int btnEyePause = 2131230803;
        public static int btnForward = 2131230804;
        public static int btnGlobal = 2131230805;
        public static int btnGo = 2131230806;
        public static int btnLegalBack = 2131230807;
        public static int btnLogin = 2131230808;
        public static int btnPortal = 2131230809;
        public static int btnPortalBack = 2131230810;
        public static int btnSendCode = 2131230811;
        public static int btnWechatLogin = 2131230812;
        public static int btn_accessibility = 2131230813;
        public static int btn_open_app = 2131230814;
        public static int btn_pause = 2131230815;
        public static int btn_stop = 2131230816;
        public static int codeInput = 2131230822;
        public static int demoPad = 2131230831;
        public static int demoPlaceholder = 2131230832;
        public static int demoVipButton = 2131230833;
        public static int gestureHint = 2131230842;
        public static int invertPitchCheck = 2131230852;
        public static int invertYawCheck = 2131230853;
        public static int legalAgreement = 2131230855;
        public static int legalPrivacy = 2131230856;
        public static int legalTitle = 2131230857;
        public static int legalWebView = 2131230858;
        public static int loginHint = 2131230864;
        public static int loginSubtitle = 2131230865;
        public static int logoutButton = 2131230866;
        public static int mainRoot = 2131230867;
        public static int panel_status = 2131230879;
        public static int permissionHint = 2131230881;
        public static int phoneInput = 2131230882;
        public static int planText = 2131230883;
        public static int portalHint = 2131230884;
        public static int portalList = 2131230885;
        public static int sensitivitySeek = 2131230906;
        public static int sensitivityValue = 2131230907;
        public static int statusDetail = 2131230919;
        public static int statusLine = 2131230920;
        public static int topBar = 2131230946;
        public static int urlInput = 2131230951;
        public static int webView = 2131230958;

        private id() {}
    }

    public static final class layout {
        public static int activity_app_portal = 2131427356;
        public static int activity_browser = 2131427357;
        public static int activity_legal = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int item_simple = 2131427362;
        public static int overlay_panel = 2131427369;

        private layout() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131689472;

        private xml() {}
    }

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_red = 2131034140;
        public static int bg = 2131034147;
        public static int colorAccent = 2131034156;
        public static int colorPrimary = 2131034157;
        public static int colorPrimaryDark = 2131034158;
        public static int stroke = 2131034208;
        public static int success = 2131034209;
        public static int surface = 2131034210;
        public static int surface_alt = 2131034211;
        public static int text_hint = 2131034218;
        public static int text_primary = 2131034219;
        public static int text_secondary = 2131034220;
        public static int transparent = 2131034223;
        public static int warning = 2131034224;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;
        public static int EyeButton = 2131558562;
        public static int EyeButton_Blue = 2131558563;
        public static int EyeButton_Danger = 2131558564;
        public static int EyeButton_Primary = 2131558565;
        public static int EyeInput = 2131558566;

        private style() {}
    }
}
