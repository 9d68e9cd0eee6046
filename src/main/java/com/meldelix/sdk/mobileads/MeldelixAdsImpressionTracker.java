/*
 * Singleton that hands ad impression revenue to a registered delegate on a shared background pool.
 * send only queues the work. The queued task wraps revenue, precision and details into one
 * impression object and reports it through didTrackImpressionData. When the provider id matches
 * the first-party id, ignoring case, it calls didTrackImpression first. Until initialize sets a
 * non-null delegate, the object is built and then dropped.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

public class MeldelixAdsImpressionTracker {
    
    private static MeldelixAdsImpressionTracker mInstance = null;
    private AdsDelegate mDelegate;

    private static String FIRST_PARTY_PROVIDER_ID = "meldelix";
    
    /**
     * Created lazily on the first call and reused on every later call.
     */
    public static MeldelixAdsImpressionTracker getInstance() {
        if (null == mInstance) {
            mInstance = new MeldelixAdsImpressionTracker();
        }
        return mInstance;
    }

    private MeldelixAdsImpressionTracker() {
        //do nothing
    }

    public void initialize(AdsDelegate delegate) {
        mDelegate = delegate;
    }

    public void send(final Double impressionRevenue, final String precision, final AdImpressionDetails adImpressionDetails) {
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                triggerClientWithIlrd(impressionRevenue, precision, adImpressionDetails);
            }
        });
    }

    public void triggerClientWithIlrd(Double impressionRevenue, String precision, AdImpressionDetails impressionDetails) {
        MeldelixImpressionData impressionData = new MeldelixImpressionData(impressionRevenue, precision, impressionDetails);
        if (mDelegate != null) {
            // Calling equalsIgnoreCase on the constant means a null provider id does not throw
            // here; it only skips the first-party callback.
            if (FIRST_PARTY_PROVIDER_ID.equalsIgnoreCase(impressionDetails.getProviderId())) {
                mDelegate.didTrackImpression(impressionData); 
            }
            mDelegate.didTrackImpressionData(impressionData);
        }
    }

}
