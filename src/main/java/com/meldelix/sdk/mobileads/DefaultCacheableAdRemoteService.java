package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds a per-slot, single-use cache of SelectAds results for single-slot requests. When the config
 * flag is off, behaviour is that of the base service.
 */
public class DefaultCacheableAdRemoteService extends DefaultAdRemoteService {

    private static final String LOG_TAG = "DefaultCacheableAdRemoteService";

    // Status strings reported when a SelectAds cache request completes
    public static final String SELECT_CACHE_COMPLETED_NO_RESULT = "NO_RESULT";
    public static final String SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND = "RESULT_NOT_FOUND";
    public static final String SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM = "MORE_THAN_ONE_LINE_ITEM";
    public static final String SELECT_CACHE_COMPLETED_NON_THIRD_PARTY = "NON_THIRD_PARTY";
    public static final String SELECT_CACHE_COMPLETED_HAS_IMPERSSION_CAP = "HAS_IMPRESSION_CAP";
    public static final String SELECT_CACHE_COMPLETED_RESULT_CACHED = "CACHED";

    /**
     * Cached SelectAds results by slot name. Concurrent to support access from multiple threads.
     */
    protected final Map<String, SelectAdsResultCache> mSelectAdsCache = new ConcurrentHashMap<>();

    /**
     * In-memory map of slot names with an in-flight SelectAds cache request to the time the request
     * was initially made, used to report the total cache request time.
     */
    protected final Map<String, Long> mSelectAdsCacheRequestsInitialAttemptTime = new ConcurrentHashMap<>();

    /**
     * Holds one prefetched slot result. The fetched time is wall-clock milliseconds and is the
     * start point for the TTL check.
     */
    protected static class SelectAdsResultCache {
        private long mFetchedTime;
        private AdSlotResult mResult;

        public SelectAdsResultCache(long fetchedTime, AdSlotResult result) {
            mFetchedTime = fetchedTime;
            mResult = result;
        }

        public long getFetchedTime() {
            return mFetchedTime;
        }

        public AdSlotResult getAdSlotResult() {
            return mResult;
        }
    }

    public DefaultCacheableAdRemoteService(AuthProvider authProvider,
                                           AdConfiguration configuration,
                                           int clientId,
                                           AdTargetingParameters globalTargetingParameters,
                                           String adEngineUrlOverride) {
        super(authProvider, configuration, clientId, globalTargetingParameters, adEngineUrlOverride);
    }

    /**
     * Serves a cached result for single-slot requests when the SelectAds cache is enabled.
     * Requests with multiple slots pass through to the base implementation.
     */
    @Override
    public void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, int maxLineItems, SelectAdsListener listener) {

        // A null or empty list returns without calling the listener at all.
        if (slotNames == null || slotNames.size() == 0) {
            AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            return;
        }

        if (!mConfiguration.isSelectAdsCacheEnabled()) {
            // Fallback to old impl behavior
            super.selectAds(slotNames, requestId, targetingParamOverrides, maxLineItems, listener);
            return;
        }

        // Order matters: the cache is consumed first, the network call runs only on a miss, and
        // the prefetch always runs last to refill the slot for the next call.
        boolean wasOverriddenByCache = handleSelectAdsCacheCheck(slotNames, requestId, targetingParamOverrides, listener);

        // A cached result replaces the normal selectAds network request
        if (!wasOverriddenByCache) {
            // call parent method, if we didn't have a local cached result
            super.selectAds(slotNames, requestId, targetingParamOverrides, maxLineItems, listener);
        }

        // Next see if we should fetch a result into the cache for next use
        performSelectAdsCacheRequestIfNecessary(slotNames, requestId, targetingParamOverrides, maxLineItems);
    }

    protected boolean handleSelectAdsCacheCheck(List<String> slotNames, String requestId,
                                                AdTargetingParameters targetingParamOverrides,
                                                SelectAdsListener listener) {
        // Multi-slot requests never use the cache and always reach the network.
        if (slotNames.size() != 1) {
            // if there is more than one slot name, return not handled
            return false;
        }

        String slotName = slotNames.get(0);

        // remove, not get: an entry is consumed whether fresh or expired, so each cached result is
        // served at most once and stale entries are dropped here.
        SelectAdsResultCache cachedResult = mSelectAdsCache.remove(slotName);

        // The TTL is in seconds. With a TTL of 30, an entry fetched exactly 30000 ms ago is still
        // served because the check is <=.
        if (cachedResult != null && (System.currentTimeMillis() - cachedResult.getFetchedTime()) <= (mConfiguration.getSelectAdsCacheTTL() * 1000L)) {
            // We have an unexpired cached result for this slot, so invoke listener with cached response and also log select result...

            if (listener != null) {
                AdSlotResult result = cachedResult.getAdSlotResult();
                // Mutating the cached object is fine because it has already been removed from the
                // map; it now carries the caller's request id.
                result.overrideRequestIdAndResetLineItems(requestId);

                List<AdSlotResult> results = new ArrayList<AdSlotResult>();
                results.add(result);

                // With a null listener the entry is still consumed and a success is still
                // reported.
                listener.onSelectAdsComplete(requestId, results);
            }

            long latency = (System.currentTimeMillis() - cachedResult.getFetchedTime());
            AdLog.d(LOG_TAG, "selectAds succeeded with cache result for requestId: " + requestId + " targetingParamOverrides: " + targetingParamOverrides + " and slotNames: " + Arrays.toString(slotNames.toArray()));
            // The latency here is the age of the cached entry, not a network round trip.
            reportSelectAdsSuccess(slotNames, requestId, 0, 0, 0, 0, latency);

            return true;
        } else {
            return false;
        }
    }

    protected void performSelectAdsCacheRequestIfNecessary(List<String> slotNamesList, String requestId,
                                                           AdTargetingParameters targetingParamOverrides,
                                                           int maxLineItems) {
        // The prefetch is skipped when offline or without a user session, so the next call for the
        // slot goes to the network.
        if (!SimpleHttpRequest.isDataNetworkConnected(mContext) || mAuthProvider.getUserSession() == null) {
            // no network or no user session
            return;
        }

        if (slotNamesList.size() != 1) {
            // if there is more than one slot name, return not handled
            return;
        }

        final String slotName = slotNamesList.get(0);

        // A null blacklist makes every single-slot request eligible for prefetch.
        List<String> blackList = mConfiguration.getSelectAdsCacheBlacklist();

        if (blackList != null && blackList.contains(slotName)) {
            // We blacklisted this slotName to not cache, to revert old impl behavior
            return;
        }

        // First detect if there is an existing cache operation going on for this slot already...
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            // The check and the put share one lock, because a ConcurrentHashMap alone would not
            // make containsKey followed by put atomic. The marker is removed only by the completed
            // or failed handler, so no second prefetch for the slot starts until one of them runs.
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
                // A cache request for this slot name is already in flight, we'll skip this one...
                return;
            }

            // If not, then store the current timestamp for this slot name, and make the async request now...
            mSelectAdsCacheRequestsInitialAttemptTime.put(slotName, System.currentTimeMillis());
        }

        if (mReportService != null) {
            mReportService.reportSelectAdsCacheRequest(slotNamesList.get(0), requestId);
        }

        // Seconds to milliseconds, for example 5 becomes 5000.
        int cacheSelectAdsConnectionTimeout = (int) (mConfiguration.getSelectAdsCacheConnectionTimeout() * 1000L);
        int cacheRetryLimit = mConfiguration.getSelectAdsRetryMax();

        selectAdsInternal(slotNamesList, requestId, targetingParamOverrides, maxLineItems, cacheSelectAdsConnectionTimeout, true, 0, cacheRetryLimit, new SelectAdsInternalListener() {
            @Override
            public void onSuccess(SelectAdsResult result, List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long startTime, long callTime, int retryCounter) {
                long requestDurationMillis = System.currentTimeMillis() - startTime;
                String cacheCompletedStatus;

                String fetchedSlotName = slotNames.get(0);
                Map<String, AdSlotResult> slotResults = result.getAds();

                // Every outcome below reports a status through onSelectAdsCacheRequestCompleted,
                // which also clears the in-flight marker for the slot.
                if (slotResults == null || slotResults.size() == 0) {
                    cacheCompletedStatus = SELECT_CACHE_COMPLETED_NO_RESULT;
                    onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
                    return;
                }

                AdSlotResult slotResult = slotResults.get(fetchedSlotName);

                if (slotResult == null) {
                    // select result was not returned for the requested slot
                    cacheCompletedStatus = SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND;
                    onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
                    return;
                }

                // This status is also reported for a null or empty ad list, not just for more than
                // one.
                if (slotResult.ads == null || slotResult.ads.size() != 1) {
                    // Only results with a single line item are cached
                    cacheCompletedStatus = SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM;
                    onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
                    return;
                }

                // Extract first line item for remaining caching checks
                LineItem lineItem = slotResult.ads.get(0);

                if (lineItem.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                    // Only third-party line items are cached
                    cacheCompletedStatus = SELECT_CACHE_COMPLETED_NON_THIRD_PARTY;
                    onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
                    return;
                }

                // Any positive impression, event or daily event cap keeps the result out of the
                // cache.
                if (lineItem.getImpressionCap() > 0 || lineItem.getEventCap() > 0 || lineItem.getEventDailyCap() > 0) {
                    // Only non-capped line items are cached
                    cacheCompletedStatus = SELECT_CACHE_COMPLETED_HAS_IMPERSSION_CAP;
                    onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
                    return;
                }

                // We passed all checks, so we'll cache this result for the future...
                slotResult.overrideRequestIdAndResetLineItems(""); // clear the requestId before caching

                // The time stored is when the response arrived, so the TTL counts from here. put
                // replaces any entry already cached for the slot.
                mSelectAdsCache.put(fetchedSlotName, new SelectAdsResultCache(System.currentTimeMillis(), slotResult));
                cacheCompletedStatus = SELECT_CACHE_COMPLETED_RESULT_CACHED;
                onSelectAdsCacheRequestCompleted(fetchedSlotName, requestId, requestDurationMillis, retryCounter, cacheCompletedStatus);
            }

            @Override
            public void onFailure(SelectAdsResult result, List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long startTime, long callTime, int retryCounter, AdEvent.FailedSelectAdsCause failedCause) {
                long requestDurationMillis = System.currentTimeMillis() - startTime;

                String fetchedSlotName = slotNames.get(0);
                String causeString = failedCause.causeString;

                onSelectAdsCacheRequestFailed(fetchedSlotName, requestId, requestDurationMillis, retryCounter, causeString);
            }
        });
    }

    /**
     * Method to report successful SelectAds Cache request.
     */
    protected void onSelectAdsCacheRequestCompleted(String adSlot, String requestId,
                                          long connectionDuration,
                                          int retryCounter,
                                          String cacheCompletedStatus) {

        long initialSelectAdsRequestTimeMillis = 0;
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            // Removing the marker lets a later selectAds start a new prefetch for this slot.
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(adSlot)) {
                initialSelectAdsRequestTimeMillis = mSelectAdsCacheRequestsInitialAttemptTime.remove(adSlot);
            }
        }
        if (mReportService != null) {
            // The total runs from the first attempt's marker, so it spans retries;
            // connectionDuration is measured from the callback's start time.
            long totalRequestTime = System.currentTimeMillis() - initialSelectAdsRequestTimeMillis;
            mReportService.reportSelectAdsCacheRequestCompleted(adSlot, requestId, connectionDuration, totalRequestTime, retryCounter, cacheCompletedStatus);
        }
    }

    /**
     * Method to report failed SelectAds Cache request.
     */
    protected void onSelectAdsCacheRequestFailed(String adSlot, String requestId,
                                                    long connectionDuration,
                                                    int retryCounter,
                                                    String failCause) {

        long initialSelectAdsRequestTimeMillis = 0;
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(adSlot)) {
                initialSelectAdsRequestTimeMillis = mSelectAdsCacheRequestsInitialAttemptTime.remove(adSlot);
            }
        }
        if (mReportService != null) {
            long totalRequestTime = System.currentTimeMillis() - initialSelectAdsRequestTimeMillis;
            mReportService.reportSelectAdsCacheRequestFailed(adSlot, requestId, connectionDuration, totalRequestTime, retryCounter, failCause);
        }
    }
}
