package com.meldelix.sdk.mobileads.adquality;

/**
 * Holds constants only; the private constructor prevents instances.
 */
public final class AdQualityConstants {
    /** The duration reported when the Ad Quality SDK initialization was not attempted. */
    public static final long AQ_INIT_NOT_ATTEMPTED_DURATION = -1L;

    private AdQualityConstants() {}
}
