/*
 * Parses the MoPub entry of third party targeting into a MoPubTargetingItem by reading the keyword
 * string from the data field.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargetingItemSerializer;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class MoPubTargetingItemSerializer implements ThirdPartyTargetingItemSerializer {

    static final String LOG_TAG = MoPubTargetingItemSerializer.class.getSimpleName();
    static final String ERROR_MESSAGE_MISSING_KEYWORDS_PREFIX = "Failed to get MoPub keywords from json ";
    static final String ERROR_MESSAGE_NULL_JSON = "Failed to get MoPub keywords from null json";
    public static final String KEYWORDS_KEY = "data";

    @Override
    public MoPubTargetingItem fromJSON(JSONObject json) {

        MoPubTargetingItem moPubTargetingItem = null;

        if (json == null) {
            AdLog.e(LOG_TAG, ERROR_MESSAGE_NULL_JSON);
        } else {
            String keywords = json.optString(KEYWORDS_KEY, null);
            if (keywords == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_MISSING_KEYWORDS_PREFIX + json);
            } else {
                moPubTargetingItem = new MoPubTargetingItem(keywords);
            }
        }

        return moPubTargetingItem;
    }

}
