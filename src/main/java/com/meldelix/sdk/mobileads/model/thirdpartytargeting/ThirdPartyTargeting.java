/*
 * Holds third party targeting items under string keys and hands them back cast to the type the
 * caller asks for.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartyTargeting {

    static final String LOG_TAG = ThirdPartyTargeting.class.getSimpleName();

    private Map<String, ThirdPartyTargetingItem> map = new HashMap<>();

    public void add(String key, ThirdPartyTargetingItem item) {
        map.put(key, item);
    }

    /**
     * Returns null when the key is absent and also when the stored item is not of class c, because
     * casting null gives null. A mismatch is logged rather than thrown.
     */
    public <T extends ThirdPartyTargetingItem> T get(String key, Class<T> c) {
        T value = null;

        try {
            ThirdPartyTargetingItem item = map.get(key);
            value = c.cast(item);
        } catch (ClassCastException e) {
            AdLog.e(LOG_TAG, e.getMessage());
        }

        return value;
    }
}
