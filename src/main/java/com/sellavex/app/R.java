package com.sellavex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968597;
    }

    public static final class id {
        private id() {}
        public static int webview = 2131034202;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
    }
}
