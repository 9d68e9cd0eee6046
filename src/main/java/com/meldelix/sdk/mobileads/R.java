package com.meldelix.sdk.mobileads;

public final class R {
    private R() {}
    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int timer_rotate = 2130772006;

        private anim() {}
    }

    public static final class drawable {
        public static int btn_close_off = 2131230955;
        public static int btn_close_on = 2131230956;
        public static int progress_color = 2131231358;
        public static int round_shape_button = 2131231359;
        public static int timer_circle = 2131231362;

        private drawable() {}
    }

    public static final class id {
        public static int powerBar = 2131362601;
        public static int redirectButton = 2131362609;
        public static int timerAnimationLayout = 2131362735;
        public static int timerAnimationView = 2131362736;
        public static int timerLabel = 2131362737;

        private id() {}
    }

    public static final class layout {
        public static int power_bar = 2131558641;
        public static int redirect = 2131558642;
        public static int timer = 2131558665;

        private layout() {}
    }

    public static final class raw {
        public static int default_settings = 0x7f080000;
        public static int format = 0x7f080001;
        public static int keep = 2131820552;
        public static int w2e_congrats = 2131820556;
        public static int w2e_congrats_default = 2131820557;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886175;

        private string() {}
    }
}
