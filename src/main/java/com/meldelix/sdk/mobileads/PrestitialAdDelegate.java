package com.meldelix.sdk.mobileads;

/**
 * The delegate for receiving callbacks from a Prestitial Ad.
 */
public interface PrestitialAdDelegate {

    /**
     * @param location the location for the current ad
     * <p/>
     * This callback lets the delegate get the current volume level for a particular location.
     * If the volume level is !=0.0, the ad is treated as a video ad and the volume level will
     * be used to set the mute state of the video.
     */
    float getVolumeForAd(String location);

    /**
     * @param location the location for the ad
     *                 <p/>
     *                 This callback notification is issued when the ad for a particular location has loaded.
     *                 The implementation of the callback should prepare to display the ad.
     */
    void onLoadedAd(String location);

    /**
     * @param location the location for the ad
     *                 <p/>
     *                 This is a peculiar callback, that will be fired rarely. It is triggered when the ad is already loaded
     *                 in the cache, and a request comes to load the ad again. We simply ignore the new request since the same
     *                 ad is already pre-loaded.
     */
    void onSkippedAdLoad(String location);

    /**
     * @param location the location for the ad
     *                 <p/>
     *                 This callback notification is issued when the ad for a particular location has failed to load.
     *                 The implementation of the callback should take the appropriate action on failure of the ad load.
     */
    void onFailedToLoadAd(String location);

    /**
     * @param location the location for the ad
     *                 <p/>
     *                 This callback notification is issued when the ad for a particular location has been
     *                 successfully displayed. The implementation of the callback should update any state
     *                 that depends upon an ad being displayed.
     */
    void onDisplayedAd(String location);

    /**
     * @param location          the location for the ad
     * @param rewardCreditGranted will be true if the reward credit was granted for the ad.
     *                           <p/>
     *                           This callback notification is issued when the ad for a particular location has been dismissed.
     *                           The implementation of the callback should take the appropriate action on the ad being
     *                           dismissed.
     */
    void onDismissedAd(String location, boolean rewardCreditGranted);

    /**
     * @param location the location for the ad
     *                 This callback notification is issued when the ad for a particular location has been
     *                 clicked/tapped.
     */
    void onClickedAd(String location);

    /**
     * @param error    reason why the ad failed to load into memory
     * @param location the location of the ad
     *                 This callback notification is issued when we fail to load the ad into memory due to some reason
     */
    void onFailedMemoryThreshold(String error, String location);


    /**
     * @param location the location for the ad
     *                 This callback notification is issued when the ad for a particular location has been closed by
     *                 the user.
     *                 The implementation of the callback should close the ad resources.
     */
    void onSkippedAd(String location);

    /**
     * @param location This callback notification is issued when the ad for a particular location has failed to
     *                 be displayed. The implementation of the callback should take the appropriate action on the failure of
     *                 the ad display.
     */
    void onFailedToDisplayAd(String location);
}
