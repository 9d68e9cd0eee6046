package com.meldelix.sdk.mobileads;

/**
 * The delegate for receiving callbacks from an Interstitial Ad.
 */
public interface InterstitialAdDelegate {

    /**
     * @param location the location for the current ad
     *
     * This callback lets the delegate get the current volume level for a particular location.
     * If the volume level is !=0.0, the ad is treated as a video ad and the volume level will
     * be used to set the mute state of the video.
     */
    public float getVolumeForAd(String location);

    /**
     * @param location the location for the ad
     *
     * This callback notification is issued when the ad for a particular location has loaded.
     * The implementation of the callback should prepare to display the ad.
     */
    public void onLoadedAd(String location);

    /**
     * @param location the location for the ad
     *
     * This callback notification is issued when the ad for a particular location has failed to load.
     * The implementation of the callback should take the appropriate action on failure of the ad load.
     */
    public void onFailedToLoadAd(String location);

    /**
     * @param location the location for the ad
     *
     * This callback notification is issued when the ad for a particular location has been
     * successfully displayed. The implementation of the callback should update any state
     * that depends upon an ad being displayed.
     */
    public void onDisplayedAd(String location, String surfaceName);

    /**
     * @param location the location for the ad
     * @param userRequestedClose will be true if the ad was explicitly closed by the user tapping an "X" button.
     *
     * This callback notification is issued when the ad for a particular location has been dismissed.
     * The implementation of the callback should take the appropriate action on the ad being
     * dismissed.
     */
    public void onDismissedAd(String location, boolean rewardCreditGranted, String surfaceName);

    /**
     * @param location the location for the ad
     * This callback notification is issued when the ad for a particular location has been
     * clicked/tapped.
     */
    public void onClickedAd(String location, String surfaceName);

    /**
     * @param location the location of the ad
     * @param error reason why the ad failed to load into memory
     * This callback notification is issued when we fail to load the ad into memory due to some reason
     */
    public void onFailedMemoryThreshold(String error, String location, String surfaceName);


    /**
     * @param location the location for the ad
     * This callback notification is issued when the ad for a particular location has been closed by
     * the user.
     * The implementation of the callback should close the ad resources.
     */
    public void onSkippedAd(String location);

    /**
     * @param location
     * This callback notification is issued when the ad for a particular location has failed to
     * be displayed.
     * The implementation of the callback should take the appropriate action on the failure of
     * the ad display.
     */
    public void onFailedToDisplayAd(String location, boolean isPresenting, String surfaceName);
}
