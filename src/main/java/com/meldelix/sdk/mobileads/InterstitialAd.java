package com.meldelix.sdk.mobileads;

/** This is the public interface for Interstitial Ads */
public interface InterstitialAd
{
    // Ad Server Interaction

    void precache();

    void show();

    void show(boolean overrideRotationLock);

    boolean isLoaded();

    String getRequestId();

    void destroy();

    // Ad Lifecycle

    void onPauseActivity();

    void onResumeActivity();

    // Advanced Usage

    String offerImageUrl();

    void setDelegate(InterstitialAdDelegate interstitialAdDelegate);

    void setFacebookDelegate(FacebookDelegate facebookDelegate);


    // Targeting

    void addTargetingParameter(String key, AdTargetingValue value);

    void removeTargetingParameter(String key);

    void removeAllTargetingParameters();
}
