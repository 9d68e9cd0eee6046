package com.meldelix.sdk.mobileads;

/***
 * Interface for the Rewarded API to notify its client about events in the Rewarded Ad lifecycle.
 */
public interface RewardedAdDelegate {
    /**
     * This method is invoked asynchronously when a rewarded ad has been successfully loaded.
     *
     * @param slot The ad slot in which the ad was loaded.
     */
    void onLoadedAd(RewardedController controller);

    /**
     * This method is invoked when the rewarded ad could not be loaded.
     *
     * @param slot The ad slot in which the ad was loaded.
     */
    void onFailedToLoadAd(String slot);

    /**
     * This method is invoked when the rewarded ad did not load because of the memory threshold requirements.
     *
     * @param slot The ad slot in which the ad was loaded.
     */
    void onFailedMemoryThreshold(String message, String slot, String surfaceName);

    /**
     * This method is invoked when the rewarded ad was displayed.
     *
     * @param slot The ad slot in which the ad was displayed.
     */
    void onDisplayedAd(RewardedController controller);

    /**
     * This method is invoked when the rewarded ad was clicked.
     *
     * @param slot The ad slot in which the ad was displayed.
     */
    void onClickedAd(RewardedController controller);

    /**
     * This method is invoked when the rewarded ad was dismissed.
     *
     * @param slot The ad slot in which the ad was loaded.
     */
    void onDismissedAd(RewardedController controller);

    /**
     * This method is invoked when an already cached ad expired.
     *
     * @param slot The ad slot for which the ad expired.
     */
    void onExpiredAd(RewardedController controller);

    /**
     * This method is invoked when a display attempt didn't complete.
     *
     * @param slot The ad slot in which the ad was loaded.
     */
    void onFailedToDisplayAd(RewardedController controller);
}
