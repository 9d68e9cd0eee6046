package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/***
 * Class which the publisher can use to interface with the Rewarded SDK.
 */
public interface RewardedAd {
    /**
     * Initiates the preloading of an ad for the specific ad slot.
     */
    void precache();

    /**
     * Returns true if an ad has been loaded and is ready to be shown.
     */
    boolean isAvailable();

    /**
     * Returns a URL to an image for the ad's brand. This method needs to be called after an ad has been isAvailable()
     * before showing it.
     * @return null if no branded asset is provided.
     */
    String offerImageUrl();

    /**
     * Returns the configured reward that the user will receive and the conditions to claim it.
     * This method needs to be called after an ad has been isAvailable() before showing it.
     * @return The IncentivizedReward the user will receive.
     */
    IncentivizedReward reward();

    /**
     * Invokes when the SDK should consider that the ad has been offered. The calling application should call this
     * method to report the ad as prompted before it gets shown.
     */
    void didPrompt(String surfaceVariantName);

    /**
     * Reports the user accepting a prompt, and takes a surface variant name in the same way as
     * didPrompt.
     */
    void didPromptAccept(String surfaceVariantName);

    /**
     * Reports a surface being shown for the given variant name.
     */
    void didSurface(String surfaceVariantName);

    /**
     * Overload with no variant name. Use the String overload when the clicked variant is known.
     */
    void didSurfaceClick();

    void didSurfaceClick(String surfaceVariantName);

    /**
     * Invokes when the ad was not offered to the user, so that the SDK can report the ad as unavailable or
     * unfulfilled.
     */
    void didNotOfferAd();

    /**
     * Presents a rewarded ad.
     */
    void show(Activity activity, String surfaceName);

    /***
     * Destroys the rewarded ad.
     */
    void destroy();

    /**
     * Sets the delegate for the Rewarded API.
     *
     * @param delegate the delegate receiving the rewarded ad events
     */
    void addDelegate(RewardedAdDelegate delegate);

    /**
     * These accessors declare no null contract, so callers should check the results before using
     * them.
     */
    BrandedHudIcon getBrandedHudIcon();

    LoadedAdDetails getLoadedAdDetails();
}
