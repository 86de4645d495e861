package tv.lannetia.player;

// Resource ids for the TvUE player package.
public final class R {

    private R() {}

    public static final class drawable {
        public static int tvue_icon = 2131034289;
        public static int tvue_banner = 2131034288;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_TVUE = 2131492911;

        private style() {}
    }
}
