package com.minonia.sm;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int button_bar_background = 0x7f020000;
        public static final int icon = 0x7f020001;
        public static final int sync = 0x7f020002;
    }

    public static final class id {
        public static final int tetherableLV = 0x7f050001;
        public static final int tetherableTV = 0x7f050000;
        public static final int tetheredLV = 0x7f050003;
        public static final int tetheredTV = 0x7f050002;
        public static final int untherBtn = 0x7f050004;
    }

    public static final class layout {
        public static final int main = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040001;
        public static final int hello = 0x7f040000;
    }
}
