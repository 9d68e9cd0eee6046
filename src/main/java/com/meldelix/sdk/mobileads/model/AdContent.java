/*
 * Builds an immutable view of one ad content item from a JSON object. The constructor reads every
 * field with the lenient opt* getters, so absent keys yield defaults rather than errors, and only
 * a null object throws. Free-form strings are mapped to the nested PayloadType, ProgressType and
 * ContentClass enums through case-insensitive lookups that fall back to URL, NONE and UNSUPPORTED
 * respectively. URL payloads beginning with "//" are rewritten to https, and the raw 0–100 opacity
 * becomes a 0.0–1.0 float.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {

    //The string in payload represents a URL with no protocol. Thus, will prepend the https modifier.
    private static final String HTTP_MODIFIER = "https:";

    /**
     * Key names read from the ad JSON; the constructor is the only place in this class that uses
     * them.
     */
    public interface Json {
        String ID = "id";
        String SUBTYPE = "subtype";
        String PAYLOAD_TYPE = "payloadType";
        String PAYLOAD = "payload";
        String PAYLOAD_BASE_URL = "payloadBaseUrl";
        String BITRATE = "bitrate";
        String CLASS = "class";
        String VIDEO_PROGRESS_TYPE = "videoProgressType";
        String VENDOR_INTEGRATION_CODE = "vendorIntegrationCode";
        //Fallback integration code, vendorIntegrationCode is preferred
        String W2E_VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        String HEIGHT = "height";
        String WIDTH = "width";
        String SIZE_TYPE = "sizeType";
        String THIRD_PARTY_USER_ID = "thirdPartyUserId";
        String BACKGROUND_OPACITY = "opacity";
        String TEXT = "text";
        String SUBTEXT = "subtext";
        String CONTENT_TYPE = "type";
        String ZONE_ID = "zoneId";
        String PUB_ID = "publisherId";
    }

    public static final float DEFAULT_OPACITY = 1.0f;

    /* Schema fields */
    private final long mId;
    private final String mSubType;
    private final PayloadType mPayloadType;
    private final String mPayload;
    private final String mPayloadBaseUrl;
    private final int mBitrate;
    /* Calculated fields */
    private final ProgressType mVideoProgressType;
    private final ContentClass mContentClass;
    private final String mVic;
    private final int mHeight;
    private final int mWidth;
    private final String mSizeType;
    private final String m3pUserId;
    /**
     * Not final and pre-set to the default, but the constructor always overwrites it with the
     * clamped value from JSON.
     */
    private float mOpacity = DEFAULT_OPACITY;
    private final String mOfferText;
    private final String mOfferSubText;

    /**
     * A missing key never throws here: optString yields "" and optInt/optLong yield 0, apart from
     * the keys given explicit defaults below.
     */
    public AdContent(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("json is null");
        }

        mId = json.optLong(Json.ID);
        mSubType = json.optString(Json.SUBTYPE);
        // Must stay before the payload assignment, because processPayload reads mPayloadType
        // through getPayloadType(); if it were still null at that point, URL payloads would not
        // get the https prefix.
        mPayloadType = PayloadType.getPayloadTypeForJsonValue(json.optString(Json.PAYLOAD_TYPE));
        mPayload = processPayload(json.optString(Json.PAYLOAD));
        // Unlike the other strings, defaults to null instead of "", so callers can tell an absent
        // base URL apart from an empty one.
        mPayloadBaseUrl = json.optString(Json.PAYLOAD_BASE_URL, null);
        mBitrate = json.optInt(Json.BITRATE);
        mOfferText = json.optString(Json.TEXT);
        mOfferSubText = json.optString(Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString(Json.VIDEO_PROGRESS_TYPE));
        mContentClass = ContentClass.getContentClassForJsonValue(json.optString(Json.CLASS));
        // Uses the preferred key if present, otherwise the w2e key, otherwise "" because the inner
        // optString supplies that default.
        mVic = json.optString(Json.VENDOR_INTEGRATION_CODE,
                json.optString(Json.W2E_VENDOR_INTEGRATION_CODE));
        m3pUserId = json.optString(Json.THIRD_PARTY_USER_ID);
        // Missing opacity counts as fully opaque; for example 150 clamps to 100, -5 clamps to 0,
        // and 45 stays 45.
        int opacityValue = Math.max(0, Math.min(100, json.optInt(Json.BACKGROUND_OPACITY, 100)));//Clamp in possibly erroneous data to the 0-100 range
        // Dividing by 100.0f maps the clamped percentage onto 0.0–1.0, so 45 becomes 0.45f and a
        // missing value gives 1.0f.
        mOpacity = opacityValue / 100.0f;
        mHeight = json.optInt(Json.HEIGHT);
        mWidth = json.optInt(Json.WIDTH);
        mSizeType = json.optString(Json.SIZE_TYPE);
    }

    public long getId() {
        return mId;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getPayload() {
        return mPayload;
    }

    public PayloadType getPayloadType() {
        return mPayloadType;
    }

    public String getPayloadBaseUrl() {
        return mPayloadBaseUrl;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public ProgressType getVideoProgressType() {
        return mVideoProgressType;
    }

    public String getVic() {
        return mVic;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public String getSizeType() {
        return mSizeType;
    }

    public String get3pUserId() {
        return m3pUserId;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public String getOfferText() {
        return mOfferText;
    }

    public String getOfferSubText() {
        return mOfferSubText;
    }

    //URL payloads starting with '//' should be prefixed with https.
    private String processPayload(String payload) {
        // Check if the payload is a non-empty URL
        boolean isThirdPartyAd =
                (getPayloadType() == PayloadType.URL && payload != null && payload.length() > 0);
        // Only non-empty URL payloads are touched; HTML payloads and empty strings pass through
        // unchanged.
        if (isThirdPartyAd) {
            // Check if the payload has no HTTP modifier
            if (payload.startsWith("//")) {
                payload = HTTP_MODIFIER + payload;
            }
        }
        return payload;
    }

    public enum PayloadType {
        HTML("HTML"),
        URL("URL");

        private final String mJsonValue;

        PayloadType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Unknown, empty or null input falls back to URL, so a payload without a type is treated
         * as a URL.
         */
        public static PayloadType getPayloadTypeForJsonValue(String jsonValue) {
            PayloadType payloadType = PayloadType.URL;
            PayloadType[] payloadTypes = PayloadType.values();
            for (PayloadType value : payloadTypes) {
                // Case-insensitive, so "html" and "Html" both resolve to HTML; a null argument
                // makes equalsIgnoreCase return false, which leads to the default.
                if (value.mJsonValue != null && value.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    payloadType = value;
                    break;
                }
            }
            return payloadType;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    public enum ProgressType {
        TIMER("TIMER"),
        POWER_BAR("powerBar"),
        NONE("none");

        private final String mJsonValue;

        ProgressType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Matching ignores case, so "powerbar" and "POWERBAR" both give POWER_BAR; anything that
         * does not match yields NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(String jsonValue) {
            ProgressType progressType = ProgressType.NONE;
            ProgressType[] progressTypes = ProgressType.values();
            for (ProgressType value : progressTypes) {
                if (value.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    progressType = value;
                    break;
                }
            }
            return progressType;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    public enum ContentClass {
        CONTENT("content"),
        BRANDED_ASSET("brandedAsset"),
        THIRDPARTY("thirdParty"),
        DAP_ASSET("dapAsset"),
        UNSUPPORTED("unsupported");

        private final String mJsonValue;

        ContentClass(String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Any value that is not one of the listed strings, ignoring case, becomes UNSUPPORTED; for
         * example "THIRDPARTY" maps to THIRDPARTY, but "third_party" does not.
         */
        public static ContentClass getContentClassForJsonValue(String jsonValue) {
            ContentClass contentClass = ContentClass.UNSUPPORTED;
            ContentClass[] contentClasses = ContentClass.values();
            for (ContentClass value : contentClasses) {
                if (value.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    contentClass = value;
                    break;
                }
            }
            return contentClass;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }
}
