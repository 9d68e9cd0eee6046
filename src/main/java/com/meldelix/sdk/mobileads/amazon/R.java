package com.meldelix.sdk.mobileads.amazon;

public final class R {

    private R() {
    }

    public static final class string {


        public static int app_name = 2131886175;

        private string() {
        }
    }

    public static final class style {


        public static int NoWindow = 2131951984;

        public static int Theme_AppCompat = 2131952204;

        private style() {
        }
    }
}
