package com.meldelix.sdk.mobileads;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f050010;
        public static final int fade_out=0x7f050011;
        public static final int timer_rotate=0x7f050016;
    }
    public static final class drawable {
        public static final int btn_close_off=0x7f020057;
        public static final int btn_close_on=0x7f020058;
        public static final int progress_color=0x7f0200d7;
        public static final int round_shape_button=0x7f0200d8;
        public static final int timer_circle=0x7f0200d9;
    }
    public static final class id {
        public static final int powerBar=0x7f100188;
        public static final int redirectButton=0x7f100189;
        public static final int timerAnimationLayout=0x7f10018e;
        public static final int timerAnimationView=0x7f10018f;
        public static final int timerLabel=0x7f100190;
    }
    public static final class layout {
        public static final int power_bar=0x7f04007d;
        public static final int redirect=0x7f04007e;
        public static final int timer=0x7f040084;
    }
    public static final class raw {
        public static final int default_settings=0x7f080000;
        public static final int format=0x7f080001;
        public static final int w2e_congrats=0x7f080002;
        public static final int w2e_congrats_default=0x7f080003;
    }
    public static final class string {
        public static final int app_name=0x7f0900dc;
    }
}
