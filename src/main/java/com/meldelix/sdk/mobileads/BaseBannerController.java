/*
 * Drives one banner slot through a repeating cycle of select, load, display and rotate. A timer
 * posted on the shared handler calls rotate, which either presents an already loaded ad or starts
 * loadAd. The remote select-ads reply arrives in onSelectAdsComplete, and loadNextCreative walks
 * the returned line items until one yields a valid creative adapter. That adapter's load callback
 * reaches handleAdLoad and presentAd, which swap the queued adapter into place and schedule the
 * next rotation. The queued fields hold the ad being prepared, the plain fields hold the ad on
 * screen, and the load and display state enums decide which steps may run; container visibility
 * callbacks start and stop the cycle, and destroy ends it.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply the default rotation interval, the creative type mapping, opacity, volume and
 * delegate notifications; timing and adapter lifecycle are handled here.
 */
abstract class BaseBannerController extends BaseAdSlotController implements BannerAd, BannerAdContainerDelegate, CreativeAdapterDelegate, SelectAdsListener {
    private static final String AD_GROUP_ID_MISSING = "adGroupId_missing";
    private static final String LOG_TAG = "BannerController";
    /**
     * Container passed to each adapter's showAd; taken from the parameters at construction and
     * never replaced.
     */
    private final AdContainer mAdContainer;
    /**
     * Result whose line item is on screen; set only in presentAd from the queued result and
     * cleared by destroy.
     */
    protected AdSlotResult mAdResult;
    /**
     * Set when rotate begins a new attempt; display and failure reports measure their latency from
     * it.
     */
    private long mAttemptStartTime;
    protected CreativeAdapter mCreativeAdapter;
    private long mCreativeLoadStartTime;
    /**
     * Like the creative load start time, but also reset when an existing adapter is reused, so
     * hidden-impression timing covers reused ads.
     */
    private long mCreativeNewAndReusableLoadStartTime;
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause;
    protected LoadedAdDetails mLoadedAdDetails;
    private int mMaxAdHeight;
    private int mMaxAdWidth;
    /**
     * Result being loaded for the next display; loadNextCreative overwrites its ad field with the
     * line item it picks.
     */
    protected AdSlotResult mQueuedAdResult;
    /**
     * Adapter loading the next ad; presentAd promotes it to mCreativeAdapter, and only callbacks
     * from it complete a load.
     */
    protected CreativeAdapter mQueuedCreativeAdapter;
    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;
    protected boolean mIsPrecache = false;
    private Runnable mRotationDelayRunnable = null;
    private Runnable mLoadAdDelayRunnable = null;
    private FacebookDelegate mFBDelegate = null;
    /**
     * Counts rotate attempts; reports pass mAttemptCount - 1 as the number of attempts that came
     * before.
     */
    private int mAttemptCount = 0;
    private long mLastHiddenTime = 0;
    private long mLastVisibleTime = 0;
    private int mVisibleCount = 0;
    /**
     * Loads started since rotation last (re)started; it is the power in the side-load retry delay
     * and is reset by startRotation, hide and destroy.
     */
    private int mLoadCountWhileRotating = 0;
    private float mDefaultLoadRetryBackOffExponent = 2.0F;
    /**
     * Absolute wall-clock time of the next rotation, kept so that becoming visible again resumes
     * the same deadline.
     */
    private long mNextScheduledRotationTimeInMs = 0;
    private long mRequestStartTime = 0;
    /**
     * Time the last successful load took, from loadAd to handleAdLoad; adaptive rotation subtracts
     * it from the next interval.
     */
    private long mRequestDuration = 0;
    private boolean mIsRotating = false;
    private long mRotationStartTime = 0;
    private int mRotationInterval = 0;
    /**
     * Ads rendered since rotation began; set to 1 when rotation first starts and compared against
     * the line item's rotation cap.
     */
    private int mRenderCount = 0;
    /**
     * Renders since the container was last shown; reset on hide and sent with the rotation stop
     * and disable reports.
     */
    private int mRenderCountSinceRotationEnabled = 0;
    protected String mRequestId = null;
    /**
     * Volatile so a destroy on another thread is seen by the scheduled callbacks, which check it
     * before acting.
     */
    private volatile boolean mDestroyed = false;
    private Runnable mCreativeLoadTimeoutRunnable = null;

    interface Banner {

        /**
         * READY_TO_ROTATE means visible and waiting for the next ad; ROTATION_FAILED marks an
         * attempt that handleAdFailure has already handled, so it is not handled twice.
         */
        public enum DisplayState {
            READY_TO_ROTATE,
            ROTATION_FAILED,
            DISPLAYED_AD,
            HIDDEN;

            /**
             * ROTATION_FAILED and HIDDEN both map to Idle in reported events.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == READY_TO_ROTATE) {
                    return com.meldelix.sdk.mobileads.model.AdEvent.DisplayState.Waiting;
                }
                if (this == DISPLAYED_AD) {
                    return com.meldelix.sdk.mobileads.model.AdEvent.DisplayState.Displayed;
                }
                return com.meldelix.sdk.mobileads.model.AdEvent.DisplayState.Idle;
            }
        }

        /**
         * Each load state carries the string sent in attempt and hidden-impression reports.
         */
        public enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            FAILED_TO_LOAD_AD("failed"),
            AD_READY("ready");
            private final String mJsonValue;

            LoadState(String jsonValue) {
                this.mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return this.mJsonValue;
            }
        }
    }

    /**
     * Reasons sent with stopped-rotation reports.
     */
    enum RotationStoppedCause {
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        RotationCap("ROTATION_CAP"),
        Disabled("DISABLED");
        private final String mJsonValue;

        RotationStoppedCause(String mJsonValue) {
            this.mJsonValue = mJsonValue;
        }

        public String getJsonValue() {
            return this.mJsonValue;
        }
    }

    public BaseBannerController(Activity activity, BannerControllerParameters parameters) {
        super(activity, parameters);
        this.mAdContainer = parameters.mAdContainer;
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * Picks an adapter from the subclass's creative type for the line item: image, rich MRAID (the
     * internal variant also gets the delegate and configuration), or a third-party adapter from
     * the base class. Any other type is logged and returns null, which loadNextCreative treats as
     * a failed line item.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        switch (getAdCreativeType(ad)) {
            case Image:
                return new ImageCreativeAdapter(ad, getPlacementType(), this, getReportService());
            case Rich:
                if (ad.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Inline, this, this.mFBDelegate, getReportService(), getConfiguration(), getOpacityForAd(ad));
                }
                return new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Inline, this, getReportService(), null, null, getOpacityForAd(ad));
            case ThirdParty:
                return thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeBannerAdapter);
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                return null;
        }
    }

    /**
     * Returns true only when the memory feature is on and the device is over the threshold; in
     * that case the display attempt has already been failed and the delegate told. Memory stats
     * are reported on every call, before the check.
     */
    private boolean memoryThreshold() {
        AdLog.m(LOG_TAG, "showing " + getAdSlotName(), getActivityContext());
        HashMap<String, Object> mapMemInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "SHOW " + getAdSlotName());
        getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow, (Long) mapMemInfo.get("USED_PSS"), (Long) mapMemInfo.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(), (Long) mapMemInfo.get("THRESHOLD_PSS"), (Long) mapMemInfo.get("TOTAL_DEVICE_MEM"), (String) mapMemInfo.get("MESSAGE"));
        // If the feature flag is off or the reading is within the threshold, the show proceeds.
        if (!MeldelixAdsManager.memoryFeatureEnabled || ((Boolean) mapMemInfo.get("IS_WITHIN_MEMORY_THRESHOLD")).booleanValue()) {
            return false;
        }
        handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) mapMemInfo.get("MESSAGE"), false);
        notifyDelegateFailedMemoryThreshold("SHOW");
        return true;
    }

    /**
     * Adds the max banner size to the base map so adapter factories can size creatives; both
     * values stay 0 until setMaxAdSize is called.
     */
    protected Map<String, Object> createUserInfoMap(LineItem adModel) {
        Map<String, Object> creativeAdapterFactoryInfo = super.createUserInfoMap(adModel);
        creativeAdapterFactoryInfo.put("CreativeAdapterFactoryMaxAdWidth", Integer.valueOf(this.mMaxAdWidth));
        creativeAdapterFactoryInfo.put("CreativeAdapterFactoryMaxAdHeight", Integer.valueOf(this.mMaxAdHeight));
        return creativeAdapterFactoryInfo;
    }

    /**
     * Starts a select-ads request for this slot. A fresh UUID becomes mRequestId, and
     * onSelectAdsComplete drops any reply carrying a different id, so starting a new load makes
     * earlier in-flight replies stale.
     */
    private void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        this.mLoadState = Banner.LoadState.LOADING_AD;
        this.mRequestId = UUID.randomUUID().toString();
        this.mLoadStartTime = System.currentTimeMillis();
        this.mRequestStartTime = this.mLoadStartTime;
        // A load begun while the slot is not waiting to rotate (showing an ad or hidden) is a
        // precache; its impression later reports how long the ad sat ready.
        boolean isPrecache = this.mDisplayState != Banner.DisplayState.READY_TO_ROTATE;
        this.mIsPrecache = isPrecache;
        Long bannerAdSizeLong = null;
        // The packed size is sent only when a mediator type is set; otherwise the load report gets
        // null.
        if (MeldelixAdsManager.getInstance().getMediatorType() != null) {
            bannerAdSizeLong = Long.valueOf(BannerAdSizes.convertAdSizeToLong(this.mMaxAdWidth, this.mMaxAdHeight));
        }
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), this.mRequestId, isPrecache, bannerAdSizeLong);
        // Counts toward the side-load backoff exponent.
        this.mLoadCountWhileRotating++;
        String lastLoadedNetworkName = getLastLoadedNetworkName();
        // Passes the network of the last loaded adapter as targeting; presentAd clears it once an
        // impression is reported.
        if (lastLoadedNetworkName != null) {
            addTargetingParameter("lastLoadedNetworkName", new AdTargetingValue(lastLoadedNetworkName));
        }
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), this.mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    /**
     * The timeout is armed before the adapter's loadAd, so a failure callback during that call can
     * still cancel it. Both start times feed the latencies in the loaded-ad report.
     */
    private void loadAdCreative() {
        this.mCreativesAttempted++;
        startCreativeLoadTimeout();
        this.mCreativeLoadStartTime = System.currentTimeMillis();
        this.mCreativeNewAndReusableLoadStartTime = this.mCreativeLoadStartTime;
        this.mQueuedCreativeAdapter.loadAd(getActivityContext());
    }

    /**
     * Shows the ready ad only while the slot is waiting to rotate; otherwise a ready ad stays
     * queued until rotate calls this again. With a queued adapter, that adapter is shown in the
     * container and the old one destroyed; without one, the current adapter is reused with the new
     * line item.
     */
    protected void presentAd() {
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            boolean loadedQueuedAd;
            if (this.mQueuedCreativeAdapter != null) {
                loadedQueuedAd = true;
            } else {
                loadedQueuedAd = false;
            }
            // memoryThreshold fails the attempt itself when over the limit, so a true result just
            // skips display.
            if (!MeldelixAdsManager.memoryFeatureEnabled || (MeldelixAdsManager.memoryFeatureEnabled && !memoryThreshold())) {
                boolean isNotThirdParty;
                // An on-screen adapter that reports it is not safe to rotate blocks the swap, and
                // the attempt fails with DisplayFailed, which restarts rotation.
                if (this.mCreativeAdapter == null || this.mCreativeAdapter.isSafeToRotate()) {
                    this.mDisplayState = Banner.DisplayState.DISPLAYED_AD;
                    this.mLoadState = Banner.LoadState.IDLE;
                    this.mAdResult = this.mQueuedAdResult;
                    this.mQueuedAdResult = null;
                    // Latencies run from the attempt start and from load completion; mAttemptCount
                    // - 1 is how many attempts preceded this one.
                    getReportService().reportDisplayedAd(this.mAdResult.ad, System.currentTimeMillis() - this.mAttemptStartTime, System.currentTimeMillis() - this.mLoadCompleteTime, this.mAttemptCount - 1);
                    this.mRenderCount++;
                    this.mRenderCountSinceRotationEnabled++;
                    getReportService().reportShowLineItem(getAd(this.mAdResult), System.currentTimeMillis() - this.mAttemptStartTime);
                    if (loadedQueuedAd) {
                        // The queued adapter is shown first, then the old adapter is destroyed,
                        // and the queued one takes its place and leaves the queue.
                        onBeforeShow(this.mQueuedCreativeAdapter, this.mAdContainer);
                        this.mQueuedCreativeAdapter.showAd(this.mAdContainer);
                        destroyCreativeAdapter();
                        this.mCreativeAdapter = this.mQueuedCreativeAdapter;
                        this.mQueuedCreativeAdapter = null;
                    } else {
                        // Reused adapter: restarts the hidden-impression timer and hands it the
                        // new line item. For a third-party reuse, the impression is reported
                        // later, from onLoadedAd.
                        onBeforeReuse(this.mCreativeAdapter);
                        this.mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
                        this.mCreativeAdapter.onReusedAd(this.mAdResult.ad);
                    }
                    if (this.mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                        isNotThirdParty = true;
                    } else {
                        isNotThirdParty = false;
                    }
                    // Impressions are counted here for a newly shown adapter or for any
                    // non-third-party reuse; ILRD is sent here only for non-third-party ads.
                    if (loadedQueuedAd || isNotThirdParty) {
                        clearLastLoadedNetworkName();
                        reportImpression();
                        if (isNotThirdParty) {
                            onReceivedIlrd();
                        }
                        notifyDelegateDisplayedAd();
                    }
                    AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());
                    // Schedules the next rotation from the new ad's interval.
                    startRotation();
                    // With side-load on, the next ad is preloaded after the backoff delay.
                    if (isBannerSideLoadEnabled()) {
                        loadAdWithDelay();
                    }
                    // Second memory snapshot, taken after display, to pair with the one taken
                    // before.
                    if (MeldelixAdsManager.memoryFeatureEnabled) {
                        HashMap<String, Object> mapMemInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
                        getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow, (Long) mapMemInfo.get("USED_PSS"), (Long) mapMemInfo.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(), (Long) mapMemInfo.get("THRESHOLD_PSS"), (Long) mapMemInfo.get("TOTAL_DEVICE_MEM"), (String) mapMemInfo.get("MESSAGE"));
                    }
                } else {
                    handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
                }
            }
        }
    }

    /**
     * Each adapter getter is wrapped, so a null adapter or a throwing getter leaves the
     * placeholder value instead of aborting the impression report.
     */
    protected void reportImpression() {
        String networkRequestId = "networkRequestID_missing";
        try {
            networkRequestId = this.mCreativeAdapter.getNetworkRequestID();
        } catch (Exception e) {
        }
        String networkName = "networkType_missing";
        try {
            networkName = this.mCreativeAdapter.getNetworkType();
        } catch (Exception e2) {
        }
        String adGroupId = AD_GROUP_ID_MISSING;
        try {
            adGroupId = this.mCreativeAdapter.getAdGroupId();
        } catch (Exception e3) {
        }
        // Precache duration is how long the ad waited between load completion and display. For
        // example, loaded at 10000 ms and shown at 14500 ms gives 4500; ads loaded while waiting
        // report 0.
        long precacheDuration = 0;
        if (this.mIsPrecache) {
            precacheDuration = System.currentTimeMillis() - this.mLoadCompleteTime;
        }
        getReportService().reportImpression(this.mAdResult.ad, networkName, precacheDuration);
        // With an adapter, the adapter reports its own details; without one, placeholders and the
        // fallback ids go straight to the report service.
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.reportImpressionDetails(this.mAdResult.ad.getImpressionId(), precacheDuration);
        } else {
            getReportService().reportImpressionDetails(this.mAdResult.ad.getImpressionId(), "", "", "", null, networkRequestId, networkName, precacheDuration);
        }
        String vic = null;
        if (this.mCreativeAdapter != null && this.mCreativeAdapter.getAdContent() != null) {
            vic = this.mCreativeAdapter.getAdContent().getVic();
        }
        // Stores the last banner impression's details locally, including the adapter content's vic
        // when there is one.
        DefaultAdLocalStorage.setLastBannerAdImpressionDetails(getActivityContext(), new AdImpressionDetails(this.mAdResult.ad, networkName, adGroupId, vic));
    }

    /**
     * Reports impression-level revenue for the displayed ad, then clears the adapter's revenue
     * data; does nothing without a displayed line item and adapter.
     */
    private void reportImpressionIlrd() {
        if (this.mAdResult == null || this.mAdResult.ad == null || this.mCreativeAdapter == null) {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is not available");
            return;
        }
        getReportService().reportImpressionIlrd(this.mAdResult.ad.getImpressionId(), determineAdUnitFormat(), this.mCreativeAdapter);
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.clearRevenueData();
        }
    }

    /**
     * Uses the displayed line item's interval in seconds, falling back to the subclass default
     * when it is 0 or negative. With no displayed ad it returns 0, which stops rotation.
     */
    private int getRotationInterval() {
        if (this.mAdResult == null || this.mAdResult.ad == null) {
            return 0;
        }
        int rotationInterval = this.mAdResult.ad.getRotationInterval();
        if (rotationInterval <= 0) {
            return getDefaultRotationInterval();
        }
        return rotationInterval;
    }

    /**
     * Schedules the next rotate call. An interval of 0 or less ends rotation, unless the last load
     * failed, in which case a retry is scheduled after the default interval. Otherwise any pending
     * rotation is cancelled first, so only one is ever queued.
     */
    protected void startRotation() {
        this.mLoadCountWhileRotating = 0;
        if (!this.mDestroyed) {
            // Only the first start resets the render count, so later restarts keep the progress
            // toward the rotation cap.
            if (!this.mIsRotating) {
                this.mIsRotating = true;
                this.mRenderCount = 1;
            }
            this.mRotationInterval = getRotationInterval();
            if (this.mAdResult == null || this.mAdResult.ad == null || this.mRotationInterval <= 0) {
                if (this.mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
                    stopRotation();
                    this.mRotationDelayRunnable = new Runnable() {
                        public void run() {
                            BaseBannerController.this.rotate();
                        }
                    };
                    // The default interval is in seconds; for example, 30 gives a retry in 30000
                    // ms.
                    scheduleRotation(1000 * ((long) getDefaultRotationInterval()));
                    return;
                }
                long visibleTime = 0;
                if (this.mLastVisibleTime != 0) {
                    visibleTime = System.currentTimeMillis() - this.mLastVisibleTime;
                }
                // No timer is set here, so rotation stays stopped until something calls
                // startRotation again.
                getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId, this.mAdResult, RotationStoppedCause.RotationIntervalZero.getJsonValue(), this.mRenderCountSinceRotationEnabled, visibleTime);
                return;
            }
            stopRotation();
            this.mRotationStartTime = System.currentTimeMillis();
            this.mRotationDelayRunnable = new Runnable() {
                public void run() {
                    BaseBannerController.this.rotate();
                }
            };
            // Adaptive rotation subtracts the last load time. For example, a 30 s interval with a
            // 1200 ms load gives 28800 ms.
            long rotationDelay = ((long) this.mRotationInterval) * 1000;
            if (isAdaptiveRotateEnabled()) {
                rotationDelay -= this.mRequestDuration;
            }
            // If the load took at least the whole interval, rotate runs at once, synchronously,
            // instead of being posted.
            if (rotationDelay <= 0) {
                this.mRotationDelayRunnable.run();
            } else {
                scheduleRotation(rotationDelay);
            }
        }
    }

    /**
     * Runs when the rotation timer fires. Rotation stops for good once the render count reaches
     * the line item's nonzero cap. Otherwise, if visible, the slot is marked waiting and an
     * attempt reported; then a ready ad is presented or a load started.
     */
    protected void rotate() {
        if (!this.mDestroyed) {
            // A cap of 0 means unlimited; with a cap of 3, rotation stops once 3 renders are
            // counted.
            if (this.mAdResult != null && this.mAdResult.ad.getRotationCap() != 0 && this.mRenderCount >= this.mAdResult.ad.getRotationCap()) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + this.mRenderCount);
                }
                long visibleTime = 0;
                if (this.mLastVisibleTime != 0) {
                    visibleTime = System.currentTimeMillis() - this.mLastVisibleTime;
                }
                getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId, this.mAdResult, RotationStoppedCause.RotationCap.getJsonValue(), this.mRenderCountSinceRotationEnabled, visibleTime);
                stopRotation();
            } else {
                long loadDuration;
                // While hidden, no attempt is recorded, but a load can still start below.
                if (this.mDisplayState != Banner.DisplayState.HIDDEN) {
                    this.mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
                    loadDuration = 0;
                    // Load duration is measured only when a load has started since the last
                    // display.
                    if (this.mLoadState != Banner.LoadState.IDLE) {
                        loadDuration = System.currentTimeMillis() - this.mLoadStartTime;
                    }
                    // An attempt that is already waiting on an in-flight load is not counted
                    // again.
                    if (this.mLoadState != Banner.LoadState.LOADING_AD) {
                        this.mAttemptCount++;
                        this.mAttemptStartTime = System.currentTimeMillis();
                        String networkType = "";
                        String networkLineItemId = "";
                        String networkLineItemName = "";
                        String creativeId = "";
                        String requestId = "";
                        if (this.mCreativeAdapter != null) {
                            networkType = this.mCreativeAdapter.getNetworkType();
                            networkLineItemId = this.mCreativeAdapter.getNetworkLineItemId();
                            networkLineItemName = this.mCreativeAdapter.getNetworkLineItemName();
                            creativeId = this.mCreativeAdapter.getCreativeId();
                            requestId = this.mCreativeAdapter.getNetworkRequestID();
                        }
                        // Falls back to the adapter's network request id when there is no
                        // displayed line item.
                        String impressionId = this.mAdResult != null && this.mAdResult.ad != null ? this.mAdResult.ad.getImpressionId() : requestId;
                        getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), networkLineItemId, networkLineItemName, creativeId, this.mLoadState.getJsonValue(), loadDuration, this.mAttemptCount - 1, impressionId, networkType);
                    }
                }
                if (this.mLoadState == Banner.LoadState.AD_READY) {
                    presentAd();
                } else if (isBannerSideLoadEnabled()) {
                    if (this.mLoadState == Banner.LoadState.IDLE) {
                        loadAd();
                    }
                } else if (this.mLoadState != Banner.LoadState.LOADING_AD) {
                    loadAd();
                }
            }
        }
    }

    /**
     * Returns whether a pending rotation was removed; onAdContainerHidden uses this to decide
     * whether to report a stopped rotation.
     */
    protected boolean stopRotation() {
        if (this.mRotationDelayRunnable != null) {
            getHandler().removeCallbacks(this.mRotationDelayRunnable);
            this.mRotationDelayRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * Ignored unless a load is in flight, so late or duplicate callbacks cannot mark an ad ready
     * twice. Records the request duration for adaptive rotation, then tries to present; presentAd
     * only displays if the slot is waiting.
     */
    void handleAdLoad(boolean fromCache) {
        if (this.mLoadState == Banner.LoadState.LOADING_AD) {
            this.mLoadState = Banner.LoadState.AD_READY;
            long loadCompleteTime = System.currentTimeMillis();
            this.mRequestDuration = loadCompleteTime - this.mLoadStartTime;
            getReportService().reportLoadedAd(this.mQueuedAdResult.ad, this.mIsPrecache, fromCache, this.mRequestDuration, loadCompleteTime - this.mCreativeLoadStartTime, this.mCreativesAttempted, this.mDisplayState.getEventState(), AdEvent.RestartState.Never);
            getReportService().reportLoadedAdDetails(this.mQueuedAdResult.ad, this.mRequestId, this.mQueuedCreativeAdapter.getNetworkRequestID(), this.mQueuedCreativeAdapter.getNetworkType(), this.mQueuedCreativeAdapter.getAdGroupId(), this.mQueuedCreativeAdapter.getPublisherRevenue(), this.mQueuedCreativeAdapter.getBannerAdSize());
            notifyDelegateLoadedAd();
            presentAd();
        }
    }

    /**
     * Memory failures are reported and fail the display attempt up front. A load in flight becomes
     * FAILED_TO_LOAD_AD. A waiting slot fails its attempt with the load cause mapped to a display
     * cause: Unfulfilled and AdAbandoned pass through, anything else becomes LoadFailed. With
     * side-load on, a failed load is retried after the backoff delay.
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String description) {
        if (cause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(getAdSlotName(), this.mQueuedAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mLoadStartTime, cause, description, this.mCreativesAttempted, this.mDisplayState.getEventState(), AdEvent.RestartState.Never, this.mLastProviderError);
            handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, description, false);
        }
        if (this.mLoadState == Banner.LoadState.LOADING_AD) {
            this.mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            getReportService().reportFailedLoadAd(getAdSlotName(), this.mQueuedAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mLoadStartTime, cause, description, this.mCreativesAttempted, this.mDisplayState.getEventState(), AdEvent.RestartState.Never, this.mLastProviderError);
        }
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            AdEvent.FailedAdCause failedAdCause = AdEvent.FailedAdCause.LoadFailed;
            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(failedAdCause, description, false);
        }
        if (MeldelixAdsManager.isBannerSideLoadEnabled() && this.mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
            loadAdWithDelay();
        }
    }

    /**
     * Acts only while the slot is waiting to rotate, and moves it to ROTATION_FAILED, so a second
     * failure for the same attempt does nothing. The memory cause notifies the delegate in any
     * state; Unfulfilled notifies after its report.
     */
    void handleAdFailure(AdEvent.FailedAdCause cause, String description, boolean skipRestartRotation) {
        if (cause == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegateFailedAd();
        }
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            String networkType;
            Double publisherRevenue;
            String requestId;
            String lineItemId;
            String lineItemName;
            String creativeId;
            this.mDisplayState = Banner.DisplayState.ROTATION_FAILED;
            // Network details come from the adapter on screen; when there is none, empty strings
            // and a null revenue are reported.
            if (this.mCreativeAdapter != null) {
                requestId = this.mCreativeAdapter.getNetworkRequestID();
                networkType = this.mCreativeAdapter.getNetworkType();
                publisherRevenue = this.mCreativeAdapter.getPublisherRevenue();
                lineItemId = this.mCreativeAdapter.getNetworkLineItemId();
                lineItemName = this.mCreativeAdapter.getNetworkLineItemName();
                creativeId = this.mCreativeAdapter.getCreativeId();
            } else {
                publisherRevenue = null;
                requestId = "";
                networkType = "";
                lineItemId = "";
                lineItemName = "";
                creativeId = "";
            }
            String impressionId = "";
            if (this.mAdResult != null && this.mAdResult.ad != null) {
                impressionId = this.mAdResult.ad.getImpressionId();
            }
            getReportService().reportFailedAd(getAdSlotName(), this.mQueuedAdResult, getAdSlotType(), "", System.currentTimeMillis() - this.mAttemptStartTime, this.mAttemptCount - 1, cause, description, 0L);
            getReportService().reportFailedAdDetails(impressionId, lineItemId, lineItemName, creativeId, publisherRevenue, requestId, networkType, 0L);
            // onAdContainerHidden passes true because it is stopping rotation anyway; other
            // callers restart the timer so the slot tries again after the interval.
            if (!skipRestartRotation) {
                startRotation();
            }
            String impressionIdToReport = getImpressionId(this.mQueuedAdResult, this.mRequestId);
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionIdToReport, getUnfulfilledMask(this.mQueuedAdResult), this.mLastProviderError);
                notifyDelegateFailedAd();
            }
        }
    }

    /**
     * An ad that loaded but was never shown is reported as discarded before state is wiped.
     * Setting the flag makes later rotation, visibility and load callbacks return early.
     */
    public void destroy() {
        if (this.mLoadState == Banner.LoadState.AD_READY && this.mQueuedAdResult != null) {
            getReportService().reportDiscardedAd(this.mQueuedAdResult.ad, System.currentTimeMillis() - this.mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
        }
        this.mDestroyed = true;
        this.mLoadState = Banner.LoadState.IDLE;
        this.mDisplayState = Banner.DisplayState.HIDDEN;
        cancelCreativeLoadTimeout();
        stopRotation();
        if (isBannerSideLoadEnabled()) {
            this.mLoadCountWhileRotating = 0;
            cancelLoadAdWithDelay();
        }
        // Both adapters get onBeforeDestroy before destroyAd, as on the other destroy paths.
        if (this.mQueuedCreativeAdapter != null) {
            onBeforeDestroy(this.mQueuedCreativeAdapter);
            this.mQueuedCreativeAdapter.destroyAd();
            this.mQueuedCreativeAdapter = null;
        }
        clearLastLoadedNetworkName();
        destroyCreativeAdapter();
        this.mAdResult = null;
        this.mFBDelegate = null;
        this.mQueuedAdResult = null;
        this.mRequestId = null;
        this.mLoadCompleteTime = 0;
    }

    protected void destroyCreativeAdapter() {
        if (this.mCreativeAdapter != null) {
            onBeforeDestroy(this.mCreativeAdapter);
            this.mCreativeAdapter.destroyAd();
            this.mCreativeAdapter = null;
        }
    }

    /**
     * Returns the type of the queued ad, not the one on screen; null when there is no queued line
     * item or type.
     */
    public String getAdCreativeType() {
        if (this.mQueuedAdResult == null || this.mQueuedAdResult.ad == null || this.mQueuedAdResult.ad.getAdCreativeType() == null) {
            return null;
        }
        return this.mQueuedAdResult.ad.getAdCreativeType().getKey();
    }

    public LoadedAdDetails getLoadedAdDetails() {
        return this.mLoadedAdDetails;
    }

    /**
     * These flag checks are protected and can be overridden; by default they read the static ads
     * manager.
     */
    protected boolean isAdaptiveRotateEnabled() {
        return MeldelixAdsManager.isAdaptiveRotateEnabled();
    }

    protected boolean isBannerHiddenLoadEnabled() {
        return MeldelixAdsManager.isBannerHiddenLoadEnabled();
    }

    protected boolean isBannerSideLoadEnabled() {
        return MeldelixAdsManager.isBannerSideLoadEnabled();
    }

    public void setFacebookDelegate(FacebookDelegate fbDelegate) {
        this.mFBDelegate = fbDelegate;
    }

    /**
     * Forwards an explicit click to the on-screen adapter; does nothing without one.
     */
    public void doExplicitClick() {
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.doExplicitClick();
        }
    }

    /**
     * Handles load callbacks from either adapter. A reused third-party adapter that loads while
     * visible counts as its impression, and rotation is rescheduled if the new line item's
     * interval differs; while hidden, the load counts as a hidden impression. A callback from the
     * queued adapter completes the load; others are ignored.
     */
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        boolean queuedAdapter;
        if (!this.mDestroyed) {
            if (creativeAdapter != null) {
                setLastLoadedNetworkName(creativeAdapter.getEosNetworkName());
            }
            if (this.mQueuedCreativeAdapter == creativeAdapter) {
                queuedAdapter = true;
            } else {
                queuedAdapter = false;
            }
            // Sends a tracing event when a load callback arrives with no queued result, recording
            // the network, the display state and whether the callback came from the queued
            // adapter.
            if (this.mQueuedAdResult == null && creativeAdapter != null) {
                MeldelixAdsManager.makeTrackCall("ZADE_tracing", "bannerControllerFailure", "mQueuedAdResult=null", creativeAdapter.getNetworkType(), null, this.mDisplayState.getEventState().toString(), Boolean.toString(queuedAdapter), getAdSlotName());
            }
            if (this.mCreativeAdapter == creativeAdapter && this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && this.mDisplayState != Banner.DisplayState.HIDDEN) {
                String networkName = "networkType_missing";
                try {
                    networkName = this.mCreativeAdapter.getNetworkType();
                } catch (Exception e) {
                }
                long precacheDuration = 0;
                if (this.mIsPrecache) {
                    precacheDuration = System.currentTimeMillis() - this.mLoadCompleteTime;
                }
                getReportService().reportImpression(this.mAdResult.ad, networkName, precacheDuration);
                notifyDelegateDisplayedAd();
                int rotationInterval = getRotationInterval();
                // There is nothing to reschedule if rotation is off or the interval is unchanged.
                if (!this.mIsRotating || rotationInterval == this.mRotationInterval) {
                    return;
                }
                this.mRotationInterval = rotationInterval;
                // Keeps the original rotation start. For example, a new 20 s interval 12000 ms
                // after rotation began schedules the remaining 8000 ms; with 25000 ms elapsed, the
                // rotation is posted immediately.
                long rotationTimeDiff = System.currentTimeMillis() - this.mRotationStartTime;
                getHandler().removeCallbacks(this.mRotationDelayRunnable);
                if (rotationTimeDiff >= ((long) rotationInterval) * 1000) {
                    getHandler().post(this.mRotationDelayRunnable);
                } else {
                    scheduleRotation((((long) this.mRotationInterval) * 1000) - rotationTimeDiff);
                }
            } else {
                if (this.mCreativeAdapter == creativeAdapter && this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && this.mDisplayState == Banner.DisplayState.HIDDEN) {
                    getReportService().reportHiddenImpression(this.mAdResult.ad, System.currentTimeMillis() - this.mCreativeNewAndReusableLoadStartTime, this.mLoadState.getJsonValue());
                }
                if (this.mQueuedCreativeAdapter == creativeAdapter) {
                    // The timeout is cancelled first so it cannot start a fallback after this
                    // success.
                    cancelCreativeLoadTimeout();
                    this.mLoadCompleteTime = System.currentTimeMillis();
                    handleAdLoad(false);
                }
            }
        }
    }

    /**
     * A failing on-screen third-party adapter is reported as unfulfilled with a provider-failed
     * cause code. A failing queued adapter is recorded and the next line item tried. Callbacks
     * from other adapters are ignored.
     */
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String providerError) {
        if (this.mCreativeAdapter == creativeAdapter && this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && this.mDisplayState != Banner.DisplayState.HIDDEN) {
            AdEvent.UnfulfilledBitmask unfulfillBitmask = new AdEvent.UnfulfilledBitmask();
            unfulfillBitmask.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);
            getReportService().reportUnfulfilled(getAdSlotName(), getImpressionId(this.mAdResult, this.mRequestId), unfulfillBitmask.getBitmask(), providerError);
            notifyDelegateFailedAd();
        } else if (this.mQueuedCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();
            // Non-third-party failures set the overall cause to LoadLineItemFailed; third-party
            // failures instead mark the provider as failed and keep its error for the later
            // failure and unfulfilled reports.
            if (this.mQueuedAdResult == null || this.mQueuedAdResult.ad == null || this.mQueuedAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(getAdSlotName(), this.mRequestId, null, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.LoadContentFailed, providerError);
            } else {
                this.mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(this.mQueuedAdResult.ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, providerError);
                this.mLastProviderError = providerError;
            }
            loadNextCreative();
        }
    }

    public void onClickedAd(CreativeAdapter creativeAdapter) {
        notifyDelegateClickedAd();
    }

    /**
     * Rotation pauses while the ad is resized and restarts from a fresh interval when it
     * collapses.
     */
    public void onAdResized() {
        stopRotation();
    }

    public void onAdCollapsed() {
        startRotation();
    }

    /**
     * From here through onCreativeAdapterRequestClose the callbacks are empty, except that closing
     * is always allowed.
     */
    public void onViewShown() {
    }

    public void onViewHidden() {
    }

    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
    }

    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
    }

    public boolean isCloseAllowed() {
        return true;
    }

    public void setCloseAllowed() {
    }

    public void restartCloseDelay() {
    }

    public void pauseCloseDelayTimer() {
    }

    public void resumeCloseDelayTimer() {
    }

    public void handleSerialW2EProceed() {
    }

    public void onIncentivizedAdCredit() {
    }

    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
    }

    public void onCreativeAdapterRequestClose(CreativeAdapter caller) {
    }

    /**
     * The client tracker is sent the revenue first, because reportImpressionIlrd ends by clearing
     * the adapter's revenue data.
     */
    public void onReceivedIlrd() {
        sendIlrdToClient();
        reportImpressionIlrd();
    }

    /**
     * Skipped when no ad or adapter is displayed.
     */
    private void sendIlrdToClient() {
        if (this.mAdResult != null && this.mCreativeAdapter != null) {
            String vic = null;
            if (this.mCreativeAdapter.getAdContent() != null) {
                vic = this.mCreativeAdapter.getAdContent().getVic();
            }
            MeldelixAdsImpressionTracker.getInstance().send(this.mCreativeAdapter.getRevenue(), this.mCreativeAdapter.getPrecision(), new AdImpressionDetails(this.mAdResult.ad, this.mCreativeAdapter.getNetworkName(), this.mCreativeAdapter.getAdGroupId(), vic));
        }
    }

    /**
     * Resumes rotation at the previously scheduled absolute time. If that time has passed, or none
     * was ever set and the field is still 0, the delay is negative and the handler runs rotate at
     * once; for example, due at 30000 and visible again at 50000 gives -20000.
     */
    public void onAdContainerVisible(AdContainer adContainer) {
        if (!this.mDestroyed) {
            this.mLastVisibleTime = System.currentTimeMillis();
            stopRotation();
            if (this.mCreativeAdapter != null) {
                this.mCreativeAdapter.onAdVisible();
            }
            this.mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
            // Any pending rotation was removed just above, so only this one is queued.
            this.mRotationDelayRunnable = this::rotate;
            scheduleRotation(this.mNextScheduledRotationTimeInMs - System.currentTimeMillis());
            long timeHiddenInMillis = 0;
            if (this.mLastHiddenTime != 0) {
                timeHiddenInMillis = this.mLastVisibleTime - this.mLastHiddenTime;
            }
            // Counts how often the container became visible; the count is sent with the time it
            // spent hidden.
            int visibleCount = this.mVisibleCount + 1;
            this.mVisibleCount = visibleCount;
            getReportService().reportEnableRotation(getAdSlotName(), visibleCount, timeHiddenInMillis);
        }
    }

    /**
     * Stops rotation, fails any attempt in progress as abandoned without restarting rotation, and
     * reports the disable. Unless hidden loading is enabled, the queued adapter is destroyed and
     * the request id cleared, so a select-ads reply still in flight no longer matches and is
     * dropped.
     */
    public void onAdContainerHidden(AdContainer adContainer) {
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.onAdHidden();
        }
        this.mLastHiddenTime = System.currentTimeMillis();
        // This must run before the display state becomes HIDDEN, since handleAdFailure acts only
        // in READY_TO_ROTATE.
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            handleAdFailure(AdEvent.FailedAdCause.AdAbandoned, "adContainer hidden while loading the next ad", true);
        }
        boolean rotationStopped = stopRotation();
        long timeDisplayedInMillis = 0;
        if (this.mLastVisibleTime != 0) {
            timeDisplayedInMillis = this.mLastHiddenTime - this.mLastVisibleTime;
        }
        if (rotationStopped) {
            getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId, this.mAdResult, RotationStoppedCause.Disabled.getJsonValue(), this.mRenderCountSinceRotationEnabled, timeDisplayedInMillis);
        }
        // Reported only on the first hide; repeated hides find the state already HIDDEN.
        if (this.mDisplayState != Banner.DisplayState.HIDDEN) {
            getReportService().reportDisableRotation(getAdSlotName(), this.mRequestId, this.mAdResult, this.mRenderCountSinceRotationEnabled, timeDisplayedInMillis);
        }
        this.mRenderCountSinceRotationEnabled = 0;
        this.mDisplayState = Banner.DisplayState.HIDDEN;
        if (!isBannerHiddenLoadEnabled()) {
            if (this.mQueuedCreativeAdapter != null) {
                onBeforeDestroy(this.mQueuedCreativeAdapter);
                this.mQueuedCreativeAdapter.destroyAd();
                this.mQueuedCreativeAdapter = null;
            }
            this.mQueuedAdResult = null;
            this.mLoadState = Banner.LoadState.IDLE;
            this.mRequestId = null;
        }
        if (isBannerSideLoadEnabled()) {
            this.mLoadCountWhileRotating = 0;
            cancelLoadAdWithDelay();
        }
    }

    /**
     * Arms a timeout, in seconds, for the queued adapter: the line item's value, or the configured
     * one when that is negative. A result of zero, or the ad being the result's lastAd, skips the
     * timeout. The runnable captures the adapter so a timeout for a replaced adapter is ignored.
     */
    void startCreativeLoadTimeout() {
        int creativeLoadTimeout = this.mQueuedAdResult.ad.getProviderTimeout();
        if (creativeLoadTimeout < 0) {
            creativeLoadTimeout = getConfiguration().getProviderTimeout();
        }
        if (creativeLoadTimeout > 0 && this.mQueuedAdResult.ad != this.mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }
            CreativeAdapter creativeAdapter = this.mQueuedCreativeAdapter;
            this.mCreativeLoadTimeoutRunnable = new Runnable() {
                public void run() {
                    BaseBannerController.this.onCreativeLoadTimeout(creativeAdapter);
                }
            };
            getHandler().postDelayed(this.mCreativeLoadTimeoutRunnable, ((long) creativeLoadTimeout) * 1000);
        } else if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
        }
    }

    /**
     * Records the absolute due time, which onAdContainerVisible uses to resume, and posts
     * mRotationDelayRunnable; callers set that runnable first.
     */
    private void scheduleRotation(long delayInMs) {
        this.mNextScheduledRotationTimeInMs = System.currentTimeMillis() + delayInMs;
        getHandler().postDelayed(this.mRotationDelayRunnable, delayInMs);
    }

    /**
     * A stale timeout whose adapter is no longer queued does nothing; otherwise the line item is
     * reported as timed out and the next one tried.
     */
    private void onCreativeLoadTimeout(CreativeAdapter creativeAdapter) {
        if (creativeAdapter == this.mQueuedCreativeAdapter) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Creative load timed out.");
            }
            long latency = System.currentTimeMillis() - this.mLoadStartTime;
            getReportService().reportFailedLoadLineItem(this.mQueuedAdResult.ad, latency, AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
            loadNextCreative();
        }
    }

    void cancelCreativeLoadTimeout() {
        if (this.mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(this.mCreativeLoadTimeoutRunnable);
            this.mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * Handles the select-ads reply; replies whose id doesn't match the current request are
     * dropped. Only the first slot result is used, since loadAd asks for a single slot.
     * Per-request counters and provider errors are reset before line items are tried.
     */
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adResults) {
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_selectAdsDidComplete", getAdSlotName(), null, null, null, Integer.toString(adResults.size()), Long.toString(System.currentTimeMillis() - this.mRequestStartTime));
        if (this.mRequestId != null && this.mRequestId.equals(requestId)) {
            this.mQueuedAdResult = null;
            this.mCreativesAttempted = 0;
            this.mProviderFailed = false;
            this.mLastProviderError = null;
            this.mClientTargetingFailed = false;
            if (adResults.size() > 0) {
                this.mQueuedAdResult = adResults.get(0);
            }
            if (this.mQueuedAdResult == null) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
            } else if (TextUtils.isEmpty(this.mQueuedAdResult.serverUnfulfilledBitmask)) {
                // Remains the cause only if loadNextCreative attempts no line item.
                this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                loadNextCreative();
            } else {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, this.mQueuedAdResult.errorMessage);
            }
        }
    }

    /**
     * Walks the result's line items in order, skipping any already attempted, so each call resumes
     * the fallback chain where the last one stopped. The first item that passes both line-item and
     * adapter validation becomes the queued ad and adapter, and its load starts. If none does, the
     * load fails with the cause of the last rejection.
     */
    private void loadNextCreative() {
        if (this.mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
        } else if (this.mQueuedAdResult.ads == null || this.mQueuedAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, this.mQueuedAdResult.errorMessage);
        } else {
            boolean foundAdModel = false;
            // For example, with items A, B and C, where A fails validation and B gets no adapter,
            // C is chosen and mCreativesAttempted rises by 3 in this loop.
            for (LineItem ad : this.mQueuedAdResult.ads) {
                // Marked attempted before validation, so a rejected item is not retried for this
                // result.
                if (!ad.hasAttemptedLoad()) {
                    ad.onAttemptedLoad();
                    long latency = System.currentTimeMillis() - this.mLoadStartTime;
                    getReportService().reportLoadLineItem(ad, latency, this.mCreativesAttempted);
                    this.mCreativesAttempted++;
                    AdValidation result = validateAdModel(ad);
                    if (result.isValid()) {
                        CreativeAdapter creativeAdapter = createCreativeAdapter(ad);
                        if (creativeAdapter == null) {
                            this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                            getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                        } else {
                            AdValidation creativeAdapterResult = creativeAdapter.validateAd();
                            if (creativeAdapterResult.isValid()) {
                                // The new adapter replaces any previous queued one, which is
                                // destroyed first.
                                if (this.mQueuedCreativeAdapter != null) {
                                    onBeforeDestroy(this.mQueuedCreativeAdapter);
                                    this.mQueuedCreativeAdapter.destroyAd();
                                    this.mQueuedCreativeAdapter = null;
                                }
                                this.mQueuedCreativeAdapter = creativeAdapter;
                                // Points the result at the chosen item, which the load, timeout
                                // and display steps then read.
                                this.mQueuedAdResult.ad = ad;
                                onCreatedCreativeAdapter(this.mQueuedCreativeAdapter);
                                foundAdModel = true;
                                break;
                            }
                            if (creativeAdapter != null) {
                                creativeAdapter.destroyAd();
                            }
                            this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                            getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidContent, creativeAdapterResult.errorMessage);
                        }
                    } else {
                        this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                        getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidLineItem, result.errorMessage);
                    }
                }
            }
            // Tracing event recording whether a line item was found and how many creatives have
            // been attempted.
            MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_loadNextCreative", getAdSlotName(), foundAdModel ? "foundAd" : "failed", null, null, null, Integer.toString(this.mCreativesAttempted));
            if (foundAdModel) {
                loadAdCreative();
            } else {
                handleAdLoadFailure(this.mFailedLoadAdCause, "No more creatives to fallback to");
            }
        }
    }

    /**
     * Posts a load after exponent to the power of loads-since-rotation seconds. For example,
     * exponent 2 after 3 loads waits 8000 ms, and after 0 loads waits 1000 ms. When it fires, the
     * runnable skips the load if one is already in flight.
     */
    private void loadAdWithDelay() {
        this.mLoadAdDelayRunnable = new Runnable() {
            public void run() {
                if (BaseBannerController.this.mLoadState != Banner.LoadState.LOADING_AD) {
                    BaseBannerController.this.loadAd();
                }
            }
        };
        long loadDelayInMs = (long) (Math.pow((double) getLoadRetryBackOffExponent(), (double) this.mLoadCountWhileRotating) * 1000.0d);
        AdLog.i(LOG_TAG, "Load Delay: " + loadDelayInMs);
        getHandler().postDelayed(this.mLoadAdDelayRunnable, loadDelayInMs);
    }

    private void cancelLoadAdWithDelay() {
        if (this.mLoadAdDelayRunnable != null) {
            getHandler().removeCallbacks(this.mLoadAdDelayRunnable);
            this.mLoadAdDelayRunnable = null;
        }
    }

    /**
     * Backoff exponent: the displayed result's value if positive, else the configured value if
     * positive, else 2.0.
     */
    private float getLoadRetryBackOffExponent() {
        if (!(this.mAdResult == null || this.mAdResult.loadRetryBackoffExponent <= 0.0f)) {
            return this.mAdResult.loadRetryBackoffExponent;
        }
        float backoffExponent = getConfiguration().getLoadRetryBackoffExponent();
        if (backoffExponent > 0.0f) {
            return backoffExponent;
        }
        return this.mDefaultLoadRetryBackOffExponent;
    }

    /**
     * Width and height go into the adapter factory map and, when a mediator is set, into the
     * packed size sent by loadAd.
     */
    public void setMaxAdSize(int width, int height) {
        this.mMaxAdWidth = width;
        this.mMaxAdHeight = height;
    }

    public int getMaxAdWidth() {
        return this.mMaxAdWidth;
    }

    public int getMaxAdHeight() {
        return this.mMaxAdHeight;
    }

    public void disableWebViewInteraction() {
    }

    /**
     * Volume comes from the subclass's expanded-banner value.
     */
    public float getVolumeForAd() {
        return getVolumeForExpandedBannerAd();
    }

    /**
     * Hooks a subclass supplies: volume, creative type per line item, default rotation seconds,
     * image placement, opacity, the ad-unit format for revenue reports, and delegate
     * notifications.
     */
    protected abstract float getVolumeForExpandedBannerAd();

    protected abstract LineItem.AdCreativeType getAdCreativeType(LineItem lineItem);

    protected abstract int getDefaultRotationInterval();

    protected abstract ImageCreativeAdapter.PlacementType getPlacementType();

    protected abstract float getOpacityForAd(LineItem lineItem);

    protected abstract String determineAdUnitFormat();

    protected abstract void notifyDelegateFailedAd();

    protected abstract void notifyDelegateDisplayedAd();

    protected abstract void notifyDelegateLoadedAd();

    protected abstract void notifyDelegateClickedAd();

    protected abstract void notifyDelegateFailedMemoryThreshold(String message);
}
