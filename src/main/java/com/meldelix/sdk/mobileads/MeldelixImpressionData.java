package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container class that holds the impression and revenue details of an ad impression.
 */
public class MeldelixImpressionData {
    /**
     * The tag is shared by both log calls in this class, so their output can be filtered together.
     */
    private final static String LOG_TAG = "MeldelixAdsImpressionTracker";

    private AdImpressionDetails mAdImpressionDetails;
    private AdRevenueDetails mAdRevenueDetails;

    public static final String IMPRESSION_SOURCE_MELDELIX = "meldelix";
    public static final String PUBLISHER_REVENUE = "publisher_revenue";

    public static final String KEY_IMPRESSION_DETAILS = "impressionDetails";
    public static final String KEY_REVENUE_DETAILS = "revenueDetails";

    @Deprecated
    private final JSONObject mImpressionData;

    public MeldelixImpressionData(Double publisherRevenue, String precision, AdImpressionDetails adImpressionDetails) {
        mAdImpressionDetails = adImpressionDetails;
        // Revenue details exist only when a revenue is given; with a null revenue, precision is
        // dropped and getAdRevenueDetails() returns null.
        mAdRevenueDetails =
            publisherRevenue != null ? new AdRevenueDetails(publisherRevenue, precision) : null;

        mImpressionData = new JSONObject();
        try {
            // The publisher_revenue field is kept for callers of the deprecated getImpressionData().
            mImpressionData.put(PUBLISHER_REVENUE, publisherRevenue);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to put json field:" + PUBLISHER_REVENUE + e);
        }
    }

    /**
     * @return the provider id of the impression details, or null if there are none
     * @deprecated  Use {@link #getAdImpressionDetails()} instead
     */
    @Deprecated
    public String getSource() {
        String providerId = null;
        if (mAdImpressionDetails != null) {
            providerId = mAdImpressionDetails.getProviderId();
        }

        return providerId;
    }

    /**
     * @return a JSONObject holding the publisher_revenue field
     */
    @Deprecated
    public JSONObject getImpressionData() {
        return mImpressionData;
    }

    public AdRevenueDetails getAdRevenueDetails() {
        return mAdRevenueDetails;
    }

    public AdImpressionDetails getAdImpressionDetails() {
        return mAdImpressionDetails;
    }

    /**
     * Override toString method to log this class in a user-friendly way
     *
     * @return String
     */
    @Override
    public String toString() {
        return String.valueOf(this.toJSONObject());
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Null details are left out of the result rather than written as JSON null, for the
            // same reason.
            json.put(MeldelixImpressionData.KEY_IMPRESSION_DETAILS, mAdImpressionDetails);
            json.put(MeldelixImpressionData.KEY_REVENUE_DETAILS, mAdRevenueDetails);
        } catch(Exception ex) {
            Log.w(LOG_TAG, "Error creating JSON from MeldelixImpressionData: " + ex.getLocalizedMessage());
        }
        return json;
    }
}
