/*
 * Adapts a rewarded controller, created from the DAP asset payload, into the full-screen ad behind
 * a DAP icon. The constructor registers this object as the controller's delegate and as a
 * full-screen subscriber, and each rewarded callback is passed on as the matching
 * DAPFullScreenAdDelegate call. Dismissal carries the reward-credit flag read from the controller
 * at that moment, and expiry is not forwarded. destroy releases the controller, shutting it down
 * only when the ad is not surfaced elsewhere.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public class DAPRewardedAd extends DAPFullScreenAd implements BaseDAPFullScreenAd, RewardedAdDelegate {
    /**
     * Assigned in the constructor and nulled by destroy; after that, precache, show and reward do
     * nothing or return false or null.
     */
    private RewardedController rewardedController;

    public DAPRewardedAd(Activity activity, String payload, DAPFullScreenAdDelegate dapFullScreenAdDelegate) {
        super(payload,dapFullScreenAdDelegate);
        rewardedController = MeldelixAdsManager.createRewardedControllerInternal(activity, payload);
        rewardedController.addDelegate(this);
        rewardedController.subscribeFullScreenAd(this);
    }

    @Override
    public void onLoadedAd(RewardedController rewardedController) {
        if(dapDelegate != null){
            dapDelegate.onLoadedFullScreenAd();
        }
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
        if(dapDelegate != null){
            dapDelegate.onFailedToLoadFullScreenAd();
        }
    }

    @Override
    public void onDisplayedAd(RewardedController rewardedController) {
        if(dapDelegate != null){
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController rewardedController) {
        if(dapDelegate != null){
            dapDelegate.onFailedToDisplayFullScreenAd();
        }
    }

    @Override
    public void onExpiredAd(RewardedController rewardedController) {

    }

    @Override
    public void onClickedAd(RewardedController rewardedController) {
        if(dapDelegate != null){
            dapDelegate.onClickedFullScreenAd();
        }
    }

    @Override
    public void onDismissedAd(RewardedController rewardedController) {
        if(dapDelegate != null){
            // The credit flag is read when dismissal is reported, so DAPController receives
            // whether this viewing granted the reward.
            dapDelegate.onDismissedFullScreenAd(rewardedController.getRewardCreditGranted());
        }
    }

    @Override
    public void onFailedMemoryThreshold(String errMessage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedMemoryThresholdFullScreenAd(errMessage, adSlotName);
        }
    }

    @Override
    public void precache() {
        if(rewardedController != null) {
            rewardedController.precache();
        }
    }

    @Override
    public boolean isAvailable() {
        return rewardedController != null?rewardedController.isAvailable():false;
    }

    @Override
    public void destroy() {
        // The rewarded controller is shut down only when no other surfacing point uses it; either
        // way this wrapper drops its reference.
        if(rewardedController != null && !hasOtherSurfacingPoints()) {
            rewardedController.destroyInternal();
        }
        rewardedController = null;
    }

    @Override
    public void show(Activity activity, String surfaceName) {
        if (rewardedController != null) {
            // Unlike the interstitial wrapper, the activity is passed through to the rewarded
            // controller.
            rewardedController.show(activity, surfaceName);
        }
    }

    @Override
    public IncentivizedReward reward() {
        // Null once the controller has been released by destroy.
        return rewardedController != null ? rewardedController.reward() : null;
    }

    @Override
    public boolean hasOtherSurfacingPoints() {
        // Reads the underlying controller directly; DAPController calls this through
        // fullScreenHasNoOtherSurfacingPoints before deciding whether to notify its delegate.
        return rewardedController.hasOtherSurfacingPoints();
    }

    @Override
    public void destroyFullScreenAd() {
        if(dapDelegate != null) {
            dapDelegate.onDestroyFullScreenAd();
        }
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return rewardedController != null ? rewardedController.getLoadedAdDetails() : null;
    }
}
