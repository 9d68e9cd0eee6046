package com.meldelix.sdk.mobileads;

/***
 * Class used to initialize Banner and DAP controllers.
 */
public class BannerControllerParameters extends BaseAdSlotControllerParameters {
    public AdContainer mAdContainer;
}
