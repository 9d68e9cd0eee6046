/*
 * Holds the data needed to grant a user credit for viewing an ad slot result, which can be built
 * either from separate values or from a JSON string. toJson writes the same keys that the JSON
 * constructor reads, so a credit can be saved as a string and rebuilt later. The mutable fields
 * (impression id, provider payload, notification count, surface, line item and creative ids) can
 * be changed after construction. hasRequiredFields is the check for whether the signed claim data
 * is present.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents the data necessary to grant a user credit for viewing an AdSlotResult.
 */
public class IncentivizedCredit
{

    /**
     * These key names are shared by the JSON constructor and toJson, so renaming one changes both
     * the parsing and the serialized format.
     */
    public interface Json {
        public static final String REWARD_CLAIM = "w2eRewardClaim";
        public static final String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        public static final String PROVIDER_PAYLOAD = "w2eProviderPayload";
        public static final String PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        public static final String SLOT_NAME = "name";
        public static final String IMPRESSION_ID = "impressionId";
        public static final String NOTIFICATION_COUNT = "notificationCount";
        public static final String SURFACE_NAME = "surfaceName";
        public static final String LINE_ITEM_ID = "lineItemId";
        public static final String CREATIVE_ID = "creativeId";
    }

    /**
     * Fields marked final are fixed at construction, while the provider payload and its signature
     * can only be replaced together through updateProviderPayload.
     */
    private final String mAdSlotName;
    private String mImpressionId;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private String mProviderPayload;
    private String mProviderSignature;
    private int mNotificationCount = 0;
    private String mSurfaceName;
    private long mLineItemId;
    private long mCreativeId;
    /**
     * This flag is neither read by the JSON constructor nor written by toJson, so it resets to
     * false whenever a credit is rebuilt from a string.
     */
    private boolean mExpValidationReqInProgress;

    /**
     * Parameterized constructor for creating a new IncentivizedCredit.
     *
     * @param adSlotName
     * @param rewardClaim
     * @param rewardClaimSignature
     * @param providerPayload
     * @param providerSignature
     */
    public IncentivizedCredit(final String adSlotName,
                              final String rewardClaim,
                              final String rewardClaimSignature,
                              final String providerPayload,
                              final String providerSignature)
    {
        // This constructor leaves the impression id and surface name null and the counters at 0
        // until their setters are called.
        mAdSlotName = adSlotName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mProviderPayload = providerPayload;
        mProviderSignature = providerSignature;
    }

    public IncentivizedCredit(final String jsonString) throws JSONException
    {
        // Passing null for both overrides means the slot name and impression id are always taken
        // from the JSON.
        this(jsonString, null, null);
    }

    /**
     * JSON constructor for creating an IncentivizedCredit from an existing JSON object.
     *
     * @param jsonString
     * @throws org.json.JSONException
     */
    public IncentivizedCredit(final String jsonString, String adSlotNameOverride, String impressionIdOverride) throws JSONException
    {
        // A string that is not a valid JSON object throws JSONException here, before any field is
        // assigned.
        JSONObject adJson = new JSONObject(jsonString);

        // optString returns an empty string rather than null for a missing key, so these four
        // fields are never null after JSON parsing.
        mRewardClaim = adJson.optString(Json.REWARD_CLAIM);
        mRewardClaimSignature = adJson.optString(Json.REWARD_CLAIM_SIGNATURE);
        mProviderPayload = adJson.optString(Json.PROVIDER_PAYLOAD);
        mProviderSignature = adJson.optString(Json.PROVIDER_PAYLOAD_SIGNATURE);
        // An override is used only when it is non-empty; for example, an override of "" falls back
        // to the JSON "name" value.
        mAdSlotName = (TextUtils.isEmpty(adSlotNameOverride)) ? adJson.optString(Json.SLOT_NAME) : adSlotNameOverride;
        mImpressionId = (TextUtils.isEmpty(impressionIdOverride)) ? adJson.optString(Json.IMPRESSION_ID) : impressionIdOverride;
        // A missing count or id reads as 0.
        mNotificationCount = adJson.optInt(Json.NOTIFICATION_COUNT);
        // Unlike the other strings, a missing surface name stays null because of the explicit null
        // fallback.
        mSurfaceName = adJson.optString(Json.SURFACE_NAME, null);
        mLineItemId = adJson.optLong(Json.LINE_ITEM_ID);
        mCreativeId = adJson.optLong(Json.CREATIVE_ID);
    }

    public String getAdSlotName()
    {
        return mAdSlotName;
    }

    public String getRewardClaim()
    {
        return mRewardClaim;
    }

    public String getRewardClaimSignature()
    {
        return mRewardClaimSignature;
    }

    public String getProviderPayload()
    {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature()
    {
        return mProviderSignature;
    }

    public void updateProviderPayload(final String payload, final String signature)
    {
        mProviderPayload = payload;
        mProviderSignature = signature;
    }

    public void setImpressionId(final String newImpressionId)
    {
        mImpressionId = newImpressionId;
    }

    public String getImpressionId()
    {
        return mImpressionId;
    }

    /**
     * This is a pre-increment, so a count of 2 becomes 3 and 3 is returned.
     */
    public int incrementNotificationCount()
    {
        return ++mNotificationCount;
    }

    public int getNotificationCount()
    {
        return mNotificationCount;
    }

    public void setNotificationCount(final int notificationCount)
    {
        mNotificationCount = notificationCount;
    }

    public String getSurfaceName()
    {
        return mSurfaceName;
    }

    public void setSurfaceName(final String surfaceName)
    {
        mSurfaceName = surfaceName;
    }

    public long getLineItemId()
    {
        return mLineItemId;
    }

    public void setLineItemId(final long lineItemId)
    {
        mLineItemId = lineItemId;
    }

    public long getCreativeId()
    {
        return mCreativeId;
    }

    public void setCreativeId(final long creativeId)
    {
        mCreativeId = creativeId;
    }

    public boolean isExpValidationReqInProgress()
    {
        return mExpValidationReqInProgress;
    }

    public void setExpValidationReqInProgress(final boolean inProgress)
    {
        mExpValidationReqInProgress = inProgress;
    }

    /**
     * Each field is written under the key that the JSON constructor reads, apart from the
     * expiry-validation flag.
     */
    public JSONObject toJson()
    {
        JSONObjectBuilder incentivizedCreditJson = new JSONObjectBuilder();

        incentivizedCreditJson.put(Json.REWARD_CLAIM, getRewardClaim());
        incentivizedCreditJson.put(Json.REWARD_CLAIM_SIGNATURE, getRewardClaimSignature());
        incentivizedCreditJson.put(Json.PROVIDER_PAYLOAD, getProviderPayload());
        incentivizedCreditJson.put(Json.PROVIDER_PAYLOAD_SIGNATURE, getProviderPayloadSignature());
        incentivizedCreditJson.put(Json.SLOT_NAME, getAdSlotName());
        incentivizedCreditJson.put(Json.IMPRESSION_ID, getImpressionId());
        incentivizedCreditJson.put(Json.NOTIFICATION_COUNT, getNotificationCount());
        incentivizedCreditJson.put(Json.SURFACE_NAME, getSurfaceName());
        incentivizedCreditJson.put(Json.LINE_ITEM_ID, getLineItemId());
        incentivizedCreditJson.put(Json.CREATIVE_ID, getCreativeId());

        return incentivizedCreditJson.getJSONObject();
    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    /**
     * Only null counts as missing, so empty strings pass. A credit parsed from JSON therefore
     * always passes, while the five-argument constructor passes only if none of its arguments is
     * null.
     */
    public boolean hasRequiredFields()
    {
        return mAdSlotName != null
                && mRewardClaim != null
                && mRewardClaimSignature != null
                && mProviderPayload != null
                && mProviderSignature != null;
    }
}
