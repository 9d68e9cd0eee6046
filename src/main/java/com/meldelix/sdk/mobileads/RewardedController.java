/*
 * Provides the rewarded full-screen ad controller: createInstance returns one shared controller
 * per slot name, and it builds the creative adapter that fits each line item's creative type. It
 * reads the reward and the offer image from the loaded result, and sends surfacing and prompt
 * events to the report service. It also passes load, display, dismiss, expiry and click events to
 * every registered delegate, iterating over a copy of the delegate set.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {

    private static final String LOG_TAG = RewardedController.class.getSimpleName();
    /**
     * Delegates are kept in a HashSet, so each one is stored once. destroy and destroyInternal
     * replace the set only when destruction is not deferred.
     */
    private Set<RewardedAdDelegate> mAdDelegates = new HashSet<>();

    /**
     * The constructor is private; instances come only from createInstance, which keeps one
     * controller per slot.
     */
    private RewardedController(Context context, RewardedControllerParameters serviceParams) {

        super(context, serviceParams);
    }

    public static RewardedController createInstance(Context context, RewardedControllerParameters serviceParams) {

        // The cast assumes that any controller registered under this slot name is a
        // RewardedController; a different type there would throw ClassCastException.
        RewardedController controller = (RewardedController) getFullScreenAd(serviceParams.mSlotName);
        if (null == controller) {
            controller = new RewardedController(context, serviceParams);
            addInterstitialController(serviceParams.mSlotName, controller);
        }
        // The count goes up on every call, including when an existing controller is reused. For
        // example, two calls with the same slot name return the same instance and raise the count
        // twice.
        incrementActiveNumOfSurfacingPoints(controller);
        return controller;
    }

    /**
     * Returns null, after logging, for any creative type not handled below, so callers must be
     * ready for a null adapter.
     */
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {

        switch (lineItem.getAdCreativeType()) {
            case Image:
                return new ImageCreativeAdapter(lineItem,
                        ImageCreativeAdapter.PlacementType.Interstitial,
                        this,
                        getReportService());

            case MediationDebugger:
                return new MediationDebuggerCreativeAdapter(lineItem, this, getReportService());

            case Rich:
                // Use the internal code path if we are allowed access to internal features.
                if (lineItem.hasInternalFeaturesAccess()) {
                    // The two MRAID constructors take the null in different positions: fourth
                    // here, before the report service, but fifth in the fallback below. Keep this
                    // order when editing either call.
                    return new MRAIDInternalCreativeAdapter(lineItem,
                            MRAIDWebView.PlacementType.Interstitial,
                            this,
                            null,
                            getReportService(),
                            getConfiguration());
                }
                // Fall back to normal flows.
                return new MRAIDCreativeAdapter(lineItem,
                        MRAIDWebView.PlacementType.Interstitial,
                        this,
                        getReportService(),
                        null,
                        getConfiguration());

            case ThirdParty:
                return thirdPartyCreativeHandler(lineItem, CreativeAdapterType.CreativeRewardedAdapter);

            case Video:
                return new VideoCreativeAdapter(lineItem, this, getReportService());

            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + lineItem.getAdCreativeType() + ", " +
                        lineItem.getProviderId() + "]");
        }
        return null;
    }

    @Override
    protected boolean shouldShowAd() {

        // Always true, so this controller never holds back an ad at the point where the base class
        // asks.
        return true;
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        // Whether a failed load is retried depends only on the configuration's rewarded-specific
        // flag.
        return configuration.shouldRetryRewardedLoad();
    }

    @Override
    public String offerImageUrl() {
        // Returns null when there is no result, no line item, or the ad is not available.
        // Otherwise it returns the first branded-asset payload that is not empty. For example,
        // contents [null, BRANDED_ASSET "", BRANDED_ASSET "a.png"] yield "a.png".
        if (null == mAdResult) {
            return null;
        }

        LineItem lineItem = mAdResult.ad;

        if (lineItem != null && isAvailable()) {
            for (AdContent content : lineItem.getAdContents()) {
                if (content != null &&
                        (content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET)) {
                    if (!TextUtils.isEmpty(content.getPayload())) {
                        return content.getPayload();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public IncentivizedReward reward() {
        // Stays null when no result or line item is loaded, so callers must handle a missing
        // reward.
        IncentivizedReward incentivizedReward = null;
        if (null != mAdResult) {
            LineItem lineItem = mAdResult.ad;
            if (null != lineItem) {
                incentivizedReward = lineItem.getIncentivizedReward();
            }
        }

        return incentivizedReward;
    }

    /**
     * Each no-argument overload passes a null promptId, which String.format logs as 'null'.
     */
    public void didSurface() {
        this.didSurface(null);
    }

    public void didSurface(String promptId) {
        AdLog.d(LOG_TAG, String.format("didSurface at '%s'", promptId));
        // The event is reported only when a result is loaded; otherwise it is only logged.
        if (null != mAdResult) {
            getReportService().reportSurfaced(mAdResult.ad, promptId);
        }
    }

    @Override
    public void didSurfaceClick() {
        this.didSurfaceClick(null);
    }

    public void didSurfaceClick(String promptId) {
        AdLog.d(LOG_TAG, String.format("didSurfaceClick at '%s'", promptId));
        if (null != mAdResult) {
            getReportService().reportSurfaceClick(mAdResult.ad, promptId);
        }
    }

    public void didPrompt() {
        this.didPrompt(null);
    }

    public void didPrompt(String promptId) {
        AdLog.d(LOG_TAG, String.format("didPrompt at '%s'", promptId));
        if (null != mAdResult) {
            getReportService().reportPrompted(mAdResult.ad, promptId);
        }
    }

    public void didPromptAccept() {
        this.didPromptAccept(null);
    }

    public void didPromptAccept(String promptId) {
        AdLog.d(LOG_TAG, String.format("didPromptAccept at '%s'", promptId));
        if (null != mAdResult) {
            getReportService().reportPromptAccept(mAdResult.ad, promptId);
        }
    }

    @Override
    public void didNotOfferAd() {
        // Once the ad has been displayed, no unavailable or unfulfilled event is reported.
        if (getDisplayState() == BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD) {
            return;
        }

        String impressionId = getImpressionId(mAdResult, getRequestId());
        // With no result at all, the report has no impression id or result and gives NoAd as the
        // cause.
        if (null == mAdResult) {
            getReportService().reportUnavailable(getAdSlotName(), null, null,
                    AdEvent.FailedAdCause.NoAd);
            return;
        }

        // A non-empty server bitmask counts as unfulfilled and is reported with the last provider
        // error. In every other case, for example a result with an empty mask, the event is
        // reported as unavailable with cause LoadFailed.
        if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId,
                    getUnfulfilledMask(mAdResult),
                    mLastProviderError
            );
            return;
        }

        getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult,
                AdEvent.FailedAdCause.LoadFailed);
    }

    public void destroy() {
        super.destroy();
        // While destruction is deferred, the delegates are kept so that later notifications still
        // reach them.
        if (!mDestroyDeferred) {
            mAdDelegates = new HashSet<>();
        }
    }

    void destroyInternal() {
        super.destroyInternal();
        if (!mDestroyDeferred) {
            mAdDelegates = new HashSet<>();
        }
    }

    /**
     * Adding the same delegate twice has no effect, because the set keeps one copy.
     */
    public void addDelegate(RewardedAdDelegate rewardedAdDelegate) {
        mAdDelegates.add(rewardedAdDelegate);
    }

    void notifyDelegatesLoadedAd() {

        AdLog.d(LOG_TAG, "notifyDelegatesLoadedAd");
        // The loaded-ad details are set before any delegate receives onLoadedAd.
        setLoadedAdDetails();
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onLoadedAd(this);
        }
    }

    void notifyDelegatesFailedToLoadAd() {

        AdLog.d(LOG_TAG, "notifyDelegatesFailedToLoadAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    void notifyDelegatesFailedMemoryThreshold(String message) {

        AdLog.d(LOG_TAG, "notifyDelegatesFailedMemoryThreshold");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onFailedMemoryThreshold(message, getAdSlotName(), mSurfaceName);
        }
    }

    void notifyDelegatesDisplayedAd() {

        AdLog.d(LOG_TAG, "notifyDelegatesDisplayedAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onDisplayedAd(this);
        }
    }

    void notifyDelegatesDismissedAd() {

        AdLog.d(LOG_TAG, "notifyDelegatesDismissedAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onDismissedAd(this);
        }
    }

    /**
     * Each delegate receives onExpiredAd with this controller.
     */
    void notifyDelegateExpiredAd() {
        AdLog.d(LOG_TAG, "notifyDelegatesDismissedAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onExpiredAd(this);
        }
    }

    /**
     * Every delegate receives onFailedToDisplayAd with this controller.
     */
    void notifyDelegatesFailedToDisplayAd(boolean shouldReportError) {

        AdLog.d(LOG_TAG, "notifyDelegatesFailedToDisplayAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onFailedToDisplayAd(this);
        }
    }

    /**
     * Each delegate is passed this controller, not the adapter that reported the click.
     */
    public void onClickedAd(CreativeAdapter adapter) {

        AdLog.d(LOG_TAG, "onClickedAd");
        Iterator<RewardedAdDelegate> iterator = this.createAdDelegatesIterator();
        while (iterator.hasNext()) {
            RewardedAdDelegate delegate = iterator.next();
            delegate.onClickedAd(this);
        }
    }

    /**
     * The loops iterate over a copy, so a delegate can add delegates, or destroy can replace the
     * set, during a notification without a ConcurrentModificationException. HashSet gives no fixed
     * order for the delegate calls.
     */
    private Iterator<RewardedAdDelegate> createAdDelegatesIterator() {

        Set<RewardedAdDelegate> delegates = new HashSet<>();
        delegates.addAll(mAdDelegates);

        return delegates.iterator();
    }
}
