package com.meldelix.wonkamatch.androidresources;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 2130771996;

        public static int fade_out = 2130771997;

        public static int timer_rotate = 2130772006;

        private anim() {}
    }

    public static final class bool {
        public static int ga_autoActivityTracking = 2131034117;

        private bool() {}
    }

    public static final class drawable {
        public static int app_icon = 2131230862;

        public static int app_icon_round = 2131230863;

        public static int btn_close_off = 2131230955;

        public static int btn_close_on = 2131230956;

        public static int ic_launcher = 2131231136;

        public static int ic_launcher_background = 2131231137;

        public static int ic_launcher_foreground = 2131231138;

        public static int notification_icon = 2131231350;

        public static int progress_color = 2131231358;

        public static int round_shape_button = 2131231359;

        public static int timer_circle = 2131231362;

        public static int unity_notification_icon = 2131231375;

        private drawable() {}
    }

    public static final class id {
        public static int dialog_no = 2131362057;

        public static int dialog_remember_preference = 2131362058;

        public static int dialog_text = 2131362059;

        public static int dialog_yes = 2131362060;

        public static int notification = 2131362555;

        public static int notification_expanded_100 = 2131362557;

        public static int notification_expanded_200 = 2131362558;

        public static int notification_expanded_image_100 = 2131362559;

        public static int notification_expanded_image_200 = 2131362560;

        public static int notification_icon = 2131362561;

        public static int notification_image = 2131362562;

        public static int powerBar = 2131362601;

        public static int redirectButton = 2131362609;

        public static int timerAnimationLayout = 2131362735;

        public static int timerAnimationView = 2131362736;

        public static int timerLabel = 2131362737;

        private id() {}
    }

    public static final class layout {
        public static int notification = 2131558616;

        public static int notification_expanded_100 = 2131558619;

        public static int notification_expanded_200 = 2131558620;

        public static int power_bar = 2131558641;

        public static int redirect = 2131558642;

        public static int reporter_dialog = 2131558643;

        public static int timer = 2131558665;

        private layout() {}
    }

    public static final class raw {
        public static int default_settings = 2131820549;

        public static int format = 2131820551;

        public static int w2e_congrats = 2131820556;

        public static int w2e_congrats_default = 2131820557;

        private raw() {}
    }

    public static final class string {
        public static int CrittercismAppID = 2131886080;

        public static int CrittercismCustomVersionName = 2131886081;

        public static int CrittercismDelaySendingAppLoad = 2131886082;

        public static int CrittercismShouldCollectLogcat = 2131886083;

        public static int PaymentStoreBuildType = 2131886090;

        public static int S3AssetURL = 2131886091;

        public static int app_id = 2131886174;

        public static int app_name = 2131886175;

        public static int fb_app_id = 2131886326;

        public static int ga_trackingId = 2131886331;

        public static int package_name = 2131886475;

        public static int txt_confirmation_message = 2131886505;

        public static int txt_dialog_no = 2131886506;

        public static int txt_dialog_remember = 2131886507;

        public static int txt_dialog_title = 2131886508;

        public static int txt_dialog_yes = 2131886509;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082691;

        private xml() {}
    }
}
