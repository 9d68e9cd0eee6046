/*
 * Static facade that turns bid-loading milestones into track calls for a host-supplied delegate.
 * Each trackCCB method builds a TrackContext with a fixed counter name and the app id last set
 * through setAppId, fills in the fields it knows, and passes it to makeTrackCall. makeTrackCall
 * logs the context and unpacks eight of its fields into the delegate call. Call setTrackCallback
 * and setAppId first. Without a callback, events are only logged. Until setAppId runs, contexts
 * are built with a null app id.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.TrackContext;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public class MeldelixAdsTracker {

    private static final String LOG_TAG = "MeldelixAdsTracker";
    /**
     * Request counts per ad size string, kept in a static map so they last for the life of the
     * process.
     */
    private static final Map<String, Integer> totalRequestsByAdSize;
    /**
     * Static and shared by all callers; while it is null, makeTrackCall returns right after
     * logging.
     */
    private static AdsTrackDelegate mTrackCallback = null;
    private static String appId;

    private static final String CCB_LOAD_BIDS = "ccb_loadBids";
    private static final String CCB_LOADED_BIDS = "ccb_loadedBids";
    private static final String CCB_FAILED_LOAD_BIDS = "ccb_failedLoadBids";

    private MeldelixAdsTracker() {
        // DO NOT INITIALIZE
    }

    public static void setTrackCallback(AdsTrackDelegate trackCallback) {
        mTrackCallback = trackCallback;
    }

    public static void setAppId(String shortName) {
        appId = shortName;
    }

    static {
        totalRequestsByAdSize = new HashMap<>();
    }
    
    
    public static void makeTrackCall(TrackContext context) {
        AdLog.d(LOG_TAG, "" + context);
        
        if (mTrackCallback == null) {
            return; // dont crash if the callback is not set for some reason.
        }
        
        // Argument order must match the delegate's parameter order; fields a caller never set are
        // passed as the context holds them.
        mTrackCallback.makeTrackCall(context.getCounter(), context.getKingdom(), context.getPhylum(), context.getClazz(),
                context.getFamily(), context.getGenus(), context.getValue(), context.getMilestone());
    }

    public static void trackCCBLoadBids(String phylum, String family, String milestone) {

        final TrackContext context = new TrackContext(CCB_LOAD_BIDS, appId);
        context.setPhylum(phylum);
        context.setFamily(family);
        context.setMilestone(milestone);
        makeTrackCall(context);
    }

    public static void trackCCBLoadedBids(String clazz, String phylum, String family, long value, String milestone) {

        final TrackContext context = new TrackContext(CCB_LOADED_BIDS, appId);
        context.setClazz(clazz);
        context.setPhylum(phylum);
        context.setFamily(family);
        // Numeric values are sent as decimal strings; for example 250 becomes "250".
        context.setValue(Long.toString(value));
        context.setMilestone(milestone);
        makeTrackCall(context);
    }

    public static void trackCCBFailedLoadBids(String phylum, String family, long value, String milestone) {

        final TrackContext context = new TrackContext(CCB_FAILED_LOAD_BIDS, appId);
        context.setPhylum(phylum);
        context.setFamily(family);
        context.setValue(Long.toString(value));
        context.setMilestone(milestone);
        makeTrackCall(context);
    }
    
    /**
     * Returns the updated count for a non-empty size: the first call for a given size stores and
     * returns 1, the next returns 2. A null or empty size is not counted and returns 0.
     */
    private static int incrementRequestCount(String adSize) {
        if (!TextUtils.isEmpty(adSize)) {
            Integer count = totalRequestsByAdSize.get(adSize);
            int updatedCount = (null == count) ? 1 : count + 1;
            totalRequestsByAdSize.put(adSize, updatedCount);
            return updatedCount;
        }
        return 0;
    }
}
