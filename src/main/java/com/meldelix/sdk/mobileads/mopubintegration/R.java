package com.meldelix.sdk.mobileads.mopubintegration;

public final class R {
    public static final class string {
        public static final int app_name = 2131296476;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {16842948, 16842993, 2130772299, 2130772300, 2130772301, 2130772302,
                2130772303, 2130772304, 2130772305, 2130772306, 2130772307};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }

    public static final class raw {
        public static final int w2e_congrats_default = 2131230723;
        public static final int w2e_congrats = 2131230722;
        public static final int default_settings = 2131230720;
        public static final int format = 2131230721;
    }

    public static final class layout {
        public static final int timer = 2130968708;
        public static final int redirect = 2130968702;
        public static final int power_bar = 2130968701;
    }

    public static final class id {
        public static final int timerAnimationView = 2131755407;
        public static final int timerAnimationLayout = 2131755406;
        public static final int timerLabel = 2131755408;
        public static final int redirectButton = 2131755401;
        public static final int powerBar = 2131755400;
        public static final int item_touch_helper_previous_elevation = 2131755014;
    }

    public static final class drawable {
        public static final int timer_circle = 2130837721;
        public static final int btn_close_on = 2130837592;
        public static final int round_shape_button = 2130837720;
        public static final int btn_close_off = 2130837591;
        public static final int progress_color = 2130837719;
    }

    public static final class anim {
        public static final int fade_in = 2131034128;
        public static final int fade_out = 2131034129;
        public static final int timer_rotate = 2131034134;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427512;
    }

    public static final class attr {
        public static final int layoutManager = 2130772299;
        public static final int spanCount = 2130772300;
        public static final int reverseLayout = 2130772301;
        public static final int stackFromEnd = 2130772302;
    }
}
