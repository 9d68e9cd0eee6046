/*
 * Turns an ad-server JSON response for one ad slot into LineItem objects, each holding slot
 * settings, one line item's identity, targeting and caps, and the details of its first creative.
 * getAdsWithRequestId builds one LineItem per entry of the slot's lineItems array. For each entry
 * the constructor reads the slot fields, then the reward flag comes from the entry's first
 * creative, then reward and localization data come from the slot object. Last, the line item
 * fields and creative are read, and the creative's adSlotOverrides are layered over the slot
 * values. getAdForCreativeAdapter instead reads a single object as both slot and line item. After
 * parsing, only the load-attempt flag, request id, impression id and slot type change.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.expression.Expression;
import com.meldelix.sdk.mobileads.expression.ExpressionSerializer;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamItem;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two instances are equal when creative id, creative type and slot name match. Line item id,
 * request id and impression id play no part, so line items that share a creative in the same slot
 * compare equal.
 */
public class LineItem {

    /**
     * Starting value of mRotationInterval as well as the rotation cap used when the slot JSON has
     * no rotationCap. A LineItem built from null JSON keeps this 0 as its rotation interval.
     */
    private static final int DEFAULT_ROTATION_CAP = 0;
    /**
     * Toast duration used when neither a plain nor a nested toastDuration value is present.
     */
    private static final int DEFAULT_TOAST_DURATION = 5;

    /**
     * Slot-level settings. The constructor stores -1 in most int fields when their key is absent,
     * and overrides can later replace them.
     */
    private int mPrecacheTTL;
    private int mLoadTimeout;
    private String mSlotName;
    private int mRotationInterval = DEFAULT_ROTATION_CAP;
    private int mRotationCap;
    private int mPrestitialLoadInterval;
    private AdSlotType mType;
    private String mIncentivizedActivityId;

    /**
     * Line-item and creative values, filled by parseLineItemAndCreatives and parseCreative.
     */
    private int mLineItemId;
    private String mImpressionId;
    private int mCreativeId;
    private AdCreativeType mCreativeType;
    private String mProviderId;
    private int mProviderTimeout;
    private String mRedirectURL;
    private int mDuration;
    /**
     * parseCreative appends to these two lists and never clears them, so they hold exactly one
     * creative's entries only because each LineItem is parsed once.
     */
    private final ArrayList<AdContent> mAdContents = new ArrayList<>();
    private final ArrayList<String> mTrackingUrls = new ArrayList<>();
    private String mRequestId;
    private int mCloseDelay;
    private IncentivizedCredit mIncentivizedCredit;
    private Map<String, String> mIncentivizedLocalizationMap;
    private JSONObject mIncentivizedLocalizationJsonObject;
    private double mCPM;
    private IncentivizedReward mIncentivizedReward;
    private int mToastDuration;
    private boolean mInternalFeaturesAccess;
    private boolean mClickThroughEnabled;
    private boolean mCloseAdOnClickthrough;
    private boolean mUseThirdPartyRefreshRate;
    /**
     * Set by onAttemptedLoad and cleared by resetAttemptedLoad or
     * overrideRequestIdAndResetAttemptedLoad.
     */
    private boolean mHasAttemptedLoad;
    /**
     * Copied from the incentivized flag of the first creative. It is one of the two inputs to
     * isIncentivized.
     */
    private boolean mRewardCreative = false;

    private Expression mClientTargeting;
    private Map<String, TargetingParamItem> mThirdPartyTargetingParam;
    private Map<String, TargetingParamItem> mFirstPartyTargetingParam;

    /**
     * Caps default to 0 when the line item JSON omits them.
     */
    private long mImpressionCap;
    private long mEventCap;
    private long mEventDailyCap;
    private int mPriority;

    /**
     * Keys read from each line item object.
     */
    public interface LineItemJson {
        String CPM = "cpm";

        String ID = "id";
        String IMPRESSION_ID = "impressionId";
        String CREATIVES = "creatives";

        String CLIENT_TARGETING = "clientTargeting";
        String THIRD_PARTY_TARGETING = "3pTargeting";
        String FIRST_PARTY_TARGETING = "1pTargeting";

        String IMPRESSION_CAP = "impressionCap";
        String EVENT_CAP = "eventCap";
        String EVENT_DAILY_CAP = "eventDailyCap";
        String PRIORITY = "priority";
    }

    /**
     * Keys read from the first creative object of a line item.
     */
    public interface CreativeJson {
        String ID = "id";
        String TYPE = "type";
        String CONTENTS = "contents";
        String TRACKING_URLS = "trackingURLs";
        String REDIRECT = "redirect";
        String DURATION = "duration";
        String PROVIDER_ID = "providerId";
        String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";
        String AD_SLOT_OVERRIDES = "adSlotOverrides";
        String INCENTIVIZED = "incentivized";
        String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";
        String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";
    }

    /**
     * Keys read from the slot object and from adSlotOverrides. The plural rotation keys are only
     * looked up in overrides, where they may hold an array whose first element carries the number
     * under "value".
     */
    public interface AdSlotJson {
        String REQUEST_ID = "requestId";
        String LINE_ITEMS = "lineItems";
        String NAME = "name";
        String ROTATION_INTERVAL = "rotationInterval";
        String ROTATION_CAP = "rotationCap";
        String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";
        String TYPE = "type";
        String ROTATION_INTERVALS = "rotationIntervals";
        String ROTATION_CAPS = "rotationCaps";
        String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";
        String LOAD_TIMEOUT = "loadTimeout";
        String W2E_REWARD_CLAIM = "w2eRewardClaim";
        String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";
        String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        String W2E_ACTIVITY_ID = "w2eActivityId";
        String VALUE = "value";
        String W2E_REWARD = "w2eRewards";
        String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";
        String TOAST_DURATION = "toastDuration";
        String PROVIDER_TIMEOUT = "providerTimeout";
        String CLICK_THROUGH_ENABLED = "clickThroughEnabled";
        String PRECACHE_TTL = "precacheTTL";
    }

    /**
     * Keys read from the first element of the w2eRewards array.
     */
    private interface IncentivizedRewardJson {
        String TYPE = "type";
        String VALUE = "value";
        String VALIDITY = "validity";
        String VALIDITYSIGNATURE = "validitySignature";
    }

    public interface W2ELocalizationMapJson {
        String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
        String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
        String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
    }

    /**
     * Reads only slot-level settings. Line item and creative fields are filled later by the static
     * parsers. A null object leaves every field at its declared default, including a null slot
     * name.
     */
    public LineItem(JSONObject jsonResponse, String requestId) throws JSONException {
        if (jsonResponse == null) {
            return;
        }
        mRequestId = requestId;
        // getString throws JSONException when the slot has no name, so a nameless slot aborts
        // parsing.
        mSlotName = jsonResponse.getString(AdSlotJson.NAME);
        mRotationInterval = jsonResponse.optInt(AdSlotJson.ROTATION_INTERVAL, -1);
        mPrestitialLoadInterval = jsonResponse.optInt(AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);
        mRotationCap = jsonResponse.optInt(AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);
        // A missing or unrecognized type yields null, and later code checks for that null before
        // reading the type's key.
        mType = AdSlotType.getByKey(jsonResponse.optString(AdSlotJson.TYPE));
        mCloseDelay = jsonResponse.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
        mLoadTimeout = jsonResponse.optInt(AdSlotJson.LOAD_TIMEOUT, -1);
        // Accepts either a plain number or an array whose first object has a "value" entry. See
        // optIntFromNestedValue.
        mProviderTimeout = optIntFromNestedValue(jsonResponse, AdSlotJson.PROVIDER_TIMEOUT, -1);
        mToastDuration = optIntFromNestedValue(jsonResponse, AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION);
        // The field itself is the fallback, so a fresh instance defaults to false.
        mClickThroughEnabled =
            optBooleanFromNestedValue(jsonResponse, AdSlotJson.CLICK_THROUGH_ENABLED, mClickThroughEnabled);
        mPrecacheTTL = optIntFromNestedValue(jsonResponse, AdSlotJson.PRECACHE_TTL, -1);
    }

    /**
     * Returns an empty list when the slot has no lineItems array. Each entry gets its own LineItem
     * built from the same slot object, so overrides applied to one item never leak into another.
     */
    public static List<LineItem> getAdsWithRequestId(JSONObject jsonResponse, String requestId)
        throws JSONException {
        List<LineItem> ads = new ArrayList<>();
        JSONArray adsArray = jsonResponse.optJSONArray(AdSlotJson.LINE_ITEMS);
        if (adsArray != null) {
            for (int i = 0; i < adsArray.length(); i++) {
                LineItem ad = new LineItem(jsonResponse, requestId);
                JSONObject adObject = adsArray.getJSONObject(i);
                // Must run before parseIncentivization, because isIncentivized reads
                // mRewardCreative set here.
                parseRewardEligibility(ad, adObject);
                // Reward claim, activity id and rewards come from the slot object, not from the
                // line item entry.
                parseIncentivization(ad, jsonResponse);
                // Runs even for non-incentivized items. For incentivized ones it repeats what
                // parseIncentivization already set from the same object.
                parseLocalizationMap(ad, jsonResponse);

                // Runs last so creative-level adSlotOverrides win over slot and reward values read
                // above, and so the credit gets the final impression id.
                parseLineItemAndCreatives(ad, adObject);
                ads.add(ad);
            }
        }
        return ads;
    }

    /**
     * The one object supplies slot settings, request id and line item fields. The credit is handed
     * in rather than parsed, and no reward-eligibility step runs, so only a Rewarded slot type
     * makes the result incentivized. Returns null for null input.
     */
    public static LineItem getAdForCreativeAdapter(JSONObject jsonResponse, IncentivizedCredit incentivizedCredit) throws JSONException {
        if (jsonResponse == null) {
            return null;
        }

        // Throws JSONException when requestId is missing.
        String requestId = jsonResponse.getString(AdSlotJson.REQUEST_ID);
        LineItem ad = new LineItem(jsonResponse, requestId);
        ad.mIncentivizedCredit = incentivizedCredit;
        parseLineItemAndCreatives(ad, jsonResponse);
        return ad;
    }

    /**
     * Reads only the first object of w2eLocalizationMaps. When that array or its first object is
     * absent, existing localization fields are left as they were.
     */
    private static void parseLocalizationMap(LineItem ad, JSONObject jsonResponse) {
        if ((jsonResponse.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null) &&
            (jsonResponse.optJSONArray(
                AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null)) {
            ad.mIncentivizedLocalizationJsonObject =
                jsonResponse.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
            ad.mIncentivizedLocalizationMap = ad.createWatchToEarnLocalizationMap();
        }
    }

    /**
     * getJSONArray throws when creatives is missing. An empty array leaves mRewardCreative false.
     * Only the first creative's flag counts.
     */
    private static void parseRewardEligibility(LineItem ad, JSONObject jsonResponse) throws JSONException {
        if (jsonResponse != null) {
            JSONArray lineItemCreatives = jsonResponse.getJSONArray(LineItemJson.CREATIVES);

            if (lineItemCreatives != null && lineItemCreatives.length() > 0) {
                ad.mRewardCreative =
                    lineItemCreatives.getJSONObject(0).optBoolean(CreativeJson.INCENTIVIZED, false);
            }
        } else {
            throw new JSONException("line item json is null");
        }
    }

    /**
     * Does nothing for non-incentivized items. Otherwise it builds the credit from the slot's
     * claim and payload strings, which come back empty when missing. Throws on null input.
     */
    private static void parseIncentivization(LineItem ad, JSONObject jsonResponse) throws JSONException {
        if (jsonResponse != null) {
            if (ad.isIncentivized()) {
                ad.mIncentivizedCredit =
                    new IncentivizedCredit(ad.mSlotName,
                        jsonResponse.optString(AdSlotJson.W2E_REWARD_CLAIM),
                        jsonResponse.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),
                        jsonResponse.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD),
                        jsonResponse.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE));
                ad.mIncentivizedActivityId =
                    jsonResponse.optString(AdSlotJson.W2E_ACTIVITY_ID);

                // Only the first reward object is used. Without one, mIncentivizedReward stays
                // null.
                if (jsonResponse.optJSONArray(AdSlotJson.W2E_REWARD) != null
                    && jsonResponse.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0)
                    != null) {

                    JSONObject incentivizedReward = jsonResponse.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
                    ad.mIncentivizedReward = new IncentivizedReward(incentivizedReward.optString(IncentivizedRewardJson.TYPE),
                        incentivizedReward.optString(IncentivizedRewardJson.VALUE),
                        incentivizedReward.optString(IncentivizedRewardJson.VALIDITY),
                        incentivizedReward.optString(IncentivizedRewardJson.VALIDITYSIGNATURE));
                }

                if (jsonResponse.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && jsonResponse
                    .getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP)
                    .optJSONObject(0) != null) {
                    ad.mIncentivizedLocalizationJsonObject =
                        jsonResponse.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
                    ad.mIncentivizedLocalizationMap = ad.createWatchToEarnLocalizationMap();
                }
            }
        } else {
            throw new JSONException("json response is null");
        }
    }

    /**
     * id, impressionId and priority are required and throw JSONException when absent. Targeting
     * blocks are optional and are passed to their serializers as null when missing.
     */
    private static void parseLineItemAndCreatives(LineItem ad, JSONObject jsonResponse)
        throws JSONException {
        ad.mLineItemId = jsonResponse.getInt(LineItemJson.ID);
        ad.mImpressionId = jsonResponse.getString(LineItemJson.IMPRESSION_ID);

        ad.mClientTargeting = ExpressionSerializer.fromJson(jsonResponse.optJSONObject(LineItemJson.CLIENT_TARGETING));
        ad.mThirdPartyTargetingParam =
            new TargetingParamSerializer()
                .fromJSON(jsonResponse.optJSONObject(LineItemJson.THIRD_PARTY_TARGETING));

        ad.mFirstPartyTargetingParam =
            new TargetingParamSerializer()
                .fromJSON(jsonResponse.optJSONObject(LineItemJson.FIRST_PARTY_TARGETING));

        // Unpack the cap and cpm values from the JSON object and set them on the line item
        ad.mImpressionCap = jsonResponse.optLong(LineItemJson.IMPRESSION_CAP, 0);
        ad.mEventCap = jsonResponse.optLong(LineItemJson.EVENT_CAP, 0);
        ad.mEventDailyCap = jsonResponse.optLong(LineItemJson.EVENT_DAILY_CAP, 0);
        ad.mPriority = jsonResponse.getInt(LineItemJson.PRIORITY);
        // cpm falls back to 0.0 when absent or not numeric.
        ad.mCPM = jsonResponse.optDouble(LineItemJson.CPM, (double)0);


        // getJSONArray throws when creatives is missing, so a line item with no creatives key
        // fails to parse.
        JSONArray creativesArray = jsonResponse.getJSONArray(LineItemJson.CREATIVES);
        // Only the first creative is parsed; its ad slot overrides are applied on top of the slot values
        if (creativesArray != null && creativesArray.length() > 0) {
            JSONObject creativeObject = creativesArray.getJSONObject(0);
            ad.parseCreative(creativeObject);
            ad.setOverridesIfPresent(creativeObject.optJSONObject(CreativeJson.AD_SLOT_OVERRIDES));
        }
        // Runs after overrides, because setOverridesIfPresent may replace the credit with a new
        // object that would otherwise miss the impression id.
        if (ad.mIncentivizedCredit != null) {
            ad.mIncentivizedCredit.setImpressionId(ad.mImpressionId);
        }
    }


    /**
     * Creative id and type are required. An unknown type string gives a null mCreativeType. A
     * missing redirect stays null rather than empty, and a missing duration becomes -1.
     */
    private void parseCreative(JSONObject creativeResponse) throws JSONException {
        if (creativeResponse != null) {
            mCreativeId = creativeResponse.getInt(CreativeJson.ID);
            mCreativeType = AdCreativeType.getByKey(creativeResponse.getString(CreativeJson.TYPE));
            mRedirectURL = creativeResponse.optString(CreativeJson.REDIRECT, null);
            mDuration = creativeResponse.optInt(CreativeJson.DURATION, -1);
            mProviderId = creativeResponse.optString(CreativeJson.PROVIDER_ID);
            mInternalFeaturesAccess = creativeResponse.optBoolean(CreativeJson.INTERNAL_FEATURES_ACCESS, false);
            mCloseAdOnClickthrough = creativeResponse.optBoolean(CreativeJson.CLOSE_AD_ON_CLICKTHROUGH, false);
            mUseThirdPartyRefreshRate = creativeResponse.optBoolean(CreativeJson.USE_THIRD_PARTY_REFRESH_RATE, false);

            JSONArray contentsArray = creativeResponse.optJSONArray(CreativeJson.CONTENTS);
            if (contentsArray != null) {
                int count = contentsArray.length();
                for (int i = 0; i < count; i++) {
                    // getJSONObject throws on a non-object entry, which aborts the whole parse.
                    JSONObject contentObject = contentsArray.getJSONObject(i);
                    AdContent adContent = new AdContent(contentObject);
                    mAdContents.add(adContent);
                }
            }

            JSONArray trackingUrlsArray = creativeResponse.optJSONArray(CreativeJson.TRACKING_URLS);
            if (trackingUrlsArray != null) {
                int count = trackingUrlsArray.length();
                for (int i = 0; i < count; i++) {
                    String url = trackingUrlsArray.getString(i);
                    mTrackingUrls.add(url);
                }
            }
        } else {
            throw new JSONException("creative json is null");
        }
    }

    @Deprecated
    public void setAdSlotType(AdSlotType type) {
        mType = type;
    }

    /**
     * Each value falls back to its current one, so a key absent from overrides keeps the slot
     * value. Example: slot rotationInterval 30 with overrides {"rotationIntervals":[{"value":60}]}
     * gives 60, while overrides without that key keep 30. A null argument changes nothing.
     */
    public void setOverridesIfPresent(JSONObject jsonOverrides) {
        if (jsonOverrides != null) {
            mRotationInterval =
                optIntFromNestedValue(jsonOverrides, AdSlotJson.ROTATION_INTERVALS,
                    getRotationInterval());
            mRotationCap =
                optIntFromNestedValue(jsonOverrides, AdSlotJson.ROTATION_CAPS, getRotationCap());
            // The type is only overridden when the slot already had one, since its key serves as
            // the fallback. An unknown override type string sets the type to null.
            if (getAdSlotType() != null) {
                mType = AdSlotType.getByKey(
                    jsonOverrides.optString(AdSlotJson.TYPE, getAdSlotType().getKey()));
            }

            mCloseDelay =
                jsonOverrides.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, getInterstitialCloseDelay());
            mLoadTimeout = jsonOverrides.optInt(AdSlotJson.LOAD_TIMEOUT, getLoadTimeout());

            mProviderTimeout = optIntFromNestedValue(jsonOverrides, AdSlotJson.PROVIDER_TIMEOUT,
                getProviderTimeout());
            mToastDuration = optIntFromNestedValue(jsonOverrides, AdSlotJson.TOAST_DURATION,
                getToastDuration());
            mClickThroughEnabled =
                optBooleanFromNestedValue(jsonOverrides, AdSlotJson.CLICK_THROUGH_ENABLED,
                    isClickThroughEnabled());
            mPrecacheTTL =
                optIntFromNestedValue(jsonOverrides, AdSlotJson.PRECACHE_TTL, getPrecacheTTL());
            // Localization from overrides replaces slot localization only when overrides has a
            // w2eLocalizationMaps entry.
            parseLocalizationMap(this, jsonOverrides);
            // Checked after the type override, so an override to the rewarded type makes the item
            // incentivized here. Each credit field falls back to the existing credit's value, so
            // this branch reads from the credit already set.
            if (isIncentivized()) {
                mIncentivizedCredit =
                    new IncentivizedCredit(mSlotName,
                        jsonOverrides.optString(AdSlotJson.W2E_REWARD_CLAIM,
                            getIncentivizedCredit().getRewardClaim()),
                        jsonOverrides.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE,
                            getIncentivizedCredit().getRewardClaimSignature()),
                        jsonOverrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD,
                            getIncentivizedCredit().getProviderPayload()),
                        jsonOverrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE,
                            getIncentivizedCredit().getProviderPayloadSignature()));
                mIncentivizedActivityId =
                    jsonOverrides.optString(AdSlotJson.W2E_ACTIVITY_ID, getW2EActivityId());

                // Replaces the slot-level reward only when overrides carries its own first reward
                // object.
                if (jsonOverrides.optJSONArray(AdSlotJson.W2E_REWARD) != null
                    && jsonOverrides.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(
                    0) != null) {

                    JSONObject incentivizedReward = jsonOverrides.optJSONArray(AdSlotJson.W2E_REWARD)
                        .optJSONObject(0);
                    mIncentivizedReward =
                        new IncentivizedReward(incentivizedReward.optString(IncentivizedRewardJson.TYPE),
                            incentivizedReward.optString(IncentivizedRewardJson.VALUE),
                            incentivizedReward.optString(IncentivizedRewardJson.VALIDITY),
                            incentivizedReward.optString(IncentivizedRewardJson.VALIDITYSIGNATURE));
                }
            }
        }
    }

    /**
     * Returns the first element when the key holds a non-empty array of objects, else null. A
     * plain number or string under the key also gives null, because optJSONArray returns null for
     * non-array values.
     */
    private JSONObject getFirstTargetingObject(JSONObject overrides, String objectName) {
        JSONArray objectArray = overrides.optJSONArray(objectName);
        JSONObject obj = null;
        if (objectArray != null && objectArray.length() > 0) {
            obj = objectArray.optJSONObject(0);
        }
        return obj;
    }

    /**
     * Example: {"providerTimeout":[{"value":3000}]} and {"providerTimeout":3000} both give 3000.
     * An array whose first object lacks "value" falls to the plain read, which returns the default
     * because the value is an array.
     */
    private int optIntFromNestedValue(JSONObject overrides, String nestedName, int defaultValue) {
        int returnValue;
        JSONObject objectJson = getFirstTargetingObject(overrides, nestedName);
        if (objectJson != null && objectJson.has(AdSlotJson.VALUE)) {
            returnValue = objectJson.optInt(AdSlotJson.VALUE, defaultValue);
        } else {
            returnValue = overrides.optInt(nestedName, defaultValue);
        }
        return returnValue;
    }

    /**
     * Same lookup order as optIntFromNestedValue, for booleans.
     */
    private boolean optBooleanFromNestedValue(JSONObject overrides, String nestedName,
        boolean defaultValue) {
        boolean returnValue;
        JSONObject objectJson = getFirstTargetingObject(overrides, nestedName);
        if (objectJson != null && objectJson.has(AdSlotJson.VALUE)) {
            returnValue = objectJson.optBoolean(AdSlotJson.VALUE, defaultValue);
        } else {
            returnValue = overrides.optBoolean(nestedName, defaultValue);
        }
        return returnValue;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    public int getRotationCap() {
        return mRotationCap;
    }

    public int getInterstitialCloseDelay() {
        return mCloseDelay;
    }

    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    public int getLoadTimeout() {
        return mLoadTimeout;
    }

    public AdSlotType getAdSlotType() {
        return mType;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public AdCreativeType getAdCreativeType() {
        return mCreativeType;
    }

    /**
     * Scans contents in order. The first CONTENT-class entry whose sub-type is png, jpeg or gif
     * returns Image, and html returns Rich. Entries with other or unknown sub-types are skipped.
     * With no match, the declared creative type is returned.
     */
    public AdCreativeType getSubTypeAdCreativeType() {
        for (AdContent adContent : mAdContents) {
            if (AdContent.ContentClass.CONTENT.equals(adContent.getContentClass())) {
                DAPContentType contentType = DAPContentType.getByKey(adContent.getSubType());
                if (contentType == null) {
                    continue;
                }
                switch (contentType) {
                    case PNG:
                    case JPEG:
                    case GIF:
                        return AdCreativeType.Image;
                    case HTML:
                        return AdCreativeType.Rich;
                    default:
                        // do nothing
                        break;
                }
            }
        }

        return mCreativeType;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * An empty provider id, which optString gives when the key is missing, is reported as null.
     */
    public String getProviderId() {
        return (mProviderId != null && mProviderId.length() > 0) ? mProviderId : null;
    }

    public int getProviderTimeout() {
        return mProviderTimeout;
    }

    public int getPrecacheTTL() { return mPrecacheTTL; }

    /**
     * Returns the internal list itself, so callers that modify it change this line item.
     */
    public List<AdContent> getAdContents() {
        return mAdContents;
    }

    public List<String> getTrackingUrls() {
        return mTrackingUrls;
    }

    /**
     * Cmp and MediationDebugger creatives count as having content even with no contents entries.
     */
    public boolean hasAdContent() {
        return AdCreativeType.Cmp.equals(getAdCreativeType()) ||
            AdCreativeType.MediationDebugger.equals(getAdCreativeType()) ||
            getAdContents() != null && getAdContents().size() > 0;
    }

    public AdContent getFirstAdContent() {
        return hasAdContent() ? getAdContents().get(0) : null;
    }

    public Expression getClientTargeting() {
        return mClientTargeting;
    }

    public boolean hasClientTargeting() {
        return getClientTargeting() != null;
    }

    public Map<String, TargetingParamItem> getThirdPartyTargeting() {
        return mThirdPartyTargetingParam;
    }

    public Map<String, TargetingParamItem> getFirstPartyTargeting() {
        return mFirstPartyTargetingParam;
    }

    /**
     * Null when either the targeting map or its entry for the key is missing.
     */
    private Map<String, String> getCustomTargetingKeyValuePairs(
        Map<String, TargetingParamItem> targetingParams, String key) {
        if (targetingParams == null) {
            return null;
        }
        TargetingParamItem param = targetingParams.get(key);
        return param != null ? param.getTargetingKeyValuePairs() : null;
    }

    /**
     * Always returns a new, non-null map. Third-party pairs are added after first-party pairs, so
     * on a shared key the third-party value wins. For example, first {a:1,b:2} and third {b:3}
     * give {a:1,b:3}.
     */
    public Map<String, String> getTargetingParams(String key) {
        Map<String, String> target = new HashMap<>();
        Map<String, String> firstPartyMap = getCustomTargetingKeyValuePairs(getFirstPartyTargeting(), key);
        if (firstPartyMap != null) {
            target.putAll(firstPartyMap);
        }
        Map<String, String> thirdPartyMap = getCustomTargetingKeyValuePairs(
            getThirdPartyTargeting(), key);
        if (thirdPartyMap != null) {
            target.putAll(thirdPartyMap);
        }
        return target;
    }

    public IncentivizedReward getIncentivizedReward() {
        return mIncentivizedReward;
    }

    /**
     * Null when no localization object was parsed or the key is missing.
     */
    public String getWatchToEarnLocalizedValue(String key) {
        if (mIncentivizedLocalizationJsonObject == null) {
            return null;
        } else {
            return mIncentivizedLocalizationJsonObject.optString(key, null);
        }
    }

    /**
     * Copies every key of the first localization object into a String map, using optString to turn
     * non-string values into their text form.
     */
    private Map<String, String> createWatchToEarnLocalizationMap() {
        if (mIncentivizedLocalizationJsonObject != null) {
            Map<String, String> localizationMap = new HashMap<>();
            Iterator<String> JSONKeys = mIncentivizedLocalizationJsonObject.keys();
            while (JSONKeys.hasNext()) {
                String key = JSONKeys.next();
                localizationMap.put(key, getWatchToEarnLocalizedValue(key));
            }
            return localizationMap;
        } else {
            return null;
        }
    }

    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mIncentivizedLocalizationMap;
    }

    public JSONObject getWatchToEarnLocalizationMapJson() {
        return mIncentivizedLocalizationJsonObject;
    }

    public IncentivizedCredit getIncentivizedCredit() {
        return mIncentivizedCredit;
    }

    public String getW2EActivityId() {
        return mIncentivizedActivityId;
    }

    /**
     * True when the first creative was flagged incentivized or the slot type, after any override,
     * is Rewarded.
     */
    public boolean isIncentivized() {
        return mRewardCreative || mType == AdSlotType.Rewarded;
    }

    public int getToastDuration() {
        return mToastDuration;
    }

    public boolean hasAttemptedLoad() {
        return mHasAttemptedLoad;
    }

    public void onAttemptedLoad() {
        mHasAttemptedLoad = true;
    }

    /**
     * The impression id is set to the new request id as well, and the load-attempt flag is cleared
     * so the item can be loaded again.
     */
    public void overrideRequestIdAndResetAttemptedLoad(final String requestId) {
        mRequestId = requestId;
        mImpressionId = requestId;
        resetAttemptedLoad();
    }

    public void resetAttemptedLoad() {
        mHasAttemptedLoad = false;
    }

    public boolean hasInternalFeaturesAccess() {
        return mInternalFeaturesAccess;
    }

    public boolean isClickThroughEnabled() {
        return mClickThroughEnabled;
    }

    public boolean shouldCloseOnClickthrough() {
        return mCloseAdOnClickthrough;
    }

    public boolean getUseThirdPartyRefreshRate() {
        return mUseThirdPartyRefreshRate;
    }

    public long getImpressionCap() {
        return mImpressionCap;
    }

    public long getEventCap() {
        return mEventCap;
    }

    public long getEventDailyCap() {
        return mEventDailyCap;
    }

    public int getPriority() {
        return mPriority;
    }

    public double getCPM() {
        return mCPM;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LineItem other = (LineItem) obj;
        if (mCreativeId != other.mCreativeId) {
            return false;
        }
        if (mCreativeType != other.mCreativeType) {
            return false;
        }
        if (mSlotName == null) {
            if (other.mSlotName != null) {
                return false;
            }
        } else if (!mSlotName.equals(other.mSlotName)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same three fields as equals, keeping equal objects' hashes equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCreativeId;
        result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
        result = prime * result + ((mSlotName == null) ? 0 : mSlotName.hashCode());
        return result;
    }

    /**
     * Slot types keyed by the JSON type string. Matching in getByKey is exact and case-sensitive.
     */
    public enum AdSlotType {
        Banner("banner"),
        Interstitial("interstitial"),
        Prestitial("prestitial"),
        Rewarded("rewarded"),
        CustomContent("customcontent"),
        DynamicAdPlacement("dynamicAdPlacement"),
        Configuration("zacConfiguration");

        private final String mKey;

        AdSlotType(String jsonValue) {
            mKey = jsonValue;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Returns null when no key matches, including for a null argument.
         */
        public static AdSlotType getByKey(String jsonValue) {
            for (AdSlotType type : AdSlotType.values()) {
                if (type.getKey().equals(jsonValue)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Creative types keyed by the upper-case JSON type string.
     */
    public enum AdCreativeType {
        Image("IMAGE"),
        Video("VIDEO"),
        Rich("RICH"),
        ThirdParty("THIRDPARTY"),
        Dap("DAP"),
        DapWithFullscreenAd("DAP_WITH_FULLSCREEN_AD"),
        Configuration("ZAC_CONFIGURATION"),
        Cmp("CMP"),
        MediationDebugger("MEDIATION_DEBUGGER");

        private String mKey;

        AdCreativeType(String jsonValue) {
            mKey = jsonValue;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Exact, case-sensitive match, or null.
         */
        public static AdCreativeType getByKey(String jsonValue) {
            for (AdCreativeType type : AdCreativeType.values()) {
                if (type.getKey().equals(jsonValue)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Content sub-types that getSubTypeAdCreativeType maps to Image or Rich. They are matched
     * against lower-case strings.
     */
    private enum DAPContentType {
        PNG("png"),
        JPEG("jpeg"),
        GIF("gif"),
        HTML("html");

        private final String mJsonValue;

        DAPContentType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Null on no match, which getSubTypeAdCreativeType treats as skip.
         */
        public static DAPContentType getByKey(String jsonValue) {
            for (DAPContentType dapContentType : DAPContentType.values()) {
                if (dapContentType.getKey().equals(jsonValue)) {
                    return dapContentType;
                }
            }
            return null;
        }

        public String getKey() {
            return mJsonValue;
        }
    }
}
