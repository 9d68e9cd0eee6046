/*
 * Wraps an interstitial controller, created from the DAP asset payload, so it can serve as the
 * full-screen ad behind a DAP icon. The constructor registers this object as the controller's
 * delegate and as a full-screen subscriber. Each interstitial callback is then passed on as the
 * matching DAPFullScreenAdDelegate call, without the slot and surface names. destroy releases the
 * controller, shutting it down only when the ad is not surfaced elsewhere.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class DAPInterstitialAd extends DAPFullScreenAd implements BaseDAPFullScreenAd, InterstitialAdDelegate {

    /**
     * Assigned in the constructor and nulled by destroy; after that, precache and show do nothing
     * and isAvailable returns false.
     */
    private InterstitialController interstitialController;

    public DAPInterstitialAd(Activity activity, String payload, DAPFullScreenAdDelegate dapFullScreenAdDelegate) {
        super(payload, dapFullScreenAdDelegate);
        interstitialController = MeldelixAdsManager.createInterstitialControllerInternal(activity, payload);
        interstitialController.addDelegateInternal(this);
        interstitialController.subscribeFullScreenAd(this);
    }

    @Override
    public void onLoadedAd(String adSlotName) {
        if (dapDelegate != null) {
            dapDelegate.onLoadedFullScreenAd();
        }
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToLoadFullScreenAd();
        }
    }

    @Override
    public void onDisplayedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    @Override
    public void onFailedToDisplayAd(String adSlotName, boolean isPresenting, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToDisplayFullScreenAd();
        }
    }

    @Override
    public void onDismissedAd(String adSlotName, boolean rewardCreditGranted, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDismissedFullScreenAd(rewardCreditGranted);
        }
    }

    @Override
    public float getVolumeForAd(String adSlotName) {
        // Falls back to 0 when no DAP delegate is attached, whereas DAPController itself defaults
        // to 1 without an app delegate.
        return dapDelegate != null ? dapDelegate.getVolumeForExpandedDAPAd() : 0;
    }

    @Override
    public void onClickedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onClickedFullScreenAd();
        }
    }

    /**
     * Skips are not forwarded to the DAP delegate.
     */
    @Override
    public void onSkippedAd(String adSlotName) {

    }

    @Override
    public void onFailedMemoryThreshold(String errMessage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedMemoryThresholdFullScreenAd(errMessage, adSlotName);
        }
    }

    @Override
    public void precache() {
        if (interstitialController != null) {
            interstitialController.precache();
        }
    }

    @Override
    public boolean isAvailable() {
        return interstitialController != null && interstitialController.isAvailable();
    }

    @Override
    public void destroy() {
        // The interstitial controller is shut down only when no other surfacing point uses it;
        // either way this wrapper drops its reference.
        if (interstitialController != null && !hasOtherSurfacingPoints()) {
            interstitialController.destroyInternal();
        }
        interstitialController = null;
    }

    @Override
    public void show(Activity activity, String surfaceName) {
        if (interstitialController != null) {
            // The activity argument is not used; the interstitial is shown with the surface name
            // alone.
            interstitialController.show(surfaceName);
        }
    }

    @Override
    public boolean hasOtherSurfacingPoints() {
        // Reads the underlying controller directly; DAPController calls this through
        // fullScreenHasNoOtherSurfacingPoints before deciding whether to notify its delegate.
        return interstitialController.hasOtherSurfacingPoints();
    }

    @Override
    public void destroyFullScreenAd() {
        if(dapDelegate != null) {
            // DAPController answers this by destroying the icon adapter and this ad and rotating
            // to a new result.
            dapDelegate.onDestroyFullScreenAd();
        }
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return interstitialController != null ? interstitialController.getLoadedAdDetails() : null;
    }
}
