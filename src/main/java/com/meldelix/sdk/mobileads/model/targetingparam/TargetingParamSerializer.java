/*
 * Turns a line item's targeting JSON into a map from each top-level key to a TargetingParamItem of
 * that key's string pairs. An entry whose value is not an object is logged and skipped.
 */
package com.meldelix.sdk.mobileads.model.targetingparam;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Reads a line item's targeting: {"<mediator>": {"<key>": "<value>", ...}, ...}. */
public class TargetingParamSerializer {

    static final String LOG_TAG = TargetingParamSerializer.class.getSimpleName();

    public Map<String, TargetingParamItem> fromJSON(JSONObject json) {
        if (json == null) {
            // Null input gives null, not an empty map; an empty object gives an empty map.
            return null;
        }

        Map<String, TargetingParamItem> targeting = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonForKey = json.optJSONObject(key);
            if (jsonForKey == null) {
                AdLog.e(LOG_TAG, "Failed to get json value for key " + key);
                continue;
            }

            Map<String, String> pairs = new HashMap<>();
            Iterator<String> names = jsonForKey.keys();
            while (names.hasNext()) {
                String name = names.next();
                // optString turns any value into text, so {"tier": 3} stores "3" and a nested
                // object stores its JSON.
                pairs.put(name, jsonForKey.optString(name));
            }
            targeting.put(key, new TargetingParamItem(pairs));
        }
        return targeting;
    }
}
