// Stand-in for Chartboost Mediation (Helium) SDK: the keywords (key/value targeting) of an ad request.
package com.chartboost.heliumsdk.domain;

import java.util.HashMap;
import java.util.Map;

public class Keywords {
    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_VALUE_LENGTH = 256;
    private final Map<String, String> keywords = new HashMap<>();

    /** @return false if the key or value is empty or too long (the keyword is not set) */
    public boolean set(String key, String value) {
        if (key == null || value == null || key.isEmpty() || key.length() > MAX_KEY_LENGTH || value.length() > MAX_VALUE_LENGTH) {
            return false;
        }
        keywords.put(key, value);
        return true;
    }
}
