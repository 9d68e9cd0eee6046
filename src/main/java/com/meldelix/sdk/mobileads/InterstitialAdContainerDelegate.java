package com.meldelix.sdk.mobileads;

/** Receives the life cycle of the container that shows an interstitial. */
public interface InterstitialAdContainerDelegate {

    void onAdContainerCreated(AdContainer adContainer);

    void onAdContainerDestroyed(AdContainer adContainer);

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);

    void onUserRequestedClose(AdContainer adContainer);
}
