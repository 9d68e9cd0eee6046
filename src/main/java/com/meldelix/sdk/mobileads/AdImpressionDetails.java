/*
 * Records one ad impression attempt: slot, creative, line item, provider, network, ad group and
 * unit, and the attempt time. An instance is built either from a LineItem at the moment of the
 * attempt or from a JSON string. toString produces that JSON with the same keys, so an instance
 * can be stored as text and read back.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Date;

import org.json.JSONObject;

public class AdImpressionDetails
{
    public static final String LOG_TAG = "AdImpressionDetails";

    private static final String KEY_IMPRESSION_ID = "impressionId";
    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_ATTEMPT_DATE = "attemptDate";

    private static final String KEY_AD_GROUP_ID = "adGroupId";
    private static final String KEY_AD_UNIT_ID = "adUnitId";

    private String mImpressionId;
    private String mSlotName;
    private LineItem.AdSlotType mSlotType;
    private String mCreativeType;
    private long mLineItemId;
    private long mCreativeId;
    private String mProviderId;
    private String mNetwork;
    private Date mAttemptDate;
    private String mAdGroupId;
    private String mAdUnitId;

    /**
     * A null lineItem returns early, leaving every field null or 0, including the slot type and
     * the attempt date.
     */
    public AdImpressionDetails(LineItem lineItem, String network, String adGroupId, String adUnitId)
    {
        if(lineItem == null) return;

        mImpressionId = lineItem.getImpressionId();
        mSlotName = lineItem.getAdSlotName();
        mSlotType = lineItem.getAdSlotType();
        LineItem.AdCreativeType adCreativeType = lineItem.getAdCreativeType();
        if(adCreativeType != null)
        {
            // Kept as a string; a null creative type leaves the field null.
            mCreativeType = adCreativeType.toString();
        }
        mLineItemId = lineItem.getLineItemId();
        mCreativeId = lineItem.getCreativeId();
        mProviderId = lineItem.getProviderId();

        mNetwork = network;
        // The attempt time is taken when this object is constructed, not from the line item.
        mAttemptDate = new Date();
        mAdGroupId = adGroupId;
        mAdUnitId = adUnitId;
    }

    public AdImpressionDetails(String encodedDetails)
    {
        try
        {
            JSONObject detailsObj = new JSONObject(encodedDetails);

            // optString with a null fallback keeps absent keys null. optLong falls back to 0, so a
            // missing attemptDate becomes the epoch.
            mImpressionId = detailsObj.optString(KEY_IMPRESSION_ID, null);
            mSlotName = detailsObj.optString(KEY_SLOT_NAME, null);
            // A missing slot type defaults to Interstitial. An unrecognized name makes valueOf
            // throw IllegalArgumentException, which the catch logs, leaving this and all later
            // fields unset.
            mSlotType = LineItem.AdSlotType.valueOf(detailsObj.optString(KEY_SLOT_TYPE, LineItem.AdSlotType.Interstitial.toString()));
            mCreativeType = detailsObj.optString(KEY_CREATIVE_TYPE, null);
            mLineItemId = detailsObj.optLong(KEY_LINE_ITEM_ID);
            mCreativeId = detailsObj.optLong(KEY_CREATIVE_ID);
            mProviderId = detailsObj.optString(KEY_PROVIDER_ID, null);
            mNetwork = detailsObj.optString(KEY_NETWORK, null);
            mAttemptDate = new Date(detailsObj.optLong(KEY_ATTEMPT_DATE));
            mAdGroupId = detailsObj.optString(KEY_AD_GROUP_ID, null);
            mAdUnitId = detailsObj.optString(KEY_AD_UNIT_ID, null);
        }
        catch (Exception e)
        {
            // Any parse failure, including malformed JSON, leaves a partly or fully empty object
            // instead of propagating.
            Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String toString()
    {
        // toJSONObject always returns an object, so this yields the JSON text that the String
        // constructor parses.
        return String.valueOf(toJSONObject());
    }

    public JSONObject toJSONObject()
    {
        JSONObject result = new JSONObject();
        try
        {
            // JSONObject.put with a null value removes the key, so null fields are absent from the
            // output and read back as null through the optString fallbacks.
            result.put(KEY_IMPRESSION_ID, mImpressionId);
            result.put(KEY_SLOT_NAME, mSlotName);
            // For an instance built from a null LineItem, mSlotType is null and this throws. The
            // exception is caught, and the returned object holds only what was put before it.
            result.put(KEY_SLOT_TYPE, mSlotType.toString());
            result.put(KEY_CREATIVE_TYPE, mCreativeType);
            result.put(KEY_CREATIVE_ID, mCreativeId);
            result.put(KEY_LINE_ITEM_ID, mLineItemId);
            result.put(KEY_PROVIDER_ID, mProviderId);
            result.put(KEY_NETWORK, mNetwork);
            // Stored as epoch milliseconds, which the String constructor turns back into a Date.
            result.put(KEY_ATTEMPT_DATE, mAttemptDate.getTime());
            result.put(KEY_AD_GROUP_ID, mAdGroupId);
            result.put(KEY_AD_UNIT_ID, mAdUnitId);
            return result;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " + e.getLocalizedMessage());
        }
        return result;
    }

    public String getImpressionId()
    {
        return mImpressionId;
    }

    public String getSlotName()
    {
        return mSlotName;
    }

    public LineItem.AdSlotType getSlotType()
    {
        return mSlotType;
    }

    public String getCreativeType()
    {
        return mCreativeType;
    }

    public long getLineItemId()
    {
        return mLineItemId;
    }

    public long getCreativeId()
    {
        return mCreativeId;
    }

    public String getProviderId()
    {
        return mProviderId;
    }

    public String getNetwork()
    {
        return mNetwork;
    }

    public Date getAttemptDate()
    {
        return mAttemptDate;
    }

    public String getAdGroupId() {
        return mAdGroupId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}
