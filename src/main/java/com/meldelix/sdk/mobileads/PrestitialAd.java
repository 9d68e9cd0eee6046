package com.meldelix.sdk.mobileads;

/** This is the public interface for Prestitial Ads */
public interface PrestitialAd {

    void precache();

    boolean isAvailable();

    void showIfAvailable();

    void destroy();

    void setDelegate(PrestitialAdDelegate delegate);
}
