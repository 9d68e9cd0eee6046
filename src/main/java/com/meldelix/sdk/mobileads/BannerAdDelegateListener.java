package com.meldelix.sdk.mobileads;

/** Takes the delegate that receives the callbacks of a Banner Ad. */
public interface BannerAdDelegateListener {

    void setDelegate(BannerAdDelegate bannerAdDelegate);
}
