package com.meldelix.sdk.mobileads;

/** Receives the visibility of the container that shows a banner. */
public interface BannerAdContainerDelegate {

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);
}
