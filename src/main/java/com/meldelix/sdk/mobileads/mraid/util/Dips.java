/*
 * Scales by the density of the context's display: at density 2.0, 30 pixels give 15.0 dips, and
 * 7.3 dips give 14.6, rounded to 15 pixels.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

/** Conversions between pixels and density-independent pixels. */
public class Dips {

    public static float pixelsToFloatDips(float pixels, Context context) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }

    public static int dipsToIntPixels(float dips, Context context) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
