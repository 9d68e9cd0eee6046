/*
 * Manages full-screen ads for one ad slot. A static registry keeps one controller per slot name
 * and counts how many surfacing points hold it. precache() sends a select-ads request;
 * onSelectAdsComplete() takes the first slot result, and loadNextCreative() walks its line items
 * to build a creative adapter for the first valid one. Load, retry, creative-load, display and
 * expiry timers posted on the shared handler then move to the next item, retry with backoff, or
 * fail the load. show() either reports a skip from the frequency roll or may swap in a
 * client-targeted creative before the base class displays it, and delegates are notified through
 * copies of the delegate set.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The {@link InterstitialController} class is an internal implementation for
 * {@link InterstitialAd} which contains the common logic for handling full screen ads.
 * It handles all the remote requests and communications needed to load and display ads;
 * it delivers callbacks to the registered delegates.
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {

    private static final String LOG_TAG = InterstitialController.class.getSimpleName();
    /**
     * Message passed with the Timeout failure cause when the overall load timer fires.
     */
    private static final String LOAD_TIMEOUT_MESSAGE = "timeout";
    /**
     * Revenue returned by getRevenue() when there is no adapter or the adapter reports no revenue.
     */
    static final double LOWEST_REVENUE = 0.0;
    /**
     * The largest int value, returned by getPriority() when no line item can be found.
     */
    static final int LOWEST_PRIORITY = Integer.MAX_VALUE;

    /**
     * Registry keyed by ad slot name, so createInstance returns the existing controller for a slot
     * instead of building a new one. Entries are removed by reset with registration removal and by
     * resetStatesForSharedAd.
     */
    private static Map<String, InterstitialController> mInterstitialControllers = new HashMap<>();
    /**
     * Counts how many createInstance calls handed out each controller. hasOtherSurfacingPoints
     * reads a count above one as the ad being shared.
     */
    private static Map<InterstitialController, Integer> mActiveNumOfSurfacingPoints = new HashMap<>();

    /**
     * Set only by setLoadedAdDetails when the loaded-detail conditions hold, otherwise null.
     */
    private LoadedAdDetails mLoadedAdDetails;

    // Get a list of delegates to call once ad is loaded.
    private Set<InterstitialAdDelegate> mAdDelegates = new HashSet<>();
    /**
     * Observers told through destroyFullScreenAd when destroy() runs while other surfacing points
     * still hold this controller.
     */
    private Set<FullScreenAdObserver> mFullScreenAdObservers = new HashSet<>();
    /**
     * Last delegate passed to addDelegate; getVolumeForAd asks it before any other delegate in the
     * set.
     */
    private InterstitialAdDelegate mAdDelegateWithoutDap;

    /**
     * Pending runnable that sets mCloseAllowed. It is null when no close timer has been created or
     * after cancelCloseDelay.
     */
    private Runnable mCloseDelayRunnable = null;
    /**
     * Whether the ad may be closed; every reset sets it back to false.
     */
    private boolean mCloseAllowed = false;
    /**
     * Close delay in seconds for the current line item. It comes from the line item, or from the
     * configuration default when the line item's value is negative.
     */
    private int mCloseDelaySec = 0;
    /**
     * Milliseconds left on the close timer after a pause; resumeCloseDelayTimer uses them and then
     * sets this back to zero.
     */
    private long mRemainingCloseDelay = 0;
    // To keep track of when the close delay timer is started.
    private long mCloseDelayStartTime = 0;
    // To keep track of when request for ads is sent.
    private long mRequestStartTime = 0;

    /**
     * Each timer runnable is kept in a field so the matching cancel method can remove it from the
     * handler.
     */
    private Runnable mDisplayTimeoutRunnable = null;
    private Runnable mCreativeLoadTimeoutRunnable = null;
    private Runnable mExpiryTimeoutRunnable;

    private FacebookDelegate mFBDelegate = null;

    /**
     * Retry rounds done for the current select-ads result. It is the exponent in the backoff wait
     * and goes back to zero when a new result arrives.
     */
    private int mRetryCount = 0;

    /**
     * When true, the next show request is skipped: precache tells delegates the ad has loaded at
     * once, and show reports a skip. The value is rolled again after each skip and each reset.
     */
    private boolean mPretendToShowAd;
    /**
     * Random source for the frequency roll in shouldShowAd.
     */
    private final Random mRandom;

    /**
     * Called when we run out of time to load a creative and must load the next one in the list
     * if possible.
     */
    private final Runnable mLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AdLog.i(LOG_TAG, "Failed to load a creative on time");
            // The adapter still loading is dropped, so a late callback from it fails the identity
            // checks in onLoadedAd and onFailedToLoadAd and is ignored.
            if (mCreativeAdapter != null) {
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }

            // Stops the per-creative and retry timers, so neither can start another creative after
            // the whole load has failed.
            cancelCreativeLoadTimeout();
            cancelRetryLoadWaitDelay();

            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, LOAD_TIMEOUT_MESSAGE);
        }
    };

    /**
     * Wait and retry loading the ad.
     */
    private final Runnable mRetryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by waitAndRetryLoad after the backoff wait has passed.
            retryLoad();
        }
    };

    /**
     * Constructor for the full screen ad class. A full screen ad is an ad that will
     * be displayed in its own space on the screen. Instances are obtained through
     * {@link #createInstance(Context, InterstitialControllerParameters)}.
     *
     * @param context context
     * @param parameters interstitial controller parameters
     */
    protected InterstitialController(Context context, InterstitialControllerParameters parameters) {
        super(context, parameters);
        mRandom = new Random();
        // initialize shouldShowAd variable after random number generator
        mPretendToShowAd = !shouldShowAd();
    }

    /**
     *
     * @param context context
     * @param parameters interstitial controller parameters
     * @return interstitial controller
     */
    public static InterstitialController createInstance(Context context, InterstitialControllerParameters parameters) {
        // Reuses the registered controller for the slot so several surfacing points share one ad;
        // on reuse the given context and parameters are ignored. Each call, whether it creates or
        // reuses, raises the surfacing-point count by one.
        InterstitialController fullScreenAd = getFullScreenAd(parameters.mSlotName);
        if (fullScreenAd == null) {
            fullScreenAd = new InterstitialController(context, parameters);
            mInterstitialControllers.put(parameters.mSlotName, fullScreenAd);
        }
        incrementActiveNumOfSurfacingPoints(fullScreenAd);
        return fullScreenAd;
    }

    protected static InterstitialController getFullScreenAd(String adSlotName) {
        // Returns null when no controller is registered for the slot.
        if (mInterstitialControllers.containsKey(adSlotName)) {
            return mInterstitialControllers.get(adSlotName);
        }

        return null;
    }

    protected static void clearInterstitialControllers() {
        mInterstitialControllers.clear();
    }

    /**
     * Puts a controller straight into the registry, replacing any entry for the slot, and leaves
     * the surfacing-point count unchanged.
     */
    protected static void addInterstitialController(String slotName, InterstitialController controller) {
        mInterstitialControllers.put(slotName, controller);
    }

    protected static void incrementActiveNumOfSurfacingPoints(InterstitialController controller) {
        // A controller not yet counted starts from zero, so its first call stores 1.
        Integer num = 0;
        if (mActiveNumOfSurfacingPoints.containsKey(controller)) {
            num = mActiveNumOfSurfacingPoints.get(controller);
        }

        mActiveNumOfSurfacingPoints.put(controller, num + 1);
    }

    /**
     * True only when more than one createInstance call holds this controller; a controller that
     * was never counted is treated as unshared.
     */
    protected boolean hasOtherSurfacingPoints() {
        if (!mActiveNumOfSurfacingPoints.containsKey(this)) {
            return false;
        }

        return mActiveNumOfSurfacingPoints.get(this) > 1;
    }

    protected boolean shouldShowAd() {
        // Frequency is a percentage. A value of 0 or less never shows, 100 or more always shows,
        // and values in between roll from 1 to 100. With a frequency of 30, a roll of 30 shows and
        // a roll of 31 skips, so about 30 in 100 requests show.
        int frequency = getConfiguration().getDefaultInterstitialAdFrequency();
        if (frequency <= 0){
            return false;
        } else if (frequency >= 100){
            return true;
        }
        int number = mRandom.nextInt(100) + 1;
        return number <= frequency;
    }

    /**
     * Create the creative adapter matching the creative type of the line item.
     *
     * @param line line item to use for creative adapter
     * @return creative adapter
     */
    CreativeAdapter createCreativeAdapter(LineItem line) {
        // Creative types without a case are logged and return null. loadNextCreative and
        // tryLoadingClientTargetedCreative treat null as unsupported content and move on to the
        // next line item.
        switch (line.getAdCreativeType()) {
            case Image:
                return new ImageCreativeAdapter(line, ImageCreativeAdapter.PlacementType.Interstitial, this,
                        getReportService());

            case Rich:
                // Line items with internal feature access get the internal adapter, which also
                // receives mFBDelegate and the configuration. Other rich creatives get the plain
                // adapter with its last two arguments null.
                if (line.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(
                        line,
                        MRAIDWebView.PlacementType.Interstitial,
                        this,
                        mFBDelegate,
                        getReportService(),
                        getConfiguration());
                } else {
                    return new MRAIDCreativeAdapter(line, MRAIDWebView.PlacementType.Interstitial, this,
                        getReportService(),
                            null,
                            null);
                }
            case ThirdParty:
                return thirdPartyCreativeHandler(line, CreativeAdapterType.CreativeInterstitialAdapter);
            case Video:
                return new VideoCreativeAdapter(line, this, getReportService());
            case Cmp:
                return new ConsentManagementCreativeAdapter(line, this, getReportService());
            case MediationDebugger:
                return new MediationDebuggerCreativeAdapter(line, this, getReportService());
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for ["
                        + line.getAdCreativeType() + ", "
                        + line.getProviderId() + "]");
                return null;
        }
    }

    /**
     * Get precache TTL
     *
     * @return int  Precache TTL
     */
    private int getPrecacheTTL() {
        // The result is in seconds. The selected line item's TTL is used when positive; zero or
        // negative falls back to the configuration value.
        if (mAdResult != null && mAdResult.ad != null) {
            if (mAdResult.ad.getPrecacheTTL() > 0) {
                return mAdResult.ad.getPrecacheTTL();
            }
        }
        return getConfiguration().getPrecacheTTL();
    }

    /**
     * Check expired state for a precache.  This is used to enforce cool down on precache.
     *
     * @return boolean  Whether the precache expired
     */
    private boolean isPrecacheExpired() {
        // With eager reload of expired ads on, the timer from startExpiryTimeout handles expiry,
        // so this check never reports an ad as expired.
        if (MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            return false;
        }
        // Only a ready ad can expire; a loading or idle controller reports false.
        if (mAdResult == null || mAdResult.ad == null ||
                mLoadState != Interstitial.LoadState.AD_READY) {
            return false;
        }

        // Time since the ad finished loading. The checks below treat a clock that went backwards
        // as expiry.
        long precacheInMs = System.currentTimeMillis() - mLoadCompleteTime;

        // Protect against changes of the device clock
        if (precacheInMs < 0) {
            // current time is earlier than load completion time
            return true;
        } else if (System.currentTimeMillis() - mLoadStartTime < 0) {
            // current time is earlier than load start time
            return true;
        }

        // Integer division truncates to whole seconds. With a TTL of 3600, an ad loaded 3600999 ms
        // ago is still fresh, while one loaded 3601000 ms ago has expired.
        return precacheInMs / 1000 > getPrecacheTTL();
    }

    /**
     * Discard the previous precache.
     */
    private void discardPrecache() {
        // Clears the stored network name so the next request does not send it as targeting.
        clearLastLoadedNetworkName();

        if (mAdResult != null) {
            // Reports how long the discarded ad had been cached.
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime,
                AdEvent.DiscardCause.PrecacheExpired);
        }

        mLoadState = Interstitial.LoadState.IDLE;
        // Passes false for registration removal, so the controller keeps its slot entry, delegates
        // and observers and can precache again.
        reset(true, false);
    }

    /**
     * @return The request id
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Precache an interstitial ad.
     */
    @Override
    public void precache() {
        // check if previous load failed or precache expired, if so, retry
        if (getLoadState() == Interstitial.LoadState.FAILED) {
            // A failed load is reset so the request below can start over. reset(true) also removes
            // the slot registration and clears the delegates and observers. An expired ad is
            // discarded, and any other state besides IDLE means there is nothing to do.
            reset(true);
        } else if (isPrecacheExpired()) {
            discardPrecache();
        } else if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }

        // For a request that will be skipped, delegates hear of a load right away, yet the real
        // load below still runs.
        if (mPretendToShowAd) {
            notifyDelegatesLoadedAd();
        }

        // Memory stats taken before the request are reported even when the threshold check below
        // then blocks it. The values are read from a map by fixed keys and cast to Long, String
        // and Boolean.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
            HashMap<String, Object> response =
                MemoryUtils.getWithinMemoryThresholdInfo(
                    getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                getAdSlotName(),
                null,
                AdEvent.MemoryState.BeforePrecache,
                (Long) response.get("USED_PSS"),
                (Long) response.get("AVAILABLE_PSS"),
                MeldelixAdsManager.getMemoryThreshold(),
                (Long) response.get("THRESHOLD_PSS"),
                (Long) response.get("TOTAL_DEVICE_MEM"),
                (String) response.get("MESSAGE"));

            // Check if ad can be loaded and displayed within available memories
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean) response.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                // Do not request ad and cancel the task
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String) response.get("MESSAGE"));
                return;
            }
        }

        // loadAd sends a request only from the IDLE state.
        loadAd();
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> response =
                MemoryUtils.getWithinMemoryThresholdInfo(
                    getActivityContext(), "After precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                getAdSlotName(),
                null,
                AdEvent.MemoryState.AfterPrecache,
                (Long) response.get("USED_PSS"),
                (Long) response.get("AVAILABLE_PSS"),
                MeldelixAdsManager.getMemoryThreshold(),
                (Long) response.get("THRESHOLD_PSS"),
                (Long) response.get("TOTAL_DEVICE_MEM"),
                (String) response.get("MESSAGE"));
        }
    }

    /**
     * See {@link #show(Activity, boolean, String)}.
     */
    @Override
    public void show(String surfaceName) {
        show(null, false, surfaceName);
    }

    /**
     * See {@link #show(Activity, boolean, String)}.
     */
    public void show(Activity activity, String surfaceName) {
        show(activity, false, surfaceName);
    }

    /**
     * See {@link #show(Activity, boolean, String)}.
     */
    @Override
    public void show(boolean isActivityCallbackDisabled, String surfaceName) {
        show(null, isActivityCallbackDisabled, surfaceName);
    }

    /**
     * Show a full screen ad. The delegates will be notified when the full screen ad
     * is visible and when the ad goes away. When the ad is not shown for this request
     * based on the configured frequency, the delegates are notified that it was skipped.
     *
     * @param activity Activity associated with the full screen ad (optional, can be null)
     * @param isActivityCallbackDisabled Flag to disable activity callbacks
     * @param surfaceName Name of surface from which SDK API is called
     */
    @Override
    protected void show(Activity activity, boolean isActivityCallbackDisabled, String surfaceName) {
        // Ignored unless nothing is being displayed, so a second call while an ad is showing has
        // no effect.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            return;
        }

        // A skip uses up the frequency roll: the skip is reported, delegates get onSkippedAd, and
        // the next show rolls again. Any ad already loaded stays cached.
        if (mPretendToShowAd) {
            getReportService().reportSkippedAd(getAdSlotName(), getAdSlotType());
            notifyDelegatesSkippedAd();
            // Determine for next request
            mPretendToShowAd = !shouldShowAd();
            return;
        } else {
            // An expired precache is thrown away before the base class is asked to show.
            if (isPrecacheExpired()) {
                discardPrecache();
            }

            // Activity callbacks stay enabled while a client targeted creative is being loaded.
            if (tryLoadingClientTargetedCreative()) {
                isActivityCallbackDisabled = false;
            }

            super.show(activity, isActivityCallbackDisabled, surfaceName);
        }
    }

    /**
     * See {@link #isAvailable()}.
     */
    @Override
    public boolean isAvailable() {
        // True only when the ad is ready and within its TTL. An expired ad reports unavailable,
        // but this method does not discard it.
        return getLoadState() == Interstitial.LoadState.AD_READY && !isPrecacheExpired();
    }

    /**
     * See {@link CreativeAdapter#onCallerActivityResume()}.
     */
    @Override
    public void onResumeActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    /**
     * See {@link CreativeAdapter#onCallerActivityPause()}.
     */
    @Override
    public void onPauseActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }

    /**
     * Destroy the ad, notifying the observers of other surfacing points first.
     */
    @Override
    public void destroy() {
        // Observers are notified before destroyInternal runs.
        notifyFullScreenAdObserversAdDestroyed();
        destroyInternal();
    }

    void destroyInternal() {
        super.destroy();

        // When mDestroyDeferred is set, the delegates and mFBDelegate survive this destroy call.
        if (!mDestroyDeferred) {
            mFBDelegate = null;
            mAdDelegates = new HashSet<>();
        }
    }

    @Override
    public void addDelegate(InterstitialAdDelegate delegate) {
        // Remembers the delegate for getVolumeForAd and also adds it to the set;
        // addDelegateInternal only adds it.
        mAdDelegateWithoutDap = delegate;
        addDelegateInternal(delegate);
    }

    void addDelegateInternal(InterstitialAdDelegate delegate) {
        // The set keeps one copy of a delegate added twice, so that delegate is notified only
        // once.
        mAdDelegates.add(delegate);
    }

    /**
     * Provide access to all of the registered delegates.
     *
     * @return Set delegate reference
     */
    public Set<InterstitialAdDelegate> getDelegates() {
        // Returns the live set, not a copy. The set is replaced by a new one on reset and destroy,
        // so a reference kept from here goes stale.
        return mAdDelegates;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }

    public void subscribeFullScreenAd(FullScreenAdObserver observer) {
        // Observers build up until reset or resetStatesForSharedAd replaces the set.
        mFullScreenAdObservers.add(observer);
    }


    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> result) {
        // The tracking call runs for every response, stale ones included. The elapsed time is
        // measured from mRequestStartTime, which loadAd sets.
        MeldelixAdsManager.makeTrackCall(
            "ZADE_tracing",
            "i12_selectAdsDidComplete",
            getAdSlotName(),
            null,
            null,
            null,
            Integer.toString(result.size()),
            Long.toString(System.currentTimeMillis() - mRequestStartTime));

        // A response for any request id other than the current one is ignored, so an old response
        // arriving after a new request cannot overwrite it.
        if (mRequestId != null && mRequestId.equals(requestId)) {
            mAdResult = null;

            // Only the first slot result is used, since the request names a single slot.
            if (result.size() > 0) {
                mAdResult = result.get(0);
            }

            if (mAdResult == null) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");

            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                // A non-empty unfulfilled bitmask from the server fails the load with the result's
                // error message.
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);

            } else {
                // A fresh result starts a new retry series. The overall load timer starts only
                // when both the configuration and this result allow retries.
                mRetryCount = 0;
                if (canRetryLoad()) {
                    startLoadTimeout();
                }

                // Default cause used when the walk ends without any line-item failure setting a
                // more specific one.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                loadNextCreative();
            }
        }
    }

    private void startLoadTimeout() {
        long duration = getLoadTimeoutMS();
        getHandler().postDelayed(mLoadTimeoutRunnable, duration);
        AdLog.i(LOG_TAG, "Started load timeout for " + duration + "ms");
    }

    private long getLoadTimeoutMS() {
        // The result's timeout is used when positive, otherwise the configuration's. For example,
        // 0 from the server with a configuration value of 10 gives 10000 ms.
        long duration = mAdResult.loadTimeoutSeconds;
        if (duration <= 0) {
            // use the config value instead
            duration = getConfiguration().getLoadTimeoutSeconds();
        }
        return (duration * 1000);
    }

    private void cancelLoadTimeout() {
        // Removing a runnable that is not posted does nothing, so this can be called at any time.
        getHandler().removeCallbacks(mLoadTimeoutRunnable);
    }

    private boolean canRetryLoad() {
        // Retries need both the configuration and the current result to allow them; mAdResult must
        // be non-null here.
        return canRetryLoadForConfiguration(getConfiguration()) && mAdResult.shouldRetryLoad;
    }

    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        // A protected hook for the configuration part of the retry check.
        return configuration.shouldRetryInterstitialLoad();
    }

    private void waitAndRetryLoad() {
        // The wait grows with mRetryCount, which retryLoad raises when the runnable fires.
        long duration = getRetryWaitDurationMS(mRetryCount);
        getHandler().postDelayed(mRetryLoadRunnable, duration);
        AdLog.i(LOG_TAG, "Started retry load timeout for " + duration + "ms");
    }

    private long getRetryWaitDurationMS(int retryCount) {
        AdConfiguration config = getConfiguration();
        long duration = config.getLoadRetryDurationSeconds();
        float backoff = config.getLoadRetryBackoffExponent();

        // Result values override the configuration only when positive. The wait is duration ×
        // backoff^retryCount seconds, truncated to whole seconds before scaling to ms. With
        // duration 5 and backoff 1.5, retry count 0 waits 5000 ms, count 1 waits 7000 ms (7.5
        // truncated) and count 2 waits 11000 ms (11.25 truncated).
        long adDuration = mAdResult.loadRetryDurationSeconds;
        float adBackoff = mAdResult.loadRetryBackoffExponent;

        if (adDuration > 0) {
            duration = adDuration;
        }

        if (adBackoff > 0) {
            backoff = adBackoff;
        }

        // whole seconds, converted to ms
        return (long) (duration * Math.pow(backoff, retryCount)) * 1000L;
    }

    private void cancelRetryLoadWaitDelay() {
        getHandler().removeCallbacks(mRetryLoadRunnable);
    }

    private void retryLoad() {
        // The count is raised before the walk, so if this round also fails the next wait uses the
        // higher exponent.
        mRetryCount += 1;

        AdLog.i(LOG_TAG, "Retrying to load line items.  Retry count=" + mRetryCount);

        // we are retrying all the line items now, reset them
        for (LineItem lineItem : mAdResult.ads) {
            // Clearing the attempted flags lets loadNextCreative try every line item again, and
            // makes client-targeted items eligible again for tryLoadingClientTargetedCreative.
            lineItem.resetAttemptedLoad();
        }

        loadNextCreative();
    }

    private void loadNextCreative() {
        // Walks the line items in result order and stops at the first one that passes targeting,
        // model and adapter checks. Each item tried is marked attempted, so a later call picks up
        // after it.
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
            return;
        } else if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                mAdResult.errorMessage);
            return;
        }

        boolean foundAd = false;

        for (LineItem lineItem : mAdResult.ads) {
            // && binds before ||. Client-targeted items are therefore skipped only while nothing
            // is displayed, which leaves them to tryLoadingClientTargetedCreative when show runs,
            // and items already attempted are always skipped.
            if (getDisplayState() == Interstitial.DisplayState.IDLE && lineItem
                .hasClientTargeting() || lineItem.hasAttemptedLoad()) {
                continue;
            }

            // Marked before validation, so an item that fails is not tried again in this round.
            lineItem.onAttemptedLoad();
            if (!isClientTargetingValid(lineItem)) {
                // A failed client-targeting check is recorded without reporting a line-item
                // failure or counting an attempt.
                mClientTargetingFailed = true;
                continue;
            }

            // Reported with the number of creatives tried before this one, and the count then goes
            // up.
            getReportService().reportLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                mCreativesAttempted);
            mCreativesAttempted += 1;
            AdValidation status = validateAdModel(lineItem);

            // Each failure from here on sets the overall cause to LoadLineItemFailed, replacing
            // the Unfulfilled default.
            if (!status.isValid()) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem, status.errorMessage);
                continue;
            }

            CreativeAdapter adapter = createCreativeAdapter(lineItem);
            if (adapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                    "could not create adapter");
                continue;
            }

            // validate ad after creating the adapter so we can include more
            // accurate reason for failure
            status = adapter.validateAd();
            // A rejected adapter is destroyed because it never becomes mCreativeAdapter.
            if (!status.isValid()) {
                if (adapter != null) {
                    adapter.destroyAd();
                }
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(
                    lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.InvalidContent,
                    status.errorMessage);
                continue;
            }

            // A negative close delay on the line item means the configuration default is used.
            // Zero stays zero, and startCloseDelay then allows closing at once.
            mCloseDelaySec = lineItem.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            // Replace the current creative adapter with the new one.
            if (mCreativeAdapter != null) {
                // The previous adapter gets onBeforeDestroy before it is destroyed and replaced.
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = adapter;
            // mAdResult.ad follows the line item whose adapter is current; other methods read it
            // as the selected ad.
            mAdResult.ad = lineItem;

            onCreatedCreativeAdapter(mCreativeAdapter);

            foundAd = true;
            break;
        } // for

        // Tracks whether an item was found, along with the total number of creatives attempted so
        // far.
        MeldelixAdsManager.makeTrackCall(
            "ZADE_tracing",
            "i12_loadNextCreative",
            getAdSlotName(),
            (foundAd ? "foundAd" : "failed"),
            null,
            null,
            null,
            Integer.toString(mCreativesAttempted));

        if (foundAd) {
            loadAdCreative();
        } else {
            // With no items left, a retry is scheduled only when retries are allowed and nothing
            // is displayed; otherwise the load fails with the last recorded cause.
            if (canRetryLoad() && mDisplayState == Interstitial.DisplayState.IDLE) {
                waitAndRetryLoad();
            } else {
                handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
            }
        }
    }

    /**
     * Called from show. It looks for an unattempted client-targeted line item whose targeting now
     * holds; if one is found, it becomes the current creative, starts loading and the method
     * returns true. During a load, the walk stops at the item being loaded, so only items listed
     * before it can replace it; in other states every item is considered.
     */
    private boolean tryLoadingClientTargetedCreative() {
        if (mAdResult == null) {
            return false;
        }

        if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            return false;
        }

        for (LineItem lineItem : mAdResult.ads) {
            if (getLoadState() == Interstitial.LoadState.LOADING_AD && lineItem == mAdResult.ad) {
                // All clientTargeted line items have been attempted. Give up.
                return false;
            }

            // Only client-targeted items not yet attempted are candidates.
            if (!lineItem.hasClientTargeting() || lineItem.hasAttemptedLoad()) {
                continue;
            }

            lineItem.onAttemptedLoad();

            if (!isClientTargetingValid(lineItem)) {
                mClientTargetingFailed = true;
                continue;
            }

            getReportService().reportLoadLineItem(lineItem,
                System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
            mCreativesAttempted += 1;
            AdValidation status = validateAdModel(lineItem);

            // Unlike loadNextCreative, failures here leave mFailedLoadAdCause unchanged.
            if (!status.isValid()) {
                getReportService().reportFailedLoadLineItem(
                    lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                    status.errorMessage);
                continue;
            }

            CreativeAdapter adapter = createCreativeAdapter(lineItem);
            if (adapter == null) {
                getReportService().reportFailedLoadLineItem(
                    lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                    "could not create adapter");
                continue;
            }

            // validate ad after creating the adapter so we can include more accurate reason for failure
            status = adapter.validateAd();
            if (!status.isValid()) {
                if (adapter != null) {
                    adapter.destroyAd();
                }
                getReportService().reportFailedLoadLineItem(
                    lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.InvalidContent,
                    status.errorMessage);
                continue;
            }

            // A load still in progress for a different item is reported as abandoned before it is
            // replaced.
            if (getLoadState() == Interstitial.LoadState.LOADING_AD &&
                    lineItem != mAdResult.ad) {
                getReportService().reportFailedLoadLineItem(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.AdAbandoned,
                    "abandoned for client targeting");
            }

            // The replaced item's attempted flag is cleared so loadNextCreative can try it again
            // if the client-targeted creative fails.
            if (mAdResult.ad != null) {
                mAdResult.ad.resetAttemptedLoad();
            }

            // The restart report carries how long the previous load had run, or 0 when the state
            // was idle. The load clock then restarts for the new creative: a load started 1200 ms
            // ago reports 1200, and mLoadStartTime becomes now.
            long adDuration = 0;
            if (getLoadState() != Interstitial.LoadState.IDLE) {
                adDuration = System.currentTimeMillis() - mLoadStartTime;
            }
            mLoadStartTime = System.currentTimeMillis();

            getReportService().reportRestartLoadAd(lineItem, getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), adDuration);
            // Records whether the restart broke into a load in progress; any state other than
            // LOADING_AD counts as Complete.
            mRestartState =
                (mLoadState == Interstitial.LoadState.LOADING_AD) ? AdEvent.RestartState.Loading :
                    AdEvent.RestartState.Complete;

            mCloseDelaySec = lineItem.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            // Replace the current creative adapter with the new one.
            if (mCreativeAdapter != null) {
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = adapter;
            mAdResult.ad = lineItem;
            // The state is set to LOADING_AD even when the previous ad was already ready.
            mLoadState = Interstitial.LoadState.LOADING_AD;
            onCreatedCreativeAdapter(mCreativeAdapter);

            loadAdCreative();

            return true;
        } // for

        return false;
    }

    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    protected void startCloseDelay() {
        // Replaces mCloseDelayRunnable without removing one already posted, which is why
        // restartCloseDelay cancels first.
        mCloseDelayRunnable = new Runnable() {
            @Override
            public void run() {
                setCloseAllowed();
            }
        };

        // The start time is recorded only for a positive delay, and pauseCloseDelayTimer measures
        // from it. A delay of zero or less allows closing at once.
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(mCloseDelayRunnable, mCloseDelaySec * 1000L);
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed();
        }
    }

    void cancelCloseDelay() {
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    public void restartCloseDelay() {
        cancelCloseDelay();
        startCloseDelay();
    }

    public void pauseCloseDelayTimer() {
        // Remaining time is the delay minus the time since the start. With a 5 s delay paused
        // after 1800 ms, 3200 ms remain. If the timer has already fired, the result is zero or
        // negative and resume does nothing.
        long elapasedTime = System.currentTimeMillis() - mCloseDelayStartTime;
        mRemainingCloseDelay = (mCloseDelaySec * 1000L) - elapasedTime;
        cancelCloseDelay();
    }

    public void resumeCloseDelayTimer() {
        // The start time is moved back so a later pause computes the remaining time correctly.
        // With 3200 ms left of 5000, the start becomes now minus 1800 ms.
        if (mRemainingCloseDelay > 0) {
            mCloseDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    setCloseAllowed();
                }
            };
            getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
            mCloseDelayStartTime = System.currentTimeMillis() - ((mCloseDelaySec * 1000L) - mRemainingCloseDelay);
        }
        // Set back to zero so a second resume without a pause posts nothing.
        mRemainingCloseDelay = 0;
    }

    public void setCloseAllowed() {
        // The current adapter is notified each time this is called.
        mCloseAllowed = true;
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    /**
     * The provider timeout is in seconds. A negative value on the line item means the
     * configuration value is used, and zero from either source means no timer.
     */
    void startCreativeLoadTimeout() {
        if (mAdResult == null || mAdResult.ad == null) {
            AdLog.w(LOG_TAG, "No ad creative, will not start time out");
            return;
        }

        int timeout = mAdResult.ad.getProviderTimeout();
        // If using the config value instead.
        if (timeout < 0) {
            timeout = getConfiguration().getProviderTimeout();
        }

        // No timeout is started when the current ad is the same as lastAd.
        if (timeout > 0 && mAdResult.ad != mAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                String lineItemId = "null";
                if (mAdResult != null && mAdResult.ad != null) {
                    lineItemId = Long.toString(mAdResult.ad.getLineItemId());
                }
                AdLog.i(LOG_TAG, "Start to load this creative with LineItem[" + lineItemId +
                    "] with timeout " + timeout + "s");
            }
            // When the timer fires, onCreativeLoadTimeout moves on to the next line item.
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout();
                }
            };
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable,
                timeout * (long) 1000);

        } else {
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
        }
    }

    private void onCreativeLoadTimeout() {

        // Check the load state if it's already ready for display
        // no need to retry or fail
        if (getLoadState() != Interstitial.LoadState.LOADING_AD) {
            return;
        }

        if (AdLog.isEnabled()) {
            String lineItemId = "null";
            if (mAdResult != null && mAdResult.ad != null) {
                lineItemId = Long.toString(mAdResult.ad.getLineItemId());
            }
            AdLog.i(LOG_TAG, "Failed to load this creative with LineItem[" +
                lineItemId + "] due to timeout");
        }

        // The slow creative is reported as timed out and the walk moves on. Its adapter is
        // replaced only if another line item qualifies.
        getReportService().reportFailedLoadLineItem(
            mAdResult != null ? mAdResult.ad : null,
            System.currentTimeMillis() - mLoadStartTime,
            AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
            "onCreativeLoadTimeout");
        loadNextCreative();
    }

    /**
     * Cancel load counter for this creative. This method can be called if the
     * creative being loaded finishes before the timeout (and is now available to
     * display) or is canceled for any reason.
     *
     * Calling to this method will have no effect if the timeout is not enabled.
     */
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                String lineItemId = "null";
                if (mAdResult != null && mAdResult.ad != null) {
                    lineItemId = Long.toString(mAdResult.ad.getLineItemId());
                }
                AdLog.i(LOG_TAG, "Cancel the timeout thread for this creative with LineItem["
                    + lineItemId + "]");
            }

            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    @Override
    void startDisplayTimeout() {
        // Uses the configuration's interstitial timeout in seconds; when it runs out, the whole
        // load fails with Timeout.
        long timeoutMS = getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L;
        AdLog.d(LOG_TAG, "startDisplayTimeout: " + timeoutMS);
        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onDisplayTimeout();
            }
        };
        getHandler().postDelayed(mDisplayTimeoutRunnable, timeoutMS);
    }

    private void onDisplayTimeout() {
        AdLog.d(LOG_TAG, "onDisplayTimeout");

        // Only a load in progress with an adapter is reported as abandoned, but the failure is
        // raised in every case.
        if (mLoadState == Interstitial.LoadState.LOADING_AD &&
                mCreativeAdapter != null && mAdResult != null) {
            getReportService().reportFailedLoadLineItem(
                mAdResult.ad,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.AdAbandoned,
                "displayTimeout");
        }

        handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "onDisplayTimeout");
    }


    @Override
    void cancelDisplayTimeout() {
        AdLog.d(LOG_TAG, "cancelDisplayTimeout");
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * Runs from the expiry timer: it discards the cached ad, then precaches again.
     */
    private void retryPrecache() {
        discardPrecache();
        precache();
    }

    @Override
    void startExpiryTimeout() {
        // Only active with eager reload on. The TTL timer starts when the ad loads, so the ad is
        // replaced as it expires instead of being checked at show time.
        if (!MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            return;
        }
        long timeoutMS = getPrecacheTTL() * 1000L;
        AdLog.d(LOG_TAG, "startExpiryTimeout: " + timeoutMS);
        mExpiryTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                retryPrecache();
            }
        };
        getHandler().postDelayed(mExpiryTimeoutRunnable, timeoutMS);
    }

    @Override
    void cancelExpiryTimeout() {
        AdLog.d(LOG_TAG, "cancelExpiryTimeout");
        if (mExpiryTimeoutRunnable != null) {
            getHandler().removeCallbacks(mExpiryTimeoutRunnable);
            mExpiryTimeoutRunnable = null;
        }
    }

    @Override
    protected void loadAd() {
        // Only an IDLE controller sends a request, and the base class runs first.
        if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }

        super.loadAd();

        // Record current timestamp before making ad request.
        mRequestStartTime = System.currentTimeMillis();
        // Targeting added just before the request: consent values when a consent vendor is known,
        // and the network name of the last loaded creative when one is stored.
        addConsentManagementValuesToTargetingParameters();
        String lastLoadedNetworkNameValue  = getLastLoadedNetworkName();
        if (lastLoadedNetworkNameValue  != null) {
            addTargetingParameter("lastLoadedNetworkName", new  AdTargetingValue(lastLoadedNetworkNameValue ));
        }

        // Requests a single slot, limited to the configured number of line items, with this
        // controller as listener. The answer arrives in onSelectAdsComplete and is matched against
        // mRequestId.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
                getLocalTargetingParameters(), getConfiguration().getMaxInterstitialLineItems(),
                InterstitialController.this);

        MeldelixAdsManager.makeTrackCall(
                "ZADE_tracing",
                "i12_loadAd",
                getAdSlotName(),
                null,
                null,
                null,
                Integer.toString(getConfiguration().getMaxInterstitialLineItems()),
                "madeSelectAdsCall");
    }
    
    /**
     * Add consent management values to targeting parameters.
     */
     private void addConsentManagementValuesToTargetingParameters() {
         // With no vendor set, none of the four consent values is sent.
         if (ConsentManagementContext.cmpVendor == null) {
             return;
         }
         addTargetingParameter("custom.cmpVendor", new AdTargetingValue(ConsentManagementContext.cmpVendor));
         addTargetingParameter("custom.cmpEnable", new AdTargetingValue(ConsentManagementContext.cmpEnable));
         addTargetingParameter("custom.cmpShouldReprompt", new AdTargetingValue(ConsentManagementContext.cmpShouldReprompt));
         addTargetingParameter("custom.shouldCollectConsent", new AdTargetingValue(ConsentManagementContext.cmpShouldCollectConsent));         
     }

    /**
     * Checks if LoadedAdDetails can be set or not.
     * @return true if LoadedAdDetails can be set, false otherwise.
     */
    private boolean canSetLoadedAdDetails() {
        // All three must hold: the feature flag is on, the current adapter reports publisher
        // revenue, and the selected line item is a third-party creative.
        boolean hasPublisherRevenue = mCreativeAdapter != null &&
                mCreativeAdapter.getPublisherRevenue() != null;
        boolean isThirdPartyAdCreative = mAdResult != null &&
                mAdResult.ad != null &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty;
        boolean isIlrdFeatureEnabled = MeldelixAdsManager.isOnLoadedIlrdEnabled() &&
                hasPublisherRevenue && isThirdPartyAdCreative;
        return isIlrdFeatureEnabled;
    }

    /**
     * Sets LoadedAdDetails.
     */
    protected void setLoadedAdDetails() {
        // Cleared first, so details from an earlier ad never carry over to a load that does not
        // qualify.
        mLoadedAdDetails = null;
        if (canSetLoadedAdDetails()) {
            mLoadedAdDetails = new LoadedAdDetails(mAdResult.ad, mCreativeAdapter);
        }
    }

    @Override
    protected void reset(boolean reported) {
        // This reset removes the registration and clears delegates and observers; the private
        // two-argument form lets discardPrecache keep them.
        reset(reported, true);
    }

    private void reset(boolean reported, boolean shouldRemoveRegistration) {
        // Cancels this class's retry, load and expiry timers before the base reset.
        cancelRetryLoadWaitDelay();
        cancelLoadTimeout();
        cancelExpiryTimeout();

        if (shouldRemoveRegistration) {
            // Once the registry entry is gone, the next createInstance for this slot builds a new
            // controller.
            mInterstitialControllers.remove(getAdSlotName());
        }

        super.reset(reported);

        // Each reset rolls the show-frequency decision again and blocks closing.
        mPretendToShowAd = !shouldShowAd();
        mCloseAllowed = false;
        if (shouldRemoveRegistration) {
            mAdDelegateWithoutDap = null;
            mAdDelegates = new HashSet<>();
            mFullScreenAdObservers = new HashSet<>();
            mActiveNumOfSurfacingPoints.remove(this);
        }
    }


    /**
     * Called when a creative adapter has loaded its ad.
     */
    @Override
    public void onLoadedAd(CreativeAdapter adapter) {
        // The network name is stored for any adapter that reports a load, even one already
        // replaced, before the identity check.
        setLastLoadedNetworkName(adapter.getEosNetworkName());

        // Callbacks from any adapter other than the current one are ignored.
        if (mCreativeAdapter != adapter) {
            return;
        }
        // Stops the overall load and display timers and, with eager reload on, starts the expiry
        // timer before the base class handles the load.
        cancelLoadTimeout();
        cancelDisplayTimeout();
        startExpiryTimeout();
        super.onLoadedAd(adapter);
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String reason) {
        // As in onLoadedAd, callbacks from an adapter that is no longer current are ignored.
        if (mCreativeAdapter != adapter) {
            return;
        }

        cancelCreativeLoadTimeout();

        // Third-party failures are reported against the line item and kept as the last provider
        // error. Other failures are reported by slot and request id and set the overall cause.
        if (mAdResult != null &&
                mAdResult.ad != null &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(
                mAdResult.ad,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.ProviderFailed, reason);
            mLastProviderError = reason;
        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;

            getReportService().reportFailedLoadLineItem(
                getAdSlotName(),
                mRequestId,
                null,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.LoadContentFailed, reason);
        }

        // In both cases the walk continues with the next line item.
        loadNextCreative();
    }

    /**
     * Get Volume for ads
     */
    @Override
    public float getVolumeForAd() {

        // Prefers the delegate from addDelegate; otherwise it asks whichever delegate the set
        // lists first, with no fixed order. With no delegates the volume is 1, even if
        // mAdDelegateWithoutDap is set.
        if (mAdDelegates != null && !mAdDelegates.isEmpty()) {
            if (mAdDelegateWithoutDap != null) {
                return mAdDelegateWithoutDap.getVolumeForAd(getAdSlotName());
            } else {
                return (mAdDelegates.toArray(new InterstitialAdDelegate[0]))[0]
                    .getVolumeForAd(getAdSlotName());
            }
        }
        return 1;
    }

    @Override
    void notifyDelegatesLoadedAd() {

        // Loaded details are computed before delegates are told, so a delegate can read
        // getLoadedAdDetails inside its callback.
        setLoadedAdDetails();

        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegatesFailedToLoadAd() {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void resetStatesForSharedAd() {
        // Same teardown as a reset that removes registration, but without cancelling timers or
        // calling the base reset.
        mInterstitialControllers.remove(getAdSlotName());

        mAdDelegateWithoutDap = null;
        mAdDelegates = new HashSet<>();
        mFullScreenAdObservers = new HashSet<>();
        mActiveNumOfSurfacingPoints.remove(this);
    }

    @Override
    void notifyDelegatesFailedMemoryThreshold(String msg) {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onFailedMemoryThreshold(msg, getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegatesDisplayedAd() {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onDisplayedAd(getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegatesFailedToDisplayAd(boolean isPresenting) {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onFailedToDisplayAd(getAdSlotName(), isPresenting, mSurfaceName);
        }
    }

    @Override
    void notifyDelegatesDismissedAd() {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
        }
    }

    @Override
    void notifyDelegatesSkippedAd() {
        Iterator<InterstitialAdDelegate> itr = createAdDelegatesIterator();

        while (itr.hasNext()) {
            InterstitialAdDelegate delegate = itr.next();
            delegate.onSkippedAd(getAdSlotName());
        }
    }

    private Iterator<InterstitialAdDelegate> createAdDelegatesIterator() {
        // Iterates over a copy, so a delegate that adds delegates, or a set replaced during a
        // callback, does not break the loop.
        Set<InterstitialAdDelegate> set = new HashSet<>();
        set.addAll(mAdDelegates);
        return set.iterator();
    }

    @Override
    public void onAdCollapsed() {
        // intentionally does nothing for full screen ads
    }

    @Override
    public void onAdResized() {
        // intentionally does nothing for full screen ads
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        // Unlike the notify methods, this iterates mAdDelegates directly. Delegates are told only
        // when the selected line item's slot type is Interstitial, and the base class is called
        // either way.
        LineItem ad = mAdResult.ad;
        if (ad.getAdSlotType().equals(LineItem.AdSlotType.Interstitial)) {
            for (InterstitialAdDelegate delegate : mAdDelegates) {
                delegate.onClickedAd(getAdSlotName(), mSurfaceName);
            }
        }
        super.onClickedAd(adapter);
    }

    @Override
    public String offerImageUrl() {
        // Returns the payload of the first branded-asset content with a non-empty payload, and
        // only while the ad is available; null contents are skipped.
        if (mAdResult == null) {
            return null;
        }

        LineItem ad = mAdResult.ad;
        if (ad == null || !isAvailable()) {
            return null;
        }

        for (AdContent content : ad.getAdContents()) {
            if (content == null) {
                continue;
            }
            if (content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET &&
                    !TextUtils.isEmpty(content.getPayload())) {
                return content.getPayload();
            }
        }
        return null;
    }

    @Override
    public BrandedHudIcon getBrandedHudIcon() {
        // Same search as offerImageUrl, but the first match's payload, offer texts and size are
        // wrapped in an icon.
        if (mAdResult == null) {
            return null;
        }

        LineItem ad = mAdResult.ad;
        if (ad == null || !isAvailable()) {
            return null;
        }

        for (AdContent content : ad.getAdContents()) {
            if (content == null) {
                continue;
            }
            if (content.getContentClass().equals(AdContent.ContentClass.BRANDED_ASSET) &&
                    !TextUtils.isEmpty(content.getPayload())) {
                return new BrandedHudIcon(
                        content.getPayload(), content.getOfferText(),
                        content.getOfferSubText(), content.getHeight(),
                        content.getWidth());
            }
        }
        return null;
    }
    /**
     * This method retrieves details about the loaded ad.
     *
     * @return details of the loaded ad, or null if none were set
     */
    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return mLoadedAdDetails;
    }

    /**
     * {@link LineItem.AdCreativeType} will provide more details about the ad creativeType.
     *
     * @return  adCreativeType for current request
     */
    @Override
    public String getAdCreativeType() {
        // Null when no line item is selected or the line item has no creative type.
        String adCreativeType = null;
        if (mAdResult != null &&
                mAdResult.ad != null &&
                mAdResult.ad.getAdCreativeType() != null) {
            adCreativeType = mAdResult.ad.getAdCreativeType().getKey();
        }
        return adCreativeType;
    }

    /**
     * The revenue value of the ad creative being used.
     *
     * @return the revenue, or {@link #LOWEST_REVENUE} if unknown
     */ 
    double getRevenue() {
        // Uses the adapter's revenue whenever it reports one.
        double revenue = LOWEST_REVENUE;
        if (mCreativeAdapter != null && mCreativeAdapter.getRevenue() != null) {
            revenue = mCreativeAdapter.getRevenue();
        }
        return revenue;
    }

    /**
     * The priority of the ad creative being used.
     *
     * @return the priority number
     */
    int getPriority() {
        // Falls back to LOWEST_PRIORITY when getCreativeLineItem finds no line item.
        int priority = LOWEST_PRIORITY;

        LineItem lineItem = getCreativeLineItem();
        if (lineItem != null) {
            priority = lineItem.getPriority();
        }

        return priority;
    }

    /**
     * Get the line item for the creative adapter being used to display the creative.
     *
     * @return the line item
     */
    private LineItem getCreativeLineItem() {
        LineItem lineItem = null;
        // Only a BaseCreativeAdapter exposes its line item; any other adapter, or none, gives
        // null.
        if (mCreativeAdapter instanceof BaseCreativeAdapter) {
            lineItem = ((BaseCreativeAdapter) mCreativeAdapter).mAd;
        }
        return lineItem;
    }

    /**
     * Notify the observers that the full screen ad has been destroyed. This is to handle the scenario
     * when the full screen ad is being used by multiple surfacing points.
     */
    private void notifyFullScreenAdObserversAdDestroyed() {
        // Observers are told only when this controller is shared by more than one surfacing point.
        if (!mFullScreenAdObservers.isEmpty() && hasOtherSurfacingPoints()) {
            for (FullScreenAdObserver observer : mFullScreenAdObservers) {
                observer.destroyFullScreenAd();
            }
        }
    }
}
