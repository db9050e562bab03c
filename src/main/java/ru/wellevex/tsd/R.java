package ru.wellevex.tsd;

public final class R {
    private R() {}

    public static final class color {
        public static int wellevex_blue = 0x7f020004;
        public static int wellevex_blue_dark = 0x7f020005;
        private color() {}
    }

    public static final class drawable {
        public static int wellevex_logo = 0x7f040000;
        public static int ic_launcher = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        private drawable() {}
    }

    public static final class string {
        public static int order_title = 0x7f090013;
        public static int supply_title = 0x7f090015;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int update_paths = 0x7f0c0001;
        private xml() {}
    }
}
