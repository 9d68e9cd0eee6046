/*
 * Runs a full-screen ad slot through two state machines: a load state (IDLE, LOADING_AD, AD_READY,
 * FAILED) and a display state (IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD). show()
 * checks both states and reports the attempt and, optionally, memory stats. It then presents a
 * container at once, or shows a progress dialog until onLoadedAd presents it. The creative adapter
 * and the ad container report back through the delegate callbacks, and most of them ignore calls
 * from an adapter or container that is no longer current. Failures pass through
 * handleAdLoadFailure and handleAdFailure into adCompleted, which usually ends in reset(): reset
 * restores volume, destroys the adapter on the handler's thread and returns the states to initial.
 * Subclasses supply the timeouts and delegate notifications through the abstract hooks.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Implements both the container and the adapter delegate interfaces, so this one object receives
 * callbacks from the full-screen container and from the creative adapter.
 */
abstract class BaseInterstitialController extends BaseAdSlotController
        implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {
    private static final String LOG_TAG = "BaseInterstitialController";
    /**
     * Created lazily by getAndUpdateRequestId and cleared by setInternalAdParametersToInitial;
     * show() uses it as the impression id when no line item is loaded.
     */
    protected String mRequestId;
    /**
     * adDidAppear, reset on a displayed ad, onClickedAd and presentContainer read mAdResult.ad
     * without a null check, so those paths need a loaded result.
     */
    protected AdSlotResult mAdResult;
    protected CreativeAdapter mCreativeAdapter = null;
    /**
     * Set by adCompleted so onAdCompleted runs once per ad; onAdContainerCreated reads it to close
     * a container that opens after the ad was already finished.
     */
    protected boolean mAdCompleted;
    /**
     * Last load failure cause; show() with precachedOnly maps Unfulfilled to
     * FailedAdCause.Unfulfilled and any other cause to LoadFailed.
     */
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause;
    protected AdEvent.RestartState mRestartState;
    protected String mSurfaceName;

    /**
     * Null until onAdContainerCreated or setAdContainer stores one; while it is null, adCompleted
     * has no container to close.
     */
    private AdContainer mAdContainer;
    /**
     * Non-null only between presentLoadingDialog and dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    protected Interstitial.DisplayState mDisplayState;
    protected Interstitial.LoadState mLoadState;

    // Event reporting variables
    long mLoadCreativeStartTime, mLastContainerHiddenTime, mLastContainerVisibleTime;
    long mAttemptStartTime, mOpenContainerTime, mDisplayStartTime;

    /**
     * Whichever of adDidAppear and handleAdFailure runs first sets this, so each attempt yields
     * either a displayed report or a failed report, not both.
     */
    boolean mDidReportImpression;
    /**
     * Set when destroy() is called while the display state is not IDLE; reset() then calls
     * destroy() once it has returned the states to IDLE.
     */
    protected boolean mDestroyDeferred = false;

    /**
     * Obtained from the provider in the constructor and passed as DELEGATE_ID to
     * InterstitialActivity or the translucent dialog so they can reach this controller; released
     * in destroy().
     */
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId
            mInterstitialContainerDelegateId;
    /**
     * At most one backgrounded report is pending; each hide replaces the previous one.
     */
    private Runnable mReportBackgroundedAdRunnable = null;
    /**
     * True when the load began while the display state was IDLE, meaning the ad was loaded ahead
     * of a show; it drives the precache flags in reports and the cached latency.
     */
    private boolean mIsPrecache = false;
    /**
     * Guards onIncentivizedAdCredit so credit is granted once per ad; while false, closing an
     * incentivized ad asks for confirmation instead.
     */
    protected boolean mRewardCreditGranted = false;
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    /**
     * Confirmation dialog shown when an incentivized ad is closed before credit; dismissed and
     * cleared by reset() or when it is replaced.
     */
    private AlertDialog mConfirmDismissDialog = null;

    /** Volume settings applied while the ad is shown */
    private final AdVolumeSettings mVolumeSettings;

    /**
     * Passed to notifyDelegatesFailedMemoryThreshold to tell whether the memory check failed
     * during loading or during a show.
     */
    private String PRECACHE = "PRECACHE";
    private String SHOW = "SHOW";

    /**
     * Puts both states at IDLE and clears the ad parameters before registering with the delegate
     * provider, then takes the credit queue from the parameters.
     */
    public BaseInterstitialController(Context context, BaseInterstitialControllerParameters params) {
        super(context, params);
        setInternalStatesToInitial();
        setInternalAdParametersToInitial();

        mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;

        mVolumeSettings = new AdVolumeSettings(context);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", this.getActivityContext());
    }

    /** @return The container used to display this interstitial or null if not yet created */
    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public boolean getRewardCreditGranted() {
        return mRewardCreditGranted;
    }

    public AdSlotResult getAdResult() {
        return mAdResult;
    }

    // Package protected so InterstitialActivity can call it
    void setAdContainer(AdContainer adContainer) {
        mAdContainer = adContainer;
    }

    Interstitial.DisplayState getDisplayState() {
        return mDisplayState;
    }

    Interstitial.LoadState getLoadState() {
        return mLoadState;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    boolean isPrecachingForLoad() {
        return mIsPrecache;
    }

    /**
     * Marks the slot as loading, with the precache flag taken from the current display state, and
     * makes sure a request id exists before reporting the load; the creative itself is loaded
     * separately by loadAdCreative.
     */
    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", this.getActivityContext());
        setInternalStatesToLoading();
        getAndUpdateRequestId();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache, null);
    }

    /**
     * Records the creative start time that reportLoadedAd subtracts, and starts the timeout before
     * asking the adapter so an adapter that never answers still ends in a timeout;
     * mCreativeAdapter must already be set.
     */
    void loadAdCreative() {
        mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }

    void show(Activity activity, boolean precachedOnly, String surfaceName) {
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly + ", displayState=" + mDisplayState);
        // If our display state is not idle, bail.
        if (mDisplayState != Interstitial.DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }
        if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
            // Otherwise, if our load state is FAILED and precachedOnly == false, change load
            // state to IDLE to allow a retry
            AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
            // reset(true) is needed because the display state is IDLE here, and reset(false) would
            // leave an IDLE slot's states untouched.
            reset(true);
        }

        // SurfaceName is expected to be non-null - log a warning if we get a blank surface name
        if (TextUtils.isEmpty(surfaceName)) {
            AdLog.w(LOG_TAG,
                    "Empty surfaceName passed. " +
                            "You should be passing a non-empty surfaceName.");
        }
        mSurfaceName = surfaceName;

        // Otherwise, we're good to show an ad!
        mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
        mAttemptStartTime = System.currentTimeMillis();

        // start timing how long it takes to load (only applies if loading already)
        // (need to do this even if have already loaded)
        getAndUpdateRequestId();
        // Time since the load started, or 0 if no load was ever started; for example, a load begun
        // 1200 ms before this show gives 1200.
        long adLoadTime = 0;
        if (mLoadState != Interstitial.LoadState.IDLE) {
            adLoadTime = System.currentTimeMillis() - mLoadStartTime;
        }

        // Uses the loaded line item's impression id when there is one, otherwise the request id.
        String impressionId = mAdResult != null && mAdResult.ad != null ?
                        mAdResult.ad.getImpressionId() : mRequestId;

        // Empty strings are reported when no adapter exists yet.
        String networkType = "";
        String networkLineItemId = "";
        String networkLineItemName = "";
        String creativeId = "";
        if (mCreativeAdapter != null) {
            networkType = mCreativeAdapter.getNetworkType();
            networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
            networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
            creativeId = mCreativeAdapter.getCreativeId();
        }

        getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), networkLineItemId,
                networkLineItemName, creativeId, mLoadState.getJsonValue(),
                adLoadTime, 0, impressionId, networkType);

        // Report memory stats before and after showing
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryResultMap =
                    MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Showing " + getAdSlotName());

            getReportService().reportMemoryStats(getAdSlotName(), null,
                    AdEvent.MemoryState.BeforeShow,
                    (Long) memoryResultMap.get("USED_PSS"),
                    (Long) memoryResultMap.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryResultMap.get("THRESHOLD_PSS"),
                    (Long) memoryResultMap.get("TOTAL_DEVICE_MEM"),
                    (String) memoryResultMap.get("MESSAGE"));

            // Memory stats are always reported when the feature is on, but the show is only failed
            // when threshold enforcement is also enabled and the check says memory is outside the
            // threshold.
            if (MeldelixAdsManager.isMemoryThresholdEnabled() &&
                    !(Boolean) memoryResultMap.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                // The MemoryThreshold cause makes handleAdFailure notify through
                // notifyDelegatesFailedMemoryThreshold with SHOW, then end the attempt through
                // adCompleted.
                handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold,
                        (String) memoryResultMap.get("MESSAGE"), false);
                return;
            }
        }

        // If our load state is LOADING and precachedOnly == true, bail
        // If our load state is IDLE, show an error and bail
        // Otherwise, our load state is AD_READY, FAILED, or we don't care about the precache state
        // and we'll continue showing
        if (precachedOnly) {
            if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                // Unlike the two branches below, this path does not go through handleAdFailure and
                // adCompleted, so reset() is not called and the load in progress and its adapter
                // are kept for a later show.
                mDisplayState = Interstitial.DisplayState.IDLE;
                getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(), getSurfaceName(),
                        System.currentTimeMillis() - mAttemptStartTime,
                        0 /* baseline*/, AdEvent.FailedAdCause.AdAbandoned,
                        "game called i12.show with precachedOnly and we were still loading.",
                        0 /* timeInAd */);

                notifyDelegatesFailedToDisplayAd(false);
                resetStatesForSharedAd();
                return;
            } else if (mLoadState == Interstitial.LoadState.IDLE) {
                // precachedOnly with no earlier load is reported as NoAd.
                handleAdFailure(AdEvent.FailedAdCause.NoAd,
                        "game called i12.show with precachedOnly flag without ever trying to precache",
                        false);
                return;
            } else if (mLoadState == Interstitial.LoadState.FAILED) {
                // A failed precache is reported as Unfulfilled only when the load failed for that
                // cause; for example, a Timeout load failure becomes LoadFailed.
                handleAdFailure(mFailedLoadAdCause ==
                        AdEvent.FailedLoadAdCause.Unfulfilled ?
                        AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed,
                        "game called i12.show with precachedOnly flag but precache failed",
                        false);
                return;
            }
        }

        // So far so good!
        loadAd();
        startDisplayTimeout();

        // Present the ad if already loaded, otherwise show a loading dialog
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            presentContainer(activity);
        } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            presentLoadingDialog(activity);
        }
    }

    /**
     * Hook for subclasses; adCompleted calls it at most once per ad, until the ad parameters are
     * reset.
     */
    protected void onAdCompleted() {
    }

    protected void adCompleted(boolean isSkipped) {
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", this.getActivityContext());
        // Nothing was loaded or shown, so there is nothing to close or report.
        if (mDisplayState == Interstitial.DisplayState.IDLE &&
                mLoadState == Interstitial.LoadState.IDLE) {
            // Nothing was shown or loaded
            return;
        }
        if (!mAdCompleted) {
            // Only call onAdCompleted once.
            onAdCompleted();
        }
        mAdCompleted = true;
        // With no container and a non-direct container still opening, the method returns without
        // reset; onAdContainerCreated then sees mAdCompleted, closes the new container and resets.
        if(mAdContainer != null) {
            mAdContainer.closeAd();
        }
        else {
            // container will perform reset() upon visible
            if(mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER &&
                    !isDirect()) {
                return;
            }
        }

        // With continue-loading enabled, a skipped failure only returns the display state to IDLE
        // and stops dialogs and timers; the load state that handleAdLoadFailure put back to
        // LOADING_AD and the adapter survive for a later show.
        if(getClientConfigOptions().isContinueLoadingEnabled() && isSkipped) {
            if(mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
                mDisplayState = Interstitial.DisplayState.IDLE;
                stopAllPendingDialogAndEvents();
                return; //Early return to keep the current state to LOADING_AD
            } else {
                AdLog.e(LOG_TAG, "Unexpected DisplayState " + mDisplayState + " while continuing loading.");
            }
        }
        // A non-forced reset, so a slot whose display state is already IDLE keeps its load state
        // and ad.
        reset();
    }

    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failCause, String error) {
        // A memory-threshold failure during loading is reported and sent to delegates with
        // PRECACHE, without changing the load state and without failing any pending show.
        if(failCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult,
                    getAdSlotType(), mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime, failCause, error,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState, mLastProviderError);
            notifyDelegatesFailedMemoryThreshold(PRECACHE);
            return;
        }
        boolean isSkipped = false;

        // Only a load in progress moves to FAILED and is reported; the display-state branch below
        // runs in every case.
        if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            mLoadState = Interstitial.LoadState.FAILED;
            mFailedLoadAdCause = failCause;
            getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult,
                    getAdSlotType(), mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime, failCause, error,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState, mLastProviderError);

            notifyDelegatesFailedToLoadAd();
            // On a Timeout with continue-loading enabled, delegates still hear that the load
            // failed, but the load state returns to LOADING_AD with cause LoadingContinued, and
            // the waiting show is failed as skipped.
            if(getClientConfigOptions().isContinueLoadingEnabled() &&
                    failCause == AdEvent.FailedLoadAdCause.Timeout){
                isSkipped = true;
                mLoadState = Interstitial.LoadState.LOADING_AD;
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
            }
        }

        // If we are "waiting for ad" then we need to also let the game dev know that load failed,
        // and reset internal state, as well as hide any loading dialogs
        // If we are just loading in the background, then we only need to set our load state to
        // FAILED.
        if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD ||
                mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            AdEvent.FailedAdCause failCauseToNotify = AdEvent.FailedAdCause.LoadFailed;
            if (failCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failCauseToNotify = AdEvent.FailedAdCause.Unfulfilled;
            } else if(failCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failCauseToNotify = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(failCauseToNotify, error, isSkipped);
        } else {
            // With no show pending, only the subclass's shared-ad state is reset and the FAILED
            // load state is kept.
            resetStatesForSharedAd();
        }
    }

    /**
     * Handle the fact that an ad failed.
     *
     * @param failCause the cause
     * @param error     The message to be passed back to the App Developer
     */
    protected void handleAdFailure(AdEvent.FailedAdCause failCause, String error,
                                   boolean isSkipped) {
        // A skipped attempt also gets a continue-load report, which notes whether an impression
        // was still unreported.
        if(isSkipped) {
            getReportService().reportContinueLoadAd(getAdSlotName(), mAdResult,
                    getAdSlotType(), mIsPrecache,
                    System.currentTimeMillis() - mAttemptStartTime, AdEvent.FailedLoadAdCause.Timeout,
                    error, mCreativesAttempted, mDisplayState.getEventState(), mRestartState,
                    !mDidReportImpression);
        }
        // The failure is reported only if no displayed or failed report went out for this attempt.
        if (!mDidReportImpression) {
            mDidReportImpression = true;
            // Time spent since the container started opening, or 0 if it never opened.
            long timeInAd = mOpenContainerTime == 0 ? 0 :
                    System.currentTimeMillis() - mOpenContainerTime;
            String networkRequestID = "";
            String networkType = "";
            Double publisherRevenue = null;
            String networkLineItemId = "";
            String networkLineItemName = "";
            String creativeId = "";
            if (mCreativeAdapter != null) {
                networkRequestID = mCreativeAdapter.getNetworkRequestID();
                networkType = mCreativeAdapter.getNetworkType();
                publisherRevenue = mCreativeAdapter.getPublisherRevenue();
                networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
                networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
                creativeId = mCreativeAdapter.getCreativeId();
            }

            String impressionId = mAdResult != null && mAdResult.ad != null ?
                    mAdResult.ad.getImpressionId() : "";

            getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(), getSurfaceName(),
                    System.currentTimeMillis() - mAttemptStartTime,
                    0 /* baseline */, failCause, error, timeInAd);

            // The last argument is the age of the loaded ad, or 0 when no load completed; for
            // example, loaded at 5000 ms and failed at 9000 ms gives 4000.
            getReportService().reportFailedAdDetails(impressionId,
                    networkLineItemId, networkLineItemName, creativeId, publisherRevenue,
                    networkRequestID, networkType,
                    mLoadCompleteTime > 0 ? System.currentTimeMillis() - mLoadCompleteTime : 0);
            String requestId = getImpressionId(mAdResult, mRequestId);
            // Unfulfilled failures also send the unfulfilled mask and the last provider error.
            if(failCause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), requestId,
                        getUnfulfilledMask(mAdResult), mLastProviderError);
            }
        }

        // Memory failures and display failures reach delegates through different hooks, but both
        // then finish through adCompleted.
        if(failCause == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegatesFailedMemoryThreshold(SHOW);
        }
        else {
            notifyDelegatesFailedToDisplayAd(isSkipped);
        }
        adCompleted(isSkipped);
    }

    void adDidAppear() {
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", this.getActivityContext());

        // Memory after showing is reported for diagnostics only; unlike show(), it never fails the
        // ad.
        if(MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryResultMap =
                    MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After showing " + getAdSlotName());

            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
                    (Long) memoryResultMap.get("USED_PSS"),
                    (Long) memoryResultMap.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryResultMap.get("THRESHOLD_PSS"),
                    (Long) memoryResultMap.get("TOTAL_DEVICE_MEM"),
                    (String) memoryResultMap.get("MESSAGE"));
        }

        // Once displayed, the display, creative-load and expiry timeouts no longer apply.
        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelExpiryTimeout(); // When the ad is displayed, we no longer care if it expires.

        // If closing is not yet allowed, the subclass's close delay takes over; otherwise the
        // adapter is told immediately.
        if (isCloseAllowed()) {
            mCreativeAdapter.onCloseAllowedChanged();
        } else {
            startCloseDelay();
        }

        mDisplayStartTime = System.currentTimeMillis();
        // Stores this ad's details as the last full-screen impression, for reading elsewhere.
        setAdImpressionDetails();

        // Skipped if a failure was already reported for this attempt, so a late appearance does
        // not count as a second outcome.
        if (!mDidReportImpression) {
            mDidReportImpression = true;
            getReportService().reportDisplayedAd(mAdResult.ad,
                    System.currentTimeMillis() - mAttemptStartTime, System.currentTimeMillis()
                            - mOpenContainerTime, 0);

            reportImpression();
            // For ThirdParty creatives, impression-level revenue is sent only when the
            // onReceivedIlrd callback arrives.
            if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                onReceivedIlrd();
            }
        }

        notifyDelegatesDisplayedAd();
        // Cmp creatives are reported as dismissed right away, with 0 time displayed.
        if (mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.Cmp) {
            getReportService().reportDismissedAd(mAdResult.ad, 0);
        }
    }

    /**
     * The two try blocks fall back to placeholder values when the adapter getter throws, including
     * when there is no adapter.
     */
    private void reportImpression() {
        String networkRequestID = "networkRequestID_missing";
        try {
            networkRequestID = mCreativeAdapter.getNetworkRequestID();
        } catch (Exception e) { }

        String network = "networkType_missing";
        try {
            network = mCreativeAdapter.getNetworkType();
        } catch(Exception e) { }

        String networkLineItemId = "";
        String networkLineItemName = "";
        String creativeId = "";
        if (mCreativeAdapter != null) {
            networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
            networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
            creativeId = mCreativeAdapter.getCreativeId();
        }

        // Only precached ads report how long the ad waited; for example, loaded at 5000 ms and
        // shown at 8000 ms gives 3000.
        long cachedLatency = 0;
        if (mIsPrecache) {
            cachedLatency = System.currentTimeMillis() - mLoadCompleteTime;
        }

        getReportService().reportImpression(mAdResult.ad, network, cachedLatency);
        // The surfaced impression is reported only when show() received a non-empty surface name.
        if (mSurfaceName != null && !mSurfaceName.isEmpty()) {
            getReportService().reportImpressionSurfaced(mAdResult.ad, network, mSurfaceName, cachedLatency);
        }
        getReportService().reportImpressionDetails(mAdResult.ad.getImpressionId(),
                networkLineItemId, networkLineItemName, creativeId, null,
                networkRequestID, network, cachedLatency);
    }

    /**
     * Needs a result, its line item and an adapter; otherwise it only logs a warning and reports
     * nothing.
     */
    private void reportImpressionIlrd() {
        if(mAdResult == null || mAdResult.ad == null || mCreativeAdapter == null) {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is"
                    + " not available");
        } else {
            getReportService().reportImpressionIlrd(mAdResult.ad.getImpressionId(),
                    mCreativeAdapter.getAdUnitFormat(), mCreativeAdapter);
            if (mCreativeAdapter != null) {
                mCreativeAdapter.clearRevenueData();
            }
        }
    }

    /**
     * Runs the onBeforeDestroy hook before the adapter is torn down, and nulls the field so a
     * second call does nothing.
     */
    void destroyCreativeAdapter() {
        if (mCreativeAdapter == null) {
            return;
        }
        onBeforeDestroy(mCreativeAdapter);
        mCreativeAdapter.destroyAd();
        mCreativeAdapter = null;
    }

    void reset() {
        reset(false);
    }

    void reset(boolean ignoreDisplayState) {
        // Undoes the volume that presentContainer set with setDesiredVolume.
        mVolumeSettings.restoreVolume();

        // A dismissal is reported only if the ad reached DISPLAYED_AD, with its time on screen
        // since mDisplayStartTime.
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            // Only send the ad dismissed call to creative adapter if the ad was visible to the user
            // otherwise it is possible an ad got dismissed if loading failed before
            // even user saw the ad

            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
            notifyDelegatesDismissedAd();
        }

        if (mCreativeAdapter != null) {
            // The adapter is destroyed on the handler's looper thread; from any other thread the
            // destruction is posted, so mCreativeAdapter stays set until that task runs.
            if (Looper.myLooper() == this.getHandler().getLooper()) {
                destroyCreativeAdapter();
            } else {
                this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        destroyCreativeAdapter();
                    }
                });
            }
        }

        // Runs when the reset is forced or something was shown; an IDLE slot that only precached
        // keeps its ad and load state.
        if (ignoreDisplayState || mDisplayState != Interstitial.DisplayState.IDLE) {
            // force reset OR Don't reset an already IDLE ad slot if don't have ignoreDisplayState
            // set to true (create a delegate but don't present it, i13 Precache without showing)
            setInternalStatesToInitial();
            // destroy() now sees an IDLE display state and completes the destroy that was
            // deferred; this call's remaining steps are skipped.
            if (mDestroyDeferred) {
                mDestroyDeferred = false;
                destroy();
                return;
            }

            setInternalAdParametersToInitial();
            stopAllPendingDialogAndEvents();
        }

        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        // Allows the next ad to grant incentive credit.
        mRewardCreditGranted = false;
    }

    /**
     * Waits while an ad is on screen; reset() calls destroy() again once the display state is
     * IDLE.
     */
    public void destroy() {
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            mDestroyDeferred = true;
            return;
        }

        // A ready ad thrown away is reported as discarded, with the time since it loaded.
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Destroyed);
        }

        this.clearLastLoadedNetworkName();

        reset();
        // Releases the id so containers can no longer reach this controller.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    /**
     * Timer hooks for subclasses; adDidAppear, onFailedToLoadAd and stopAllPendingDialogAndEvents
     * call the cancel methods.
     */
    abstract void cancelDisplayTimeout();

    abstract void cancelCreativeLoadTimeout();

    abstract void cancelExpiryTimeout();

    /**
     * Default does nothing; stopAllPendingDialogAndEvents calls it with the other cancels.
     */
    void cancelCloseDelay() {
    }

    /**
     * Delegate notification hooks; the methods above call them at each state change and pass along
     * the skipped or display-mode flags.
     */
    abstract void notifyDelegatesLoadedAd();

    abstract void notifyDelegatesFailedToLoadAd();

    abstract void notifyDelegatesFailedToDisplayAd(boolean isSkipped);

    abstract void notifyDelegatesDisplayedAd();

    abstract void notifyDelegatesFailedMemoryThreshold(String displayMode);

    abstract void notifyDelegatesDismissedAd();

    abstract void addDelegateInternal(InterstitialAdDelegate delegate);

    abstract void destroyInternal();

    abstract void startDisplayTimeout();

    abstract void startExpiryTimeout();

    abstract void startCreativeLoadTimeout();

    abstract void notifyDelegatesSkippedAd();

    /**
     * Default does nothing; adDidAppear calls it when closing is not yet allowed.
     */
    void startCloseDelay() {
    }

    /**
     * Display an ad creative
     *
     * @param activity
     */
    private void presentContainer(Activity activity) {
        // A second call while the container is opening is ignored, so only one container is
        // launched per attempt.
        if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            return;
        }
        mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
        mOpenContainerTime = System.currentTimeMillis();

        // Volume is changed for the ad here and restored in reset().
        mVolumeSettings.setDesiredVolume(getVolumeForAd());

        // Only incentivized ads report that the activity started.
        if(mAdResult.ad.isIncentivized()) {
            // We must call the report api only for incentivized ad
            getReportService().reportActivityStarted(mAdResult.ad);
        }
        long timeToDisplay = System.currentTimeMillis() - mAttemptStartTime;
        getReportService().reportShowLineItem(getAd(mAdResult), timeToDisplay);

        // onLoadedAd passes null, and the controller's activity context is used then.
        Context context = activity != null ? activity : this.getActivityContext();

        // Direct adapters show the ad themselves and report back through onDisplayedDirectAd,
        // onFailedToDisplayDirectAd and onDirectAdClosed.
        if (isDirect()) {
            mCreativeAdapter.showDirectAd(mSurfaceName);
        } else {
            // A translucent ad is shown in a dialog, which needs an Activity context; otherwise
            // InterstitialActivity is started, and FLAG_ACTIVITY_NEW_TASK lets it start from a
            // non-Activity context.
            if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent() && context instanceof Activity) {
                InterstitialTranslucentDialog dialog = new InterstitialTranslucentDialog(
                        context, mInterstitialContainerDelegateId.getId());
                dialog.show();
            } else {
                 Intent intent = new Intent(context, InterstitialActivity.class);
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent.putExtra("DELEGATE_ID",
                         mInterstitialContainerDelegateId.getId());
                 context.startActivity(intent);
            }
        }

        this.clearLastLoadedNetworkName();
    }

    /**
     * Does nothing without an adapter; otherwise stores the network, ad group and content value
     * for the ad just shown.
     */
    private void setAdImpressionDetails() {
        if(mCreativeAdapter != null) {
            String networkName = mCreativeAdapter.getNetworkType();
            String adGroupId = mCreativeAdapter.getAdGroupId();
            DefaultAdLocalStorage.setLastFullScreenAdImpressionDetails(getActivityContext(),
                    new AdImpressionDetails(mAdResult.ad, networkName, adGroupId,
                            mCreativeAdapter.getAdContent() != null ?
                            mCreativeAdapter.getAdContent().getVic() : null));
        }
    }

    /**
     * Generates a random UUID only when no id exists, so the id stays the same across loadAd and
     * show until the ad parameters are reset.
     */
    protected String getAndUpdateRequestId() {
        if (null == mRequestId) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    /**
     * Called by the CreativeAdapter when an ad has loaded.
     *
     * @param adapter
     */
    @Override
    public void onLoadedAd(CreativeAdapter adapter) {
        // A callback from an adapter that has since been replaced or destroyed is ignored.
        if (mCreativeAdapter == adapter) {
            mLoadState = Interstitial.LoadState.AD_READY;
            mLoadCompleteTime = System.currentTimeMillis();
            getReportService().reportLoadedAd(mAdResult.ad, mIsPrecache, false,
                    System.currentTimeMillis() - mLoadStartTime,
                    System.currentTimeMillis() - mLoadCreativeStartTime,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState);
            getReportService().reportLoadedAdDetails(mAdResult.ad, mRequestId,
                    adapter.getNetworkRequestID(), adapter.getNetworkType(),
                    adapter.getNetworkLineItemId(), adapter.getPublisherRevenue(),
                    adapter.getBannerAdSize());

            notifyDelegatesLoadedAd();
            // A show arrived while loading, so the progress dialog gives way to the container now.
            if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
                // There was an ad show called with precachedOnly=false while load in progress
                // and load just finished
                dismissProgressDialog();
                presentContainer(null);
            }
        }
    }

    /**
     * Called by the CreativeAdapter when an ad has failed to load.
     *
     * @param adapter
     * @param error
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String error) {
        if (mCreativeAdapter != adapter) {
            return;
        }
        // The adapter answered, so the creative-load timeout must not fire as well.
        cancelCreativeLoadTimeout();
        // 3rd party line item
        if (mAdResult != null && mAdResult.ad != null
                && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(mAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed, error);
            mLastProviderError = error;
        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(),
                    mRequestId, null, System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed, error);
        }
        handleAdLoadFailure(mFailedLoadAdCause, error);
    }

    @Override
    public void handleSerialW2EProceed() {
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter adapter) {
        if (mCreativeAdapter != adapter) {
            return;
        }
        // For direct ads, this callback takes the place of onAdContainerCreated in marking the ad
        // as displayed.
        adDidAppear();
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter) {
        if (mCreativeAdapter != adapter) {
            return;
        }
        // A direct ad that cannot be shown fails the attempt, which then completes and resets the
        // slot.
        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false);
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter adapter) {
        if (mCreativeAdapter != adapter) {
            return;
        }
        // Closing a direct ad ends it the same way as destroying a container does.
        adCompleted(false);
    }

    /**
     * Called by the CreativeAdapter when the user has clicked on the ad.
     *
     * @param adapter The CreativeAdapter that forwarded the call.
     */
    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        // If the ad's campaign has been configured to automatically close after click, close the
        // ad.  Note that this is not the same as waiting for the click passback - this is
        // purely a client side auto-close.
        if (mAdResult.ad.shouldCloseOnClickthrough() && mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    /**
     * Called by the AdContainer instance when it has been created and is ready to be
     * displayed to the user.
     *
     * @param adContainer
     */
    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        // Only show the ad if it is ready
        if (mLoadState != Interstitial.LoadState.AD_READY) {
            // This ad is not ready.
            adContainer.closeAd();
            // A container that opens for an ad that is not ready is closed and never stored.
            return;
        }

        mAdContainer = adContainer;
        // The ad finished while the container was opening; this close and reset finish the cleanup
        // that adCompleted left to this callback.
        if (mAdCompleted) {
            // ad is already done
            mAdContainer.closeAd();
            reset();
            return;
        }

        // The onBeforeShow hook runs first; once the adapter has rendered into the container, the
        // ad counts as displayed.
        onBeforeShow(mCreativeAdapter, adContainer);
        mCreativeAdapter.showAd(mAdContainer);
        adDidAppear();
    }

    /**
     * Called by the AdContainer instance when it becomes visible to the user.
     *
     * @param container
     */
    @Override
    public void onAdContainerVisible(AdContainer container) {
        if (mAdContainer == container) {
            if(mCreativeAdapter != null) {
                // The adapter is told its ad is visible again.
                mCreativeAdapter.onAdVisible();
            }

            // Ad container just turned visible. update container visible time.
            mLastContainerVisibleTime = System.currentTimeMillis();

            // The on-screen time restarts at each return to visibility, so a dismissal reports
            // only the latest visible stretch.
            if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
                // Reset display time here only if displaying ad.
                mDisplayStartTime = System.currentTimeMillis();
            }

            // A resume is reported only after an earlier hide; for example, hidden at 10000 ms and
            // visible at 13500 ms reports 3500.
            if (mLastContainerHiddenTime != 0) {
                // report resumes
                getReportService().reportResumedAd(mAdResult.ad, mDisplayState.getEventState(),
                        mLastContainerVisibleTime - mLastContainerHiddenTime, false);
            }
        }
    }

    /**
     * Called by the AdContainer instance when it has been hidden by the user.
     *
     * @param container
     */
    @Override
    public void onAdContainerHidden(AdContainer container) {
        if (mAdContainer == container) {
            if(mCreativeAdapter != null) {
                mCreativeAdapter.onAdHidden();
            }
            mLastContainerHiddenTime = System.currentTimeMillis();

            // Reported only if the container had been visible at least once.
            if (mLastContainerVisibleTime != 0) {
                // Report if ad was shown ever.
                final long timePlayedInAd = (mLastContainerHiddenTime - mDisplayStartTime);
                // Time on screen counts only when the ad was displayed; for a container still
                // opening it is 0.
                final long displayTime =
                        mDisplayState == Interstitial.DisplayState.DISPLAYED_AD ?
                                timePlayedInAd : 0;
                final AdEvent.DisplayState displayState = mDisplayState.getEventState();

                cancelPendingReportBackgrounded();

                // Values are captured at hide time, and mAdResult is checked when the task runs
                // because a reset may have cleared it by then.
                mReportBackgroundedAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mAdResult != null) {
                            getReportService().reportBackgroundedAd(mAdResult.ad, displayState,
                                    0, timePlayedInAd, displayTime);
                        }
                    }
                };
                // Sent 10000 ms later, unless cancelPendingReportBackgrounded runs first, which a
                // later hide or stopAllPendingDialogAndEvents does.
                this.getHandler().postDelayed(mReportBackgroundedAdRunnable, 10000);
            }
        }
    }

    /**
     * Removes the pending backgrounded report, if any, and forgets it.
     */
    void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            this.getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }


    @Override
    public void onAdContainerDestroyed(AdContainer container) {
        if (mAdContainer != container) {
            return;
        }

        // If we have gotten down here and have not yet completed, mark the ad completed.
        adCompleted(false);
    }

    /**
     * Called by the AdContainer instance when the user has requested to minimize the ad back to
     * the game.
     *
     * @param container
     */
    @Override
    public void onUserRequestedClose(AdContainer container) {
        // Close requests are ignored until closing is allowed; the adapter decides and may answer
        // through onCreativeAdapterRequestClose.
        if (mAdContainer != container || !isCloseAllowed()) {
            return;
        }

        if(mCreativeAdapter != null) {
            mCreativeAdapter.requestClose();
        }
        else {
            // With no adapter left, the ad is ended directly.
            adCompleted(false);
        }
    }

    /**
     * Send the impression-level revenue data to the client and report it.
     */
    @Override
    public void onReceivedIlrd() {
        // reportImpressionIlrd ends by calling clearRevenueData on the adapter, so the client send
        // must run first.
        sendIlrdToClient();
        reportImpressionIlrd();
    }

    /**
     * Send the impression-level data to the client.
     */
    private void sendIlrdToClient() {
        // Sends nothing without a result or an adapter.
        if (mAdResult != null && mCreativeAdapter != null) {
            MeldelixAdsImpressionTracker.getInstance().send(
                    mCreativeAdapter.getRevenue(),
                    mCreativeAdapter.getPrecision(),
                    new AdImpressionDetails(
                            mAdResult.ad,
                            mCreativeAdapter.getNetworkName(),
                            mCreativeAdapter.getAdGroupId(),
                            mCreativeAdapter.getAdContent() != null ?
                                    mCreativeAdapter.getAdContent().getVic() : null));
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }

        // Credit is granted at most once per ad; the flag is set even when the ad has no
        // worthwhile reward.
        if(mRewardCreditGranted) {
            // The credit is already notified.
            return;
        }
        mRewardCreditGranted = true;

        LineItem ad = mAdResult != null ? mAdResult.ad : null;
        if (ad != null) {
            IncentivizedReward reward = ad.getIncentivizedReward();

            // Only a reward with worth is reported and queued.
            if (reward != null && reward.hasWorth()) {
                getReportService().reportActivityClientComplete(ad);

                if (mIncentivizedCreditQueue != null) {
                    // The line item's credit is filled in with the surface name, line item id and
                    // creative id before it is queued.
                    IncentivizedCredit incentiveCredit = ad.getIncentivizedCredit();

                    // Update credit with additional fields
                    incentiveCredit.setSurfaceName(mSurfaceName);
                    incentiveCredit.setLineItemId(ad.getLineItemId());
                    incentiveCredit.setCreativeId(ad.getCreativeId());

                    mIncentivizedCreditQueue.addCredit(incentiveCredit);
                }
            }
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
        // Closing an incentivized ad before credit asks the user to confirm; otherwise the
        // container, if any, is closed.
        if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
        } else if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    protected final boolean isDirect() {
        // False while no adapter exists.
        return mCreativeAdapter != null && mCreativeAdapter.isDirect();
    }

    protected void handleIncentivizedCloseBeforeCredit() {
        // The dialog needs the container's context, so without a container the close request is
        // dropped.
        if (getAdContainer() == null) {
            return;
        }

        // Any earlier dialog is dismissed so only one is open.
        if(mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        // Whole seconds in the ad; for example, 45900 ms gives 45.
        final long durationInAdSeconds = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;

        mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(
                getAdContainer().getContext(),
                mAdResult.ad,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming reports the cancel as accepted and ends the ad through
                        // adCompleted.
                        getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAdSeconds, true);
                        // Terminate the ad
                        dialog.dismiss();
                        BaseInterstitialController.this.adCompleted(false);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports it as refused and tells the adapter its ad is visible
                        // again.
                        getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAdSeconds, false);
                        // Let the ad continues
                        mCreativeAdapter.onAdVisible();
                    }
                });
        mConfirmDismissDialog.show();
        // The adapter is treated as hidden while the dialog is shown.
        mCreativeAdapter.onAdHidden();
    }

    /**
     * A non-cancelable spinner without background dimming; onLoadedAd or
     * stopAllPendingDialogAndEvents removes it through dismissProgressDialog.
     */
    private void presentLoadingDialog(Activity activity) {
        Context context = activity != null ? activity : this.getActivityContext();

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * A failed dismiss is logged rather than thrown, and the field is cleared in either case.
     */
    void dismissProgressDialog() {
        if (null != mProgressDialog) {
            try {
                mProgressDialog.dismiss();
            } catch (final Exception ex) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", ex);
            }
            mProgressDialog = null;
        }
    }

    void setInternalStatesToLoading() {
        mLoadStartTime = System.currentTimeMillis();
        mLoadState = Interstitial.LoadState.LOADING_AD;
        // For example, loadAd called from show() sees WAITING_FOR_AD and records false; a load
        // started while the slot was idle records true.
        mIsPrecache = mDisplayState == Interstitial.DisplayState.IDLE;
    }

    void setInternalStatesToInitial() {
        mDisplayState = Interstitial.DisplayState.IDLE;
        mLoadState = Interstitial.LoadState.IDLE;
        // The restart state goes back to Never along with both state machines.
        mRestartState = AdEvent.RestartState.Never;
    }

    abstract void resetStatesForSharedAd();

    @Override
    protected void setInternalAdParametersToInitial() {
        super.setInternalAdParametersToInitial();
        mAdResult = null;
        mRequestId = null;
        mAdContainer = null;
        mDidReportImpression = false;
        mAdCompleted = false;
        mFailedLoadAdCause = null;
        mLastContainerHiddenTime = 0;
        mLastContainerVisibleTime = 0;
        mOpenContainerTime = 0;
        mLoadCreativeStartTime = 0;
        mAttemptStartTime = 0;
        mDisplayStartTime = 0;
    }

    /**
     * reset() and the continue-loading path of adCompleted call this to stop the dialog and every
     * timer and pending report.
     */
    void stopAllPendingDialogAndEvents() {
        dismissProgressDialog();
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelCloseDelay();
        cancelPendingReportBackgrounded();
        cancelExpiryTimeout();
    }

    /**
     * Internal states of the slot, each mapped to a reporting value.
     */
    interface Interstitial {
        enum DisplayState {
            IDLE,         // Ad has not displayed on screen
            WAITING_FOR_AD, // Show request issued, waiting for ad to become visible
            OPENING_CONTAINER, // The ad container is currently opening.
            DISPLAYED_AD; // The ad has become visible to the user

            /**
             * Converts to the reporting enum; DISPLAYED_AD is the final else case.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == IDLE) {
                    return AdEvent.DisplayState.Idle;
                } else if (this == WAITING_FOR_AD) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == OPENING_CONTAINER) {
                    return AdEvent.DisplayState.Opening;
                } else {
                    return AdEvent.DisplayState.Displayed;
                }
            }
        }

        enum LoadState {
            IDLE("idle"),        // No loads have been attempted
            LOADING_AD("loading"), // Loading
            AD_READY("ready"),     // The current surface's ads have loaded
            FAILED("failed");      // Loading has failed for the current surface

            /**
             * Lower-case name sent in reportAttemptAd through getJsonValue.
             */
            private final String mJsonValue;

            private LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }

            /**
             * True once a load has ended, successfully or not.
             */
            public boolean hasCompletedLoading() {
                return this == AD_READY || this == FAILED;
            }
        }
    }
}
