package dev.norneto.earlyecho;

/**
 * Resource IDs used by EarlyEcho.
 */
public final class R {

    private R() { }

    public static final class drawable {
        public static int mark = 0x7f010000;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() { }
    }

    public static final class style {
        public static int Echo = 0x7f030000;

        private style() { }
    }
}
