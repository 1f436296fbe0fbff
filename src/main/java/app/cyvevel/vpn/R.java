package app.cyvevel.vpn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_apps = 2130771968;
        public static int ic_launcher = 2130771969;
        public static int ic_notification = 2130771970;
        public static int ic_scan_access = 2130771971;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2130837504;
        public static int connection_info = 2130837505;
        public static int qr_camera_unavailable = 2130837506;
        public static int qr_hint = 2130837507;
        public static int qr_permission_denied = 2130837508;
        public static int qr_scan = 2130837509;
        public static int qr_unsupported = 2130837510;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;
        public static int AppThemeBase = 2130903041;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2130968576;
        private xml() {}
    }
}
