package com.torvavel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040008;
        public static int ic_launcher_disguised = 0x7f040009;
        public static int radar_background = 0x7f040018;
        public static int splash_background = 0x7f040019;
        public static int transparent = 0x7f04001a;

        private drawable() {}
    }

    public static final class font {
        public static int manrope_bold = 0x7f050000;
        public static int manrope_regular = 0x7f050001;
        public static int manrope_semibold = 0x7f050002;

        private font() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int app_name_disguised = 0x7f090004;
        public static int app_name_themed = 0x7f090005;

        private string() {}
    }

    public static final class style {
        public static int Theme_TorvaVel = 0x7f0a0010;
        public static int Theme_TorvaVel_Splash = 0x7f0a0011;
        public static int Theme_TorvaVel_Splash_Disguised = 0x7f0a0012;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
}
