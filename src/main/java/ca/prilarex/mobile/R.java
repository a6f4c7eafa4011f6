package ca.prilarex.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;
        public static int native_brand = 2131034192;
        public static int native_canvas = 2131034193;
        public static int notification_accent = 2131034194;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_prilarex = 2131165303;
        public static int splash = 2131165318;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class raw {
        private raw() {}
        public static int order_chime = 2131558402;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623969;
        public static int custom_url_scheme = 2131623995;
        public static int package_name = 2131623998;
        public static int title_activity_main = 2131624001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_Native = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
