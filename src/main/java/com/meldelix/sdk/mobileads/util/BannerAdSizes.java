package com.meldelix.sdk.mobileads.util;

/** The standard banner sizes (in dips), and a banner size as one number for reporting. */
public final class BannerAdSizes {
    public static final int LEADERBOARD_WIDTH = 728;
    public static final int LEADERBOARD_HEIGHT = 90;
    public static final int MEDIUM_WIDTH = 300;
    public static final int MEDIUM_HEIGHT = 250;

    private BannerAdSizes() {}

    /** Width in the high 32 bits, height in the low 32 bits. */
    public static long convertAdSizeToLong(int width, int height) {
        return ((long) width << 32) | (height & 0xFFFFFFFFL);
    }
}
