package com.meldelix.sdk.mobileads;

/** Receives the callbacks of the full screen ad that a DAP surfaces. */
public interface DAPFullScreenAdDelegate {

    void onLoadedFullScreenAd();

    void onFailedToLoadFullScreenAd();

    void onDisplayedFullScreenAd();

    void onFailedToDisplayFullScreenAd();

    void onClickedFullScreenAd();

    void onDismissedFullScreenAd(boolean hasGrantedCredit);

    void onFailedMemoryThresholdFullScreenAd(String errMessage, String adSlotName);

    void onDestroyFullScreenAd();

    float getVolumeForExpandedDAPAd();
}
