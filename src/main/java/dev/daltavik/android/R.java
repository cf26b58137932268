package dev.daltavik.android;

public final class R {
    private R() {}

    public static final class color {
        public static int bn_accent = 2130771968;
        public static int bn_banana = 2130771969;
        public static int bn_banana_deep = 2130771970;
        public static int bn_bg = 2130771971;
        public static int bn_card = 2130771972;
        public static int bn_card_stroke = 2130771973;
        public static int bn_danger = 2130771974;
        public static int bn_danger_tint = 2130771975;
        public static int bn_leaf = 2130771976;
        public static int bn_on_banana = 2130771977;
        public static int bn_on_leaf = 2130771978;
        public static int bn_text = 2130771979;
        public static int bn_text_2 = 2130771980;
        public static int bn_tint = 2130771981;
        public static int bn_warn_tint = 2130771982;
        public static int ic_launcher_background = 2130771983;

        private color() {}
    }

    public static final class drawable {
        public static int bn_dialog_bg = 2130837504;
        public static int ic_add = 2130837505;
        public static int ic_back = 2130837506;
        public static int ic_banana = 2130837507;
        public static int ic_banana_happy = 2130837508;
        public static int ic_banana_happy_mono = 2130837509;
        public static int ic_banana_mono = 2130837510;
        public static int ic_build = 2130837511;
        public static int ic_chevron = 2130837512;
        public static int ic_launcher = 2130837513;
        public static int ic_launcher_badge = 2130837514;
        public static int ic_launcher_badge_mono = 2130837515;
        public static int ic_launcher_foreground = 2130837516;
        public static int ic_launcher_legacy_bg = 2130837517;
        public static int ic_launcher_monochrome = 2130837518;
        public static int ic_more = 2130837519;
        public static int ic_play = 2130837520;
        public static int ic_settings = 2130837521;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130968576;

        private string() {}
    }

    public static final class style {
        public static int Banana_DialogButton = 2131034112;
        public static int Theme_Banana = 2131034113;
        public static int Theme_Banana_Dialog = 2131034114;

        private style() {}
    }
}
