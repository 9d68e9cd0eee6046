package com.meldelix.sdk.mobileads;

/** A full screen ad (interstitial or rewarded) surfaced from a DAP icon. */
public abstract class DAPFullScreenAd {

    protected final String payload;
    protected DAPFullScreenAdDelegate dapDelegate;

    protected DAPFullScreenAd(String payload, DAPFullScreenAdDelegate dapDelegate) {
        this.payload = payload;
        this.dapDelegate = dapDelegate;
    }
}
