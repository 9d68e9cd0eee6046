package com.meldelix.sdk.mobileads;

/** The delegate for receiving callbacks from a DAP (its icon and the full screen ad it surfaces). */
public interface DAPDelegate {

    float getVolumeForExpandedDAPAd(DAPController controller);

    void onLoadedDAPIcon(DAPController controller);

    void onDisplayedDAPIcon(DAPController controller);

    void onClickedDAPIcon(DAPController controller);

    void onFailedDAPIcon(DAPController controller);

    void onFailedMemoryThreshold(String message, String adSlotName);

    void onLoadedFullScreenAd(DAPController controller);

    void onFailedToLoadFullScreenAd(DAPController controller);

    void onDisplayedFullScreenAd(DAPController controller);

    void onFailedToDisplayFullScreenAd(DAPController controller);

    void onClickedFullScreenAd(DAPController controller);

    void onDismissedFullScreenAd(DAPController controller, boolean hasGrantedCredit);
}
