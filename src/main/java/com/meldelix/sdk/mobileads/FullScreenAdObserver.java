package com.meldelix.sdk.mobileads;

/** Observes a full screen ad that is used by more than one surfacing point. */
public interface FullScreenAdObserver {

    /** The full screen ad has been destroyed. */
    void destroyFullScreenAd();
}
