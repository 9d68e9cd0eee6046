/*
 * Declares the public operations on an interstitial ad: caching it, showing it on a named surface,
 * forwarding activity pause and resume, reading details of the loaded ad, registering delegates,
 * and managing keyed targeting parameters.
 */
package com.meldelix.sdk.mobileads;

/** This is the public interface for Interstitial Ads */
public interface InterstitialAd
{
    // Ad Server Interaction

    void precache();

    void show(String surfaceName);

    void show(boolean isActivityCallbackDisabled, String surfaceName);

    boolean isAvailable();

    String getRequestId();

    void destroy();

    // Ad Lifecycle

    void onPauseActivity();

    void onResumeActivity();

    // Advanced Usage

    String offerImageUrl();

    BrandedHudIcon getBrandedHudIcon();

    String getAdCreativeType();

    LoadedAdDetails getLoadedAdDetails();

    /**
     * Registered delegates are the receivers of the load, display, click and dismiss callbacks
     * declared in InterstitialAdDelegate.
     */
    void addDelegate(InterstitialAdDelegate interstitialAdDelegate);

    void setFacebookDelegate(FacebookDelegate facebookDelegate);


    // Targeting

    void addTargetingParameter(String key, AdTargetingValue value);

    void removeTargetingParameter(String key);

    void removeAllTargetingParameters();
}
