package com.meldelix.sdk.mobileads;

/** Position and size of a banner, in pixels. */
class BannerDimensions {
    final float x;
    final float y;
    final int w;
    final int h;

    BannerDimensions(float x, float y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
