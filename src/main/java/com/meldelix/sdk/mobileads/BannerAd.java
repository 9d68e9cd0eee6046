/*
 * Lets the owner of a banner destroy it, set its own targeting, tell it when its view is shown or
 * hidden, and read details of the loaded ad.
 */
package com.meldelix.sdk.mobileads;

/** This is the public interface for Banner Ads */
public interface BannerAd {

    void destroy();

    void addTargetingParameter(String name, AdTargetingValue value);

    void removeTargetingParameter(String name);

    void removeAllTargetingParameters();

    void onViewHidden();

    void onViewShown();

    void disableWebViewInteraction();

    String getAdCreativeType();

    LoadedAdDetails getLoadedAdDetails();

    void setFacebookDelegate(FacebookDelegate delegate);
}
