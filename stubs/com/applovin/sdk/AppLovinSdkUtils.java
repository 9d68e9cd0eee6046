// Stand-in for AppLovin MAX SDK: utilities (ad sizes).
package com.applovin.sdk;

/**
 * Holds only Size, while the real class also offers helpers such as dpToPx.
 */
public final class AppLovinSdkUtils {

    private AppLovinSdkUtils() {}

    public static final class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
