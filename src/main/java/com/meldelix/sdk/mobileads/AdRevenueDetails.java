/*
 * Holds an ad revenue amount, tagged with the fixed USD currency and a precision label, and
 * serializes the three to a JSONObject whose string form is also the toString result. A null
 * revenue leaves every field null.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import org.json.JSONObject;

public class AdRevenueDetails {

    public static final String LOG_TAG = AdRevenueDetails.class.getSimpleName();

    public static final String KEY_REVENUE = "revenue";
    public static final String KEY_CURRENCY_TYPE = "currencyType";
    public static final String KEY_PRECISION = "precision";
    public static final String DEFAULT_CURRENCY_TYPE = "USD";

    private Double  mRevenue;
    private String  mCurrencyType;
    private String  mPrecision;

    public AdRevenueDetails(Double revenue, String precision) {
        // With a null revenue, currency and precision stay null as well, and JSONObject.put with a
        // null value stores nothing, so the JSON comes out empty.
        if (revenue == null) {
            return;
        }

        mRevenue = revenue;
        mCurrencyType = DEFAULT_CURRENCY_TYPE;
        mPrecision = precision;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // If a put throws, for example for a NaN or infinite revenue, the warning is logged and
        // the keys written before the failure are still returned.
        try {
            json.put(KEY_REVENUE, mRevenue);
            json.put(KEY_CURRENCY_TYPE, mCurrencyType);
            json.put(KEY_PRECISION, mPrecision);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error creating JSON from AdRevenueDetails: " + e.getLocalizedMessage());
        }
        return json;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrencyType() {
        return mCurrencyType;
    }

    public String getPrecision() {
        return mPrecision;
    }

}
