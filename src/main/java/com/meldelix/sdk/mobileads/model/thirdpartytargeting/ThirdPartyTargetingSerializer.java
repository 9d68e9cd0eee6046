/*
 * Builds a ThirdPartyTargeting from a JSON object whose keys name third parties. fromJSON walks
 * each key. For each one, getItem looks up that key in a map from key to serializer class name,
 * loads and constructs that class by reflection, and, if the object implements
 * ThirdPartyTargetingItemSerializer, asks it to parse the key's nested object. A key is logged and
 * skipped when its value is not an object, when it has no mapped class, or when its serializer
 * yields nothing.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ThirdPartyTargetingSerializer {

    static final String LOG_TAG = ThirdPartyTargetingSerializer.class.getSimpleName();
    static final String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
    static final String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";

    /**
     * Maps each key to a serializer class name. The public constructor uses the shared default
     * map, and the package-private one lets another map be passed in.
     */
    private Map<String, String> mMap;

    //binds a third party key to the class name of its ThirdPartyTargetingItemSerializer
    private static final Map<String, String> defaultMap = new HashMap<String, String>() {{
        put("mopub", "com.meldelix.sdk.mobileads.mopubintegration.MoPubTargetingItemSerializer");
    }};

    public ThirdPartyTargetingSerializer() {
        this(defaultMap);
    }

    ThirdPartyTargetingSerializer(Map<String, String> m) {
        mMap = m;
    }

    /**
     * Returns null only for null input. Otherwise it returns an instance, which is empty when no
     * key yields an item. For example, with the default map, {"mopub": {...}, "x": 5} adds at most
     * the mopub item, because 5 is not an object and x has no mapped class.
     */
    public ThirdPartyTargeting fromJSON(JSONObject json) {
        ThirdPartyTargeting thirdPartyTargeting = null;

        if (json != null) {
            thirdPartyTargeting = new ThirdPartyTargeting();

            //every key may hold its own third party targeting item
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonForKey = json.optJSONObject(key);
                if (jsonForKey == null) {
                    AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + key);
                    continue;
                }

                ThirdPartyTargetingItem thirdPartyTargetingItem = getItem(key, jsonForKey);

                if (thirdPartyTargetingItem == null) {
                    AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + key);
                    continue;
                }

                thirdPartyTargeting.add(key, thirdPartyTargetingItem);
            }
        }

        return thirdPartyTargeting;
    }

    /**
     * Returns null when the key has no mapped class name or when the constructed object is not an
     * item serializer. A fresh serializer instance is constructed on every call.
     */
    private ThirdPartyTargetingItem getItem(final String key, final JSONObject jsonForKey) {
        ThirdPartyTargetingItem thirdPartyTargetingItem = null;

        String thirdPartyCanonicalClassName = mMap.get(key);

        if (thirdPartyCanonicalClassName != null) {
            //third party serializers are loaded by class name through reflection

            Class<?> clazz = ReflectionClass.load(thirdPartyCanonicalClassName);
            ReflectionConstructor reflectionConstructor = new ReflectionConstructor(clazz);
            Object thirdPartyTargetingTypeItemSerializer = reflectionConstructor.invoke();

            if (thirdPartyTargetingTypeItemSerializer != null && thirdPartyTargetingTypeItemSerializer instanceof ThirdPartyTargetingItemSerializer) {
                ThirdPartyTargetingItemSerializer itemSerializer = (ThirdPartyTargetingItemSerializer) thirdPartyTargetingTypeItemSerializer;
                thirdPartyTargetingItem = itemSerializer.fromJSON(jsonForKey);
            }
        }

        return thirdPartyTargetingItem;
    }
}
