/*
 * Turns a selectAds reply into a map from slot name to AdSlotResult, with the request id stamped
 * on each entry. Parsing makes two passes in a fixed order. Entries in "adSlots" first create the
 * results with their line items and retry settings, then entries in "errors" fill in error text on
 * matching results or add new results. Both passes log and skip a bad element, and the rest of the
 * array is still read.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdsResult extends AdEngineResult {

    static final String LOG_TAG = "SelectAdsResult";

    private final String mRequestId;
    private final Map<String,AdSlotResult> mAds;

    public SelectAdsResult(JSONObject rawData, String requestId) {
        this(rawData, null, null, requestId);
    }

    /**
     * rawData is null here, so readAds gets no JSONObject and the map is empty.
     */
    public SelectAdsResult(String status, String errorMessage, String requestId) {
        this(null, status, errorMessage, requestId);
    }

    public SelectAdsResult(final SimpleHttpResponse httpResponse, final String requestId) {
        super(httpResponse);
        this.mRequestId = requestId;
        this.mAds = readAds(getData(), mRequestId);
    }

    protected SelectAdsResult(Object rawData, String status, String errorMessage, String requestId) {
        super(rawData, status, errorMessage);
        this.mRequestId = requestId;
        // rawData must be a JSONObject or null, because the cast fails for any other type.
        mAds = readAds((JSONObject)rawData, mRequestId);
    }

    public Map<String,AdSlotResult> getAds() {
        return this.mAds;
    }

    public String getRequestId() {
        return this.mRequestId;
    }

    /**
     * Never returns null. Any input that is not a JSONObject, null included, gives an empty map.
     * Errors are read after ads so that they merge into the entries that already exist.
     */
    public static HashMap<String, AdSlotResult> readAds(final Object rawData, final String requestId) {
        HashMap<String,AdSlotResult> ads = new HashMap<>();

        if (rawData instanceof JSONObject) {
            JSONObject dataObject = (JSONObject)rawData;
            readAds(dataObject, requestId, ads);
            readErrors(dataObject, requestId, ads);
        }

        return ads;
    }

    /**
     * Adds one entry per element of "adSlots". An element that is not an object or has no "name"
     * is logged and left out. A later element with the same name replaces an earlier one.
     */
    protected static void readAds(final JSONObject data, final String requestId, final Map<String, AdSlotResult> ads) {
        JSONArray adSlots = data.optJSONArray(SelectAdsResultKey.AdSlots);

        // The response may carry no adSlots at all.
        if (adSlots != null) {
            for (int i = 0; i < adSlots.length(); i++) {
                try {
                    JSONObject adSlotData = adSlots.getJSONObject(i);

                    AdSlotResult adSlotResult = new AdSlotResult();

                    adSlotResult.ads = LineItem.getAdsWithRequestId(adSlotData, requestId);

                    // Slots without ads are still stored in the result map.
                    if(!adSlotResult.ads.isEmpty()) {
                        adSlotResult.ad = adSlotResult.ads.get(0);
                        adSlotResult.lastAd = adSlotResult.ads.get(adSlotResult.ads.size() - 1);
                    }
                    adSlotResult.adSlotName = adSlotData.getString(SelectAdsResultKey.AdSlotName);
                    adSlotResult.requestId = requestId;
                    // Each missing retry or timeout field falls back to false or zero, not to an
                    // error.
                    adSlotResult.shouldRetryLoad = adSlotData.optBoolean(SelectAdsResultKey.ShouldRetryLoad, false);
                    adSlotResult.loadTimeoutSeconds = adSlotData.optLong(SelectAdsResultKey.LoadTimeoutSeconds, 0l);
                    adSlotResult.loadRetryDurationSeconds = adSlotData.optLong(SelectAdsResultKey.LoadRetryDurationSeconds, 0l);
                    adSlotResult.loadRetryBackoffExponent = (float) adSlotData.optDouble(SelectAdsResultKey.LoadRetryBackoffExponent, 0.0);

                    ads.put(adSlotResult.adSlotName, adSlotResult);

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResults for request " + requestId, e);
                }
            }
        }
    }

    /**
     * Merges each element of "errors" by its "adSlotName". A slot already read from "adSlots"
     * keeps its ads and gains the error text and unfulfilled bitmask. An unknown slot gets a new
     * entry that holds only those fields. optString gives "" for an absent field. An element
     * without adSlotName is logged and skipped.
     */
    protected static void readErrors(JSONObject data, String requestId, Map<String, AdSlotResult> ads) {
        JSONArray errors = data.optJSONArray(SelectAdsResultKey.Errors);

        if (errors != null) {
            for (int i = 0; i < errors.length(); i++) {
                try {
                    JSONObject errorObject = errors.getJSONObject(i);
                    String adSlotName = errorObject.getString(SelectAdsResultKey.ErrorAdSlotName);

                    AdSlotResult adSlotResult;
                    if (ads.containsKey(adSlotName)) {
                        adSlotResult = ads.get(adSlotName);
                    } else {
                        adSlotResult = new AdSlotResult();
                    }
                    adSlotResult.requestId = requestId;
                    adSlotResult.adSlotName = adSlotName;
                    adSlotResult.errorMessage = errorObject.optString(SelectAdsResultKey.ErrorDescription);
                    adSlotResult.serverUnfulfilledBitmask = errorObject.optString(SelectAdsResultKey.UnfulfilledCause);
                    ads.put(adSlotName, adSlotResult);

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResult errors for request " + requestId, e);
                }
            }
        }

    }

    /**
     * JSON keys of the reply. Slot entries name their slot with "name", while error entries use
     * "adSlotName".
     */
    interface SelectAdsResultKey {
        String Errors = "errors";
        String AdSlots = "adSlots";
        String AdSlotName = "name";
        String ErrorAdSlotName = "adSlotName";
        String ErrorDescription = "description";
        String ErrorBackoffSeconds = "backoffSeconds";
        String LoadTimeoutSeconds = "loadTimeoutSeconds";
        String LoadRetryDurationSeconds = "loadRetryDurationSeconds";
        String LoadRetryBackoffExponent = "loadRetryBackoffExponent";
        String ShouldRetryLoad = "shouldRetryLoad";
        String UnfulfilledCause = "unfulfilledCause";
    }
}
