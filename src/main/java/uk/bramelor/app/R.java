package uk.bramelor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int logo_orange = 0x7f03000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f050000;
        public static int tv_banner = 0x7f050065;
    }

    public static final class layout {
        private layout() {}
        public static int player = 0x7f09001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0a0000;
    }


    public static final class style {
        private style() {}
        public static int BramelorTheme = 0x7f0d0020;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
