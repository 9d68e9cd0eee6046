/*
 * Sends the SDK's requests to the ad engine backend and handles the results: ad selection, event
 * reporting, validation of incentivized-credit completion, and fire-and-forget reward-grant
 * verification. Each request goes through callAdEngine, which merges global and per-call targeting
 * parameters into the call's context. It then passes the call to callApi, which gets an anonymous
 * session token, executes the call, and re-runs it once with a forced session refresh if the
 * backend reports an auth error. Retries are posted with delays to a main-looper Handler created
 * in start(). That Handler is cancelled and nulled in destroy(), so start() must run before any
 * request, and retries scheduled after destroy() are dropped.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.RewardGrantVerificationCall;
import com.meldelix.sdk.mobileads.adengine.RewardGrantVerificationResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default AdRemoteService implementation. State set through its setters and start() is read by
 * every later request, so configure it before issuing calls.
 */
class DefaultAdRemoteService implements AdRemoteService {
    private final static String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();

    // extended expvalidation error from backend
    private static final int E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD = 40961;
    /**
     * Together with the constant above, bounds an inclusive range of backend error codes (40961 to
     * 40964) that shouldRetryForCompleteActivityError treats as not retryable.
     */
    private static final int E_W2E_REWARD_CLAIMED = 40964;

    /**
     * Handed to every call in callAdEngine, so a new value from setAdEngineUrlOverride applies to
     * calls made after the change.
     */
    protected String mAdEngineUrlOverride;
    protected final AdConfiguration mConfiguration;
    protected int mClientId;
    protected AuthProvider mAuthProvider;
    /**
     * May be null. Every use in this class checks for null first, so reporting is simply skipped
     * when no service is set.
     */
    protected AdReportService mReportService;
    /**
     * Resolved once in start() and sent as the device.userAgent context parameter on every
     * select-ads call.
     */
    protected String mUserAgent;
    /**
     * Shared by every request. Its entries are merged into each call's context parameters and are
     * cleared in destroy().
     */
    protected final AdTargetingParameters mGlobalTargetingParameters;

    protected Context mContext;
    /**
     * Exists only between start() and destroy(). The retry schedulers return early when it is
     * null, but runOnMainThread does not check it.
     */
    protected Handler mMainHandler;

    /**
     * Carries timings, the start timestamp and the retry counter through the async retry chain, so
     * the final callback can report totals without extra state on the service.
     */
    protected interface SelectAdsInternalListener {
        public void onSuccess(SelectAdsResult result, List<String> slotNames, String requestId,
                              AdTargetingParameters targetingParamOverrides, long callMs, long authMs,
                              long startTime, long callTime, int retryCounter);
        public void onFailure(SelectAdsResult result, List<String> slotNames, String requestId,
                              AdTargetingParameters targetingParamOverrides, long callMs, long authMs,
                              long startTime, long callTime, int retryCounter,
                              AdEvent.FailedSelectAdsCause cause);
    }

    /**
     * Does not take a Context. mContext, mMainHandler and mUserAgent stay null until start() runs.
     */
    DefaultAdRemoteService(AuthProvider authProvider, AdConfiguration configuration,
                           int clientId, AdTargetingParameters globalTargetingParameters,
                           String adEngineUrlOverride) {
        mConfiguration = configuration;
        mGlobalTargetingParameters = globalTargetingParameters;
        mAdEngineUrlOverride = adEngineUrlOverride;
        mAuthProvider = authProvider;
        mClientId = clientId;
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrlOverride) {
        mAdEngineUrlOverride = adEngineUrlOverride;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    /* AdRemoteService interface methods */

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        mContext = context;
        // Bound to the main looper, so all delayed retries and the re-sent requests they trigger
        // begin on the main thread.
        mMainHandler = new Handler(mContext.getMainLooper());
        mUserAgent = getDefaultUserAgent(mContext);

        if (mReportService != null) {
            mReportService.reportMobileSessionStart();
        }
    }

    @Override
    public void destroy() {
        if (mMainHandler != null) {
            // A null token removes every pending callback, which cancels all scheduled select-ads,
            // complete-activity and reward-verification retries at once.
            mMainHandler.removeCallbacksAndMessages(null);
            // After this, the schedulers see a null handler and drop new retries instead of
            // posting them.
            mMainHandler = null;
        }

        /*
         * Remove all global context parameters
         */
        this.removeAllGlobalContextParameters();
    }

    @Override
    public void pause() {
        // Unused.
    }

    @Override
    public void resume() {
        // Unused.
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // Unused.
    }

    /**
     * Runs one validation attempt for an incentivized credit. A success with a reward ends the
     * flow at once. A success without a reward parses the first backend error and either schedules
     * the next attempt or settles the failure. A result that is not a success is never retried
     * here.
     */
    private void completeActivityInternal(final Context context, final IncentivizedCredit credit, final CompleteActivityListener completeActivityListener, final int attempt ) {
        final CompleteActivityCall call = new CompleteActivityCall(context, credit, mClientId);
        final String adSlotName = credit.getAdSlotName();
        final String impressionId = credit.getImpressionId();

        if (mReportService != null) {
            mReportService.reportActivityRewardValidationStarted(adSlotName, impressionId);
        }

        // No per-call targeting is passed, so only the global parameters reach the backend for
        // this call.
        this.callAdEngine(call, null, new TimestampedCompletionBlock<CompleteActivityResult>() {
            @Override
            public void onComplete(CompleteActivityResult result) {
                if (result.isSuccess()) {
                    if (result.getReward() != null) {
                        if (mReportService != null) {
                            mReportService.reportActivityRewardValidationSuccess(adSlotName, impressionId);
                        }

                        completeActivityListener.onCompleteActivitySuccess(result.getReward());
                    } else {
                        if (mReportService != null) {
                            mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
                        }
                        // Defaults used when the result has no errors array. For example,
                        // statusCode -1 is outside the non-retryable range, so an empty error list
                        // is retried until the attempt limit is reached.
                        int statusCode = -1;
                        String statusString = "Unknown error";
                        boolean shouldRetryFromResponse = false;
                        boolean shouldRetryEnabledFromResponse = false;
                        try {
                            JSONArray errors = result.getErrors();
                            if (errors != null && errors.length() > 0) {
                                JSONObject err = errors.getJSONObject(0);
                                statusCode = err.optInt("code");
                                // getString throws if "description" is missing. statusCode has
                                // already been read by then, so it survives, while both retry
                                // flags stay false and the decision falls to the status-code
                                // range.
                                statusString = err.getString("description");
                                shouldRetryFromResponse = err.optBoolean("shouldRetry", false);
                                shouldRetryEnabledFromResponse = err.optBoolean("shouldRetryEnabled", false);
                            }

                        } catch (JSONException e) {
                            if (AdLog.isEnabled()) {
                                AdLog.d(LOG_TAG, "Unexpected format of error message");
                            }
                        }

                        // The retry path returns before the in-progress flag is cleared at the end
                        // of the block. This matters because shouldRetryForCompleteActivity
                        // refuses to retry once that flag is false.
                        if (shouldRetryForCompleteActivity(shouldRetryEnabledFromResponse, shouldRetryFromResponse, statusCode, credit, attempt)) {
                            scheduleRetryForCompleteActivity(context, credit, completeActivityListener, attempt + 1);
                            return;
                        } else { // no retry
                            // backend says no retry or we have max retry
                            if (shouldRetryEnabledFromResponse && !shouldRetryFromResponse||!shouldRetryForCompleteActivityError(statusCode)) {
                                // notify user credit not retry-able
                                credit.setNotificationCount(mConfiguration.getIncentivizedCreditRetryLimit());
                            }
                            // The listener hears of a failure only once the credit's notification
                            // count reaches the configured limit. Non-retryable errors force the
                            // count to that limit, so they notify at once. For example,
                            // shouldRetryEnabled=true with shouldRetry=false, or code 40964, both
                            // set the count to the limit.
                            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                                completeActivityListener.onCompleteActivityFailure( Integer.toString(statusCode), statusString);
                            }
                        }
                    } // no rewards
                } else {
                    if (mReportService != null) {
                        mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
                    }
                    // On this path the count is not forced and no retry is scheduled, so the
                    // failure reaches the listener only if the count had already reached the
                    // limit.
                    if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                        completeActivityListener.onCompleteActivityFailure(result.getErrorType(), result.getErrorMessage());
                    }
                } // not success
                // Runs on every path that does not schedule a retry, marking the credit as free
                // for a new validation request.
                credit.setExpValidationReqInProgress(false);
            }
        });
    }

    /**
     * The checks run in order: the attempt cap, then whether the credit is still marked in
     * progress, then the backend's explicit retry flag (if the backend enabled it), and finally
     * the status-code range. For example, with a limit of 3, attempt 3 returns false whatever the
     * backend says.
     */
    private boolean shouldRetryForCompleteActivity(boolean shouldRetryEnabledFromResponse, boolean shouldRetryFromResponse, int statusCode, IncentivizedCredit credit, int attempt) {
        int maxRetry = mConfiguration.getIncentivizedCreditValidationRetryLimit();
        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "shouldRetryForCompleteActivity for attempt:" + attempt+" maxAttempt: "+maxRetry+" notification count: "+ credit.getNotificationCount());
        if (attempt >= maxRetry) {
            return false;
        }

        if (!credit.isExpValidationReqInProgress()) {
            return false;
        }

        if (shouldRetryEnabledFromResponse) {
            return shouldRetryFromResponse;
        }

        return shouldRetryForCompleteActivityError(statusCode);
    }

    /**
     * Never reports a result to its caller. The only follow-up is a delayed re-send of the same
     * verification when the status code allows a retry.
     */
    @Override public void verifyRewardGrant(final Context context, final IncentivizedCredit credit, final String adSlotName, final int attempt) {
        final RewardGrantVerificationCall call = new RewardGrantVerificationCall(context, credit, adSlotName);
        this.callAdEngine(call, null, new TimestampedCompletionBlock<RewardGrantVerificationResult>() {
            @Override
            public void onComplete(RewardGrantVerificationResult result) {
                SimpleHttpResponse response = result.getHttpResponse();
                int statusCode = response.getStatusCode();
                if (shouldRetryForRewardedAdComplete(attempt, statusCode)) {
                    scheduleRetryForRewardAdComplete(context, credit, adSlotName, attempt+1);
                }
            }
        });
    }

    /**
     * Returns seconds of delay. Attempts 0 to 4 read the table (0, 1, 1, 2, 3) directly. Later
     * attempts extend the sequence in the loop; for example, attempt 5 gives 5 and attempt 6 gives
     * 8. Negative attempts return 0.
     */
    private static int fibonacciBackoffDelay(int attempt) {
        int[] fibNumbers = {0, 1, 1, 2, 3};

        if(attempt <= 0) {
            return fibNumbers[0];
        }

        if (attempt < fibNumbers.length) {
            return fibNumbers[attempt];
        } else {
            int first = fibNumbers[fibNumbers.length-1];
            int second = fibNumbers[fibNumbers.length-2];
            for(int i=fibNumbers.length; i<=attempt; i++) {
                int tmp = first;
                first = second + first;
                second = tmp;
            }
            return first;
        }
    }

    /**
     * Status -1 is treated as an unknown failure. With the cap of 4, the retries are scheduled at
     * attempts 1 to 4, with delays of 1, 1, 2 and 3 seconds from fibonacciBackoffDelay.
     */
    private boolean shouldRetryForRewardedAdComplete(int attempt, int statusCode) {
        int maxRetry = 4;
        if(statusCode != -1 && statusCode < 500) {
            // Retry only in the case unknown failures or status codes >= 500
            return false;
        }

        if(attempt >= maxRetry) {
            // Retry should stop after having attempted 4 retries (5 total attempts)
            return false;
        }

        return true;
    }

    private void scheduleRetryForRewardAdComplete(final Context context, final IncentivizedCredit credit, final String adSlotName, final int attempt) {
        // Converts the backoff seconds into milliseconds for postDelayed.
        long delayMs = 1000L * fibonacciBackoffDelay(attempt);
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Scheduling RewardedAdCompleteCall for attempt:" + attempt + " with a delay of: " + delayMs);
        }

        // A null handler means the service was never started or has been destroyed, so the retry
        // is silently dropped.
        if (mMainHandler == null) {
            return;
        }

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyRewardGrant(context, credit, adSlotName, attempt);
            }
        }, delayMs);
    }

    /**
     * Even the first attempt goes through the scheduler with attempt 0, so it waits the configured
     * initial delay before the first request.
     */
    @Override
    public void completeActivity(final Context context, final IncentivizedCredit credit, final CompleteActivityListener completeActivityListener) {
        scheduleRetryForCompleteActivity(context, credit, completeActivityListener, 0);
    }

    private void scheduleRetryForCompleteActivity(final Context context, final IncentivizedCredit credit, final CompleteActivityListener completeActivityListener, final int attempt) {
        // Attempt 0 uses the initial delay. Attempt n > 0 uses base^n instead, so with base 2
        // attempts 1, 2 and 3 wait 2, 4 and 8 seconds regardless of the initial delay.
        double delayInSeconds = mConfiguration.getIncentivizedCreditValidationInitialDelayInSeconds();
        double delayBase = mConfiguration.getIncentivizedCreditValidationRetryDelayBase();
        if(attempt > 0) {
            delayInSeconds = Math.pow(delayBase, attempt);
        }
        // Truncates to whole milliseconds; for example, 1.5 seconds becomes 1500 ms.
        long delayMs = (long)(1000.0 * delayInSeconds);

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Scheduling completeActivityInternal for attempt:" + attempt + " with a delay of: " + delayInSeconds +" and delayMs of: " +delayMs+" notification count: "+ credit.getNotificationCount());
        }

        if (mMainHandler == null) {
            return;
        }

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeActivityInternal(context, credit, completeActivityListener, attempt);
            }
        }, delayMs);
    }

    /**
     * Rejects null keys and values with NullPointerException so they never enter the shared
     * parameter set.
     */
    @Override public void addGlobalContextParameter(String key, AdTargetingValue value){
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        if (value == null) {
            throw new NullPointerException("value == null");
        }

        // Stored entries persist across requests and are sent with every later ad engine call
        // until removed or until destroy() runs.
        mGlobalTargetingParameters.add(key, value);
    }

    @Override public void removeGlobalContextParameter(String key){
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        mGlobalTargetingParameters.remove(key);
    }

    @Override public void removeAllGlobalContextParameters() {
        mGlobalTargetingParameters.removeAll();
    }

    /**
     * Makes a single attempt: the internal call gets connectionTimeout 0, retry disabled, counter
     * 0 and max retries 0.
     */
    @Override
    public void selectAds(List<String> slotNames, String requestId,
                          final AdTargetingParameters targetingParamOverrides,
                          final int maxLineItems, final SelectAdsListener listener)
    {
        this.selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxLineItems,
                0, false, 0, 0, new SelectAdsInternalListener() {
                    @Override
                    public void onSuccess(SelectAdsResult result, List<String> slotNames,
                                          String requestId,
                                          AdTargetingParameters targetingParamOverrides,
                                          long callMs, long authMs, long startTime, long callTime,
                                          int retryCounter) {

                        // Measured from the start of the last selectAdsInternal pass, so it covers
                        // one attempt, not any earlier ones.
                        long duration = System.currentTimeMillis() - startTime;

                        // The listener is notified before the success is reported, so reporting
                        // never delays delivery of the ads.
                        onComplete(result, slotNames, requestId);

                        AdLog.d(LOG_TAG, "selectAds succeeded for requestId: " + requestId
                                + " targetingParamOverrides: " + targetingParamOverrides
                                + " and slotNames: " + Arrays.toString(slotNames.toArray()));
                        // The retry count is reported as a constant 0, which matches the single
                        // attempt this entry point makes.
                        reportSelectAdsSuccess(slotNames, requestId, duration,
                                                callMs, authMs, callTime ,  0);
                    }

                    @Override
                    public void onFailure(SelectAdsResult result, List<String> slotNames,
                                          String requestId,
                                          AdTargetingParameters targetingParamOverrides,
                                          long callMs, long authMs, long startTime, long callTime,
                                          int retryCounter, AdEvent.FailedSelectAdsCause cause) {

                        long duration = System.currentTimeMillis() - startTime;

                        // Failures are also passed through onComplete, so the listener receives
                        // whatever ads map the failed result holds.
                        onComplete(result, slotNames, requestId);

                        AdLog.d(LOG_TAG, "selectAds failed for requestId: " + requestId
                                + " targetingParamOverrides: " + targetingParamOverrides
                                + " slotNames: " + Arrays.toString(slotNames.toArray())
                                + " and error message: " + result.getErrorMessage());

                        reportSelectAdsFailure(slotNames, requestId, duration,
                                                callMs, authMs, callTime, cause, result);
                    }

                    // With no listener, this returns before the ad configuration is refreshed from
                    // the user session.
                    private void onComplete(SelectAdsResult result, List<String> slotNames,
                                            String requestId) {
                        if (listener == null) {
                            return;
                        }

                        // Runs before the listener so that code reacting to the ads sees a
                        // configuration with the current session's identifiers.
                        DefaultAdRemoteService.this.updateAdConfigurationFromUserSession();

                        Map<String, AdSlotResult> adSlotLookup = result.getAds();
                        // The parallel-interstitial listener gets the map keyed by slot name along
                        // with the requested names. Other listeners get only the values, in the
                        // map's iteration order.
                        if (listener instanceof  ParallelInterstitialController.PALSelectAdsListener) {
                            ((ParallelInterstitialController.PALSelectAdsListener)listener)
                                    .onSelectAdsComplete(slotNames, requestId, adSlotLookup);
                        } else {
                            listener.onSelectAdsComplete(requestId, new ArrayList<>(adSlotLookup.values()));
                        }
                    }
                });
    }

    /**
     * Builds one select-ads request and routes its result to handleSelectAdsInternalResult. Each
     * retry re-enters here with an incremented counter. A null or empty slot list returns early,
     * and neither listener callback is invoked.
     */
    protected void selectAdsInternal(final List<String> slotNames, final String requestId,
                                     final AdTargetingParameters targetingParamOverrides,
                                     final int maxLineItems,
                                     final int connectionTimeout, final boolean enableRetry,
                                     final int retryCounter, final int maxRetries,
                                     final SelectAdsInternalListener listener) {
        // Taken again on every retry pass, so each pass reports durations measured from its own
        // start.
        final long selectAdsStartTime = System.currentTimeMillis();

        AdLog.d(LOG_TAG, "selectAds called for requestId: " + requestId
                + " targetingParamOverrides: " + targetingParamOverrides
                + " and slotNames: " + Arrays.toString(slotNames == null ? null : slotNames.toArray()));

        if (slotNames == null || slotNames.size() == 0) {
            AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            return;
        }

        final long prepareStartTime = System.currentTimeMillis();

        SelectAdsCall call = new SelectAdsCall(mContext, slotNames, requestId, mClientId);
        // mUserAgent is set in start(). Before start() this context value is null, and mContext is
        // null as well.
        call.setContextParameter("device.userAgent", mUserAgent);
        call.setContextParameter("client.maxWaterfallLineItems", maxLineItems);
        call.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());
        call.setConnectionTimeout(connectionTimeout);

        // Get the gamelist if it exists from ad configuration and add to call
        List<Long> gamelist = mConfiguration.getXPromoInstalledGames();
        // Calls isEmpty on the returned list, so the configuration must return a list, possibly
        // empty, never null.
        if (!gamelist.isEmpty()) {
            call.setContextParameter("user.gamelist", new JSONArray(gamelist));
        }

        // Covers only building the call and its context, not authentication or the network
        // request, which are timed separately.
        final long callTime = System.currentTimeMillis() - prepareStartTime;

        this.callAdEngine(call, targetingParamOverrides, new TimestampedCompletionBlock<SelectAdsResult>() {

            @Override
            public void onComplete(SelectAdsResult result) {
                // callMs and authMs are fields of this completion block, filled in by callApi
                // before onComplete runs.
                handleSelectAdsInternalResult(result, slotNames, requestId, targetingParamOverrides,
                                              maxLineItems, callMs, authMs,
                                              selectAdsStartTime, callTime, connectionTimeout,
                                              enableRetry, retryCounter, maxRetries, listener);
            }
        });
    }

    /**
     * Successes go straight to the listener. Failures are classified first, then either retried
     * after a delay or delivered through onFailure with their cause.
     */
    protected void handleSelectAdsInternalResult(SelectAdsResult result, List<String> slotNames,
                                                 String requestId,
                                                 AdTargetingParameters targetingParamOverrides,
                                                 int maxLineItems,
                                                 long callMs, long authMs,
                                                 long selectAdsStartTime, long callTime,
                                                 int connectionTimeout,
                                                 boolean enableRetry, int retryCounter,
                                                 int maxRetries,
                                                 final SelectAdsInternalListener listener) {
        if (!result.isSuccess()) {
            AdEvent.FailedSelectAdsCause cause = getFailedAdsCause(result);

            if (enableRetry && shouldRetry(cause, retryCounter, maxRetries)) {
                retrySelectAdsInternal(slotNames, requestId, targetingParamOverrides,
                        maxLineItems, connectionTimeout, retryCounter, maxRetries, listener);
            } else {
                listener.onFailure(result, slotNames, requestId, targetingParamOverrides,
                        callMs, authMs, selectAdsStartTime, callTime, retryCounter, cause);
            }
        } else {
            listener.onSuccess(result, slotNames, requestId,
                    targetingParamOverrides, callMs, authMs, selectAdsStartTime, callTime, retryCounter);
        }
    }

    /**
     * The retry cap is checked first. Offline and NoData are never retried, and every other cause
     * (Http, AuthException, AuthExpired, InvalidData) is retried while under the cap.
     */
    protected boolean shouldRetry(AdEvent.FailedSelectAdsCause cause, int retryCounter,
                                  int maxRetries) {
        if (retryCounter >= maxRetries) {
            return false;
        }

        switch (cause) {
            case Offline:
            case NoData: {
                return false;
            }

            default: {

            }
        }

        return true;
    }

    /**
     * The delay uses the counter from before the increment. For example, with an initial delay of
     * 1 second and a multiplier of 2, the first retry waits 1000 ms and the second 2000 ms.
     */
    protected void retrySelectAdsInternal(final List<String> slotNames, final String requestId,
                                          final AdTargetingParameters targetingParameters,
                                          final int maxLineItems,
                                          final int connectionTimeout, int retryCounter,
                                          int maxRetries,
                                          final SelectAdsInternalListener listener) {
        final int newRetryCounter = retryCounter + 1;
        long retryDelay = 0;
        if (newRetryCounter > 0) {
            retryDelay = (long)(1000.0 * mConfiguration.getSelectAdsRetryDelayInitial()
                             * Math.pow(mConfiguration.getSelectAdsRetryDelayMultiplier(), retryCounter));
        }

        if (mMainHandler == null) {
            return;
        }

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Retry stays enabled, and the incremented counter carries forward so shouldRetry
                // eventually stops the chain at maxRetries.
                selectAdsInternal(slotNames, requestId, targetingParameters, maxLineItems,
                                  connectionTimeout, true, newRetryCounter, maxRetries, listener);
            }
        }, retryDelay);
    }

    /**
     * The order decides the cause. No data connection wins over any response. Any non-200 status
     * is Http, even if the body holds auth errors. Auth errors are checked before data presence. A
     * 200 with no data is NoData, which is never retried.
     */
    protected AdEvent.FailedSelectAdsCause getFailedAdsCause(AdEngineResult result) {
        if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
            return AdEvent.FailedSelectAdsCause.Offline;
        }

        int statusCode = result.getHttpResponse().getStatusCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            return AdEvent.FailedSelectAdsCause.Http;
        }

        if (result.hasCoreAuthExceptionError()) {
            return AdEvent.FailedSelectAdsCause.AuthException;
        }

        if (result.hasAuthSessionExpiredError()) {
            return AdEvent.FailedSelectAdsCause.AuthExpired;
        }

        if (!result.hasData()) {
            return AdEvent.FailedSelectAdsCause.NoData;
        }

        return AdEvent.FailedSelectAdsCause.InvalidData;
    }

    /**
     * Only the result's error message is forwarded with the timings and cause.
     */
    protected void reportSelectAdsFailure(List<String> slotNames, String requestId,
                                            long duration, long callMs, long authMs,  long callTime,
                                            AdEvent.FailedSelectAdsCause cause,
                                            AdEngineResult result) {
            if (mReportService != null) {
                mReportService.reportSelectAdsFailed(slotNames, requestId, duration,
                                                        callMs, authMs, callTime, cause, result.getErrorMessage());
            }
    }

    protected void reportSelectAdsSuccess(List<String> slotNames, String requestId,
                                            long duration, long callMs, long authMs,  long callTime,
                                            long retryCount) {
        if (mReportService != null) {
            mReportService.reportSelectAdsCompleted(slotNames, requestId, duration,
                    callMs, authMs, callTime, retryCount);
        }
    }

    /**
     * Calls the listener on both outcomes without a null check, so a listener must be supplied. On
     * failure, the result's own retry hint is passed on.
     */
    @Override
    public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {
        callAdEngine(new ReportCall(mContext, events, mClientId), null, new TimestampedCompletionBlock<ReportResult>() {
            @Override
            public void onComplete(ReportResult result) {
                if (result.isSuccess()) {
                    listener.onReportedEvents(events);
                } else {
                    listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Tries three sources in turn: WebSettings, then a temporary WebView's settings, then the
     * http.agent system property if creating the WebView throws.
     */
    private String getDefaultUserAgent(final Context context) {
        String defaultUserAgent = this.getDefaultUserAgentNewApi();
        if (defaultUserAgent == null || TextUtils.isEmpty(defaultUserAgent)) {
            // fall back to a temporary WebView's user agent
            try {
                WebView webView = new WebView(context);
                defaultUserAgent = webView.getSettings().getUserAgentString();
                // Destroys the temporary WebView once its user agent string has been read.
                webView.destroy();
            } catch(Exception e) {
                if (AdLog.isEnabled()) AdLog.e(LOG_TAG, "Could not get default user agent from WebView", e);
                // use System User agent as fallback
                defaultUserAgent = System.getProperty("http.agent");
            }
        }
        return defaultUserAgent;
    }

    /**
     * Returns null on any exception, which sends the caller to the WebView fallback.
     */
    private String getDefaultUserAgentNewApi() {
        String defaultUserAgent = null;
        try {
            defaultUserAgent = WebSettings.getDefaultUserAgent(mContext);
        }  catch(Exception e) {
            if (AdLog.isEnabled()) AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", e);
        }
        return defaultUserAgent;
    }

    /**
     * Builds a fresh JSON object for each call: global parameters first, then per-call ones
     * written into the same object. The merged object is copied into the call's context before the
     * call is run.
     */
    protected <Result extends AdEngineResult> void callAdEngine(AdEngineMethodCall<Result> call,
                                            AdTargetingParameters perThreadTargetingParameters,
                                            TimestampedCompletionBlock<Result> listener) {

        JSONObject parameters = new JSONObject();
        mGlobalTargetingParameters.addToJSON(parameters);
        if (perThreadTargetingParameters != null) {
            perThreadTargetingParameters.addToJSON(parameters);
        }

        call.copyContextParameters(parameters);
        call.setAdEngineURLOverride(mAdEngineUrlOverride);
        // Debug mode on the request follows whether SDK logging is enabled.
        call.setDebugMode(AdLog.isEnabled());

        callApi(call, false, listener);
    }

    /**
     * Calls itself at most once: the second pass has forceAnonAuthRefresh set, so a repeated auth
     * error is delivered as the result. Each pass overwrites authMs and callMs, so reported
     * timings reflect the last pass.
     */
    private <Result extends AdEngineResult> void callApi(final ApiCall<Result> call,
                                                         final boolean forceAnonAuthRefresh,
                                                         final TimestampedCompletionBlock<Result> listener) {
        final long authStartTime = System.currentTimeMillis();

        mAuthProvider.initializeUserSession(new AbstractAuthCallback(forceAnonAuthRefresh) {
            @Override
            public void onSuccess(AnonymousSession anonymousSession) {
                // Set before the request runs, so authMs is ready by the time onComplete reads it.
                listener.authMs = (System.currentTimeMillis() - authStartTime);

                final long callStartTime = System.currentTimeMillis();

                // The token must be set before execute, since each pass may hold a refreshed
                // session.
                call.setToken(anonymousSession.getApiToken());
                call.execute(new CompletionBlock<Result>() {
                    @Override
                    public void onComplete(Result result) {
                        listener.callMs = (System.currentTimeMillis() - callStartTime);

                        // Results without auth errors are delivered as they are. On the first
                        // pass, auth errors trigger the forced refresh below instead.
                        if (!result.hasAuthSessionExpiredError() && !result.hasCoreAuthExceptionError()) {
                            listener.onComplete(result);
                        } else if (forceAnonAuthRefresh) {
                            listener.callMs = (System.currentTimeMillis() - callStartTime);
                            listener.onComplete(result);
                        } else {
                            callApi(call, true, listener);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                listener.authMs = (System.currentTimeMillis() - authStartTime);

                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize session: " + errorMessage);
                }

                Result errorResult = call.createResult(new SimpleHttpResponse(errorMessage));
                listener.onComplete(errorResult);
            }
        });
    }

    /**
     * Throws NullPointerException if called before start() or after destroy(), because
     * mMainHandler is null then.
     */
    protected void runOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * Treats only codes 40961 to 40964 inclusive as final. For example, 40960, 500 and -1 all
     * return true.
     */
    private boolean shouldRetryForCompleteActivityError(int statusCode) {
        // retry unless the code is in the extended range
        return statusCode < E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD || statusCode > E_W2E_REWARD_CLAIMED;
    }


    // Keep the ad configuration updated with the latest user session.
    private void updateAdConfigurationFromUserSession() {
        // With no current session, the configuration is left unchanged.
        AnonymousSession userSession = mAuthProvider.getUserSession();
        if (userSession != null) {
            mConfiguration.setPlayerId(userSession.getPlayerIdFromClientStorage(mContext));
            mConfiguration.setSnid(userSession.getSnid());
            mConfiguration.setZid(userSession.getZid());
            // Assumes a session always carries an API token, since getAppId is called on it
            // without a check.
            mConfiguration.setAppId(userSession.getApiToken().getAppId());
            mConfiguration.setClientId(mClientId);
        }
    }
}
