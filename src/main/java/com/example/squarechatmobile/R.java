package com.example.squarechatmobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int ic_launcher_background = 2130837520;
        public static int purple_200 = 2130837523;
        public static int purple_500 = 2130837524;
        public static int purple_700 = 2130837525;
        public static int teal_200 = 2130837526;
        public static int teal_700 = 2130837527;
        public static int white = 2130837530;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
    }

    public static final class font {
        private font() {}

        public static int orbitron_bold = 2131034112;
        public static int orbitron_medium = 2131034113;
        public static int orbitron_regular = 2131034114;
        public static int orbitron_semibold = 2131034115;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
    }

    public static final class style {
        private style() {}

        public static int Theme_SquareChatMobile = 2131492874;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int file_paths = 2131623938;
    }
}
