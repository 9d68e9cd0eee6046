package com.meldelix.sdk.mobileads;

/**
 * To get notifications of ad lifecycle events, developers should create a delegate object that
 * implements this interface.
 *
 * 
 */
public interface BannerAdDelegate {

  /**
   * Called when an ad is successfully loaded - if an onFailedAd() hasn't been called yet, it won't
   * be called after this.
   *
   * @param placementId the placement for which the ad was loaded
   */
  public void onLoadedAd(String placementId);

  /**
   * Called when an ad is displayed - i.e. shown
   */
  public void onDisplayedAd(String placementId);

  /**
   * Called when the ad is clicked.
   */
  public void onClickedAd(String placementId);

  /**
   * Called when the ad failed to load.
   *
   * @param placementId the placement whose ad failed
   */
  public void onFailedAd(String placementId);


  /**
   * Called when the ad failed a memory threshold check.
   *
   * @param message an error message describing the failure
   */
  public void onFailedMemoryThreshold(String message, String placementId);


  /**
   * Called to get the volume for a video in an expanded banner ad.
   *
   * @return the share of the app's current volume that the video ad wants
   */
  public float getVolumeForExpandedBannerAd(String placementId);
}
