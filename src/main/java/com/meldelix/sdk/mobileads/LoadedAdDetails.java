/*
 * Takes a snapshot of a loaded ad, copying its slot, creative and line-item fields from a LineItem
 * and its network, ad group, ad unit and revenue from a CreativeAdapter. It is output in two
 * shapes: toJSONObject, and so toString, uses camelCase keys, while the getters carry PascalCase
 * names for Jackson. The no-argument constructor exists for Jackson and leaves every field at its
 * default.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;

public class LoadedAdDetails {
    public static final String LOG_TAG = "LoadedAdDetails";

    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_AD_GROUP_ID = "adGroupId";
    private static final String KEY_AD_UNIT_ID = "adUnitId";
    public static final String KEY_REVENUE = "revenue";
    public static final String KEY_CURRENCY_TYPE = "currencyType";

    /**
     * Every instance built from a line item and adapter reports this currency; other instances
     * leave the currency null.
     */
    private static final String DEFAULT_CURRENCY_TYPE = "USD";

    private String mSlotName;
    private LineItem.AdSlotType mSlotType;
    private String mCreativeType;
    private long mLineItemId;
    private long mCreativeId;
    private String mProviderId; // The ad provider ID
    private String mNetwork; // The ad network that provided this ad.
    private String mAdGroupId;
    private String mAdUnitId;
    private double mRevenue;
    private String mCurrencyType;

    public LoadedAdDetails() {
        // required for jackson
    }

    public LoadedAdDetails(LineItem lineItem, CreativeAdapter creativeAdapter) {
        // If either argument is null, every field keeps its default: strings and slot type null,
        // ids 0, revenue 0.0.
        if (lineItem == null || creativeAdapter == null) {
            return;
        }

        mSlotName = lineItem.getAdSlotName();
        mSlotType = lineItem.getAdSlotType();
        LineItem.AdCreativeType adCreativeType = lineItem.getAdCreativeType();
        if (adCreativeType != null) {
            mCreativeType = adCreativeType.getKey();
        }
        mLineItemId = lineItem.getLineItemId();
        mCreativeId = lineItem.getCreativeId();
        mProviderId = lineItem.getProviderId();
        mNetwork = creativeAdapter.getNetworkName();
        mAdGroupId = creativeAdapter.getAdGroupId();
        // getVic's value is stored as the ad unit id; it is null when the adapter has no ad
        // content.
        mAdUnitId = creativeAdapter.getAdContent() != null ? creativeAdapter.getAdContent().getVic() : null;
        mRevenue = creativeAdapter.getPublisherRevenue();
        mCurrencyType = DEFAULT_CURRENCY_TYPE;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public JSONObject toJSONObject() {
        JSONObject adDetailsJSON = new JSONObject();
        // JSONObject.put with a null value stores no key, so null fields are left out. put with a
        // double throws for NaN or infinite revenue; the catch then returns the object holding
        // only the keys put before revenue.
        try {
            adDetailsJSON.put(KEY_SLOT_NAME, mSlotName);
            // The slot type is written as its toString value, and only when it is set.
            if (mSlotType != null) {
                adDetailsJSON.put(KEY_SLOT_TYPE, mSlotType.toString());
            }
            adDetailsJSON.put(KEY_CREATIVE_TYPE, mCreativeType);
            adDetailsJSON.put(KEY_CREATIVE_ID, mCreativeId);
            adDetailsJSON.put(KEY_LINE_ITEM_ID, mLineItemId);
            adDetailsJSON.put(KEY_PROVIDER_ID, mProviderId);
            adDetailsJSON.put(KEY_NETWORK, mNetwork);
            adDetailsJSON.put(KEY_AD_GROUP_ID, mAdGroupId);
            adDetailsJSON.put(KEY_AD_UNIT_ID, mAdUnitId);
            adDetailsJSON.put(KEY_REVENUE, mRevenue);
            adDetailsJSON.put(KEY_CURRENCY_TYPE, mCurrencyType);
        } catch(Exception e) {
            Log.w(LOG_TAG, "Error creating JSON from AdDetails: " + e.getLocalizedMessage());
        }
        return adDetailsJSON;
    }

    /**
     * Jackson names differ from the JSON keys above, for example "SlotName" here versus "slotName"
     * in toJSONObject.
     */
    @JsonProperty("SlotName")
    public String getSlotName() {
        return mSlotName;
    }

    @JsonProperty("SlotType")
    public LineItem.AdSlotType getSlotType() {
        return mSlotType;
    }

    @JsonProperty("CreativeType")
    public String getCreativeType() {
        return mCreativeType;
    }

    @JsonProperty("LineItemId")
    public long getLineItemId() {
        return mLineItemId;
    }

    @JsonProperty("CreativeId")
    public long getCreativeId() {
        return mCreativeId;
    }

    @JsonProperty("ProviderId")
    public String getProviderId() {
        return mProviderId;
    }

    @JsonProperty("Network")
    public String getNetwork() {
        return mNetwork;
    }

    @JsonProperty("AdGroupId")
    public String getAdGroupId() {
        return mAdGroupId;
    }

    @JsonProperty("AdUnitId")
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @JsonProperty("Revenue")
    public double getRevenue() {
        return mRevenue;
    }

    @JsonProperty("CurrencyType")
    public String getCurrencyType() {
        return mCurrencyType;
    }
}
