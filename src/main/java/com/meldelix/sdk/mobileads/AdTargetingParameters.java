package com.meldelix.sdk.mobileads;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a structure for "targeting parameters" that can be provided
 * to adjust ad option selection.
 * Simple and complex types are supported.
 */
public class AdTargetingParameters {
    private final Map<String, AdTargetingValue> mParameters;


    public AdTargetingParameters() {
        mParameters = new ConcurrentHashMap<String, AdTargetingValue>();
    }

    /**
     * The given map is used as-is, not copied, so later changes to it show through here and it
     * need not be a ConcurrentHashMap.
     */
    AdTargetingParameters(Map<String, AdTargetingValue> params) {
        mParameters = params;
    }

    /**
     * Merge this instance with another to produce a new instance.
     *
     * @return A new combined AdTagetingParameters instance
     */
    AdTargetingParameters merge(AdTargetingParameters parameters) {
        // A null argument returns this same instance, not a copy.
        if (parameters == null) {
            // We don't allow for modifying so just return this.
            return this;
        }

        AdTargetingParameters mergeResult = new AdTargetingParameters();
        mergeResult.mParameters.putAll(this.mParameters);
        // The argument's entries are copied last, so on a duplicate key its value replaces this
        // one's. Neither input is modified.
        mergeResult.mParameters.putAll(parameters.mParameters);
        return mergeResult;
    }

    /**
     * Add a parameter to the set.
     */
    public void add(String paramName, AdTargetingValue paramValue) {
        // On an instance from the public constructor, a null name or value throws
        // NullPointerException, since ConcurrentHashMap rejects nulls.
        mParameters.put(paramName, paramValue);
    }

    /**
     * Remove a parameter from the set.
     */
    public void remove(String paramName) {
        mParameters.remove(paramName);
    }

    /**
     * Clear all parameters.
     */
    public void removeAll() {
        mParameters.clear();
    }

    /**
     * Access easily by key.
     */
    Iterable<String> keys() {
        // This is the live key view, so adds and removes made later are visible through it.
        return mParameters.keySet();
    }

    AdTargetingValue getTargetingValue(String key) {
        return mParameters.get(key);
    }

    /**
     * @param map A java.util.Map to be added to.
     */
    void addToMap(Map<String, Object> map) {
        Set<String> keys = mParameters.keySet();
        if (keys != null) {
            for (String paramName : keys) {
                AdTargetingValue paramValue = mParameters.get(paramName);
                paramValue.addToMap(paramName, map);
            }
        }
    }

    /**
     * @param json A JSONObject to be added to.
     */
    void addToJSON(JSONObject json) {
        Set<String> keys = mParameters.keySet();
        if (keys != null) {
            for (String paramName : keys) {
                AdTargetingValue paramValue = mParameters.get(paramName);
                try {
                    // A value that cannot be written is skipped and the remaining parameters are
                    // still added.
                    paramValue.addToJSON(paramName, json);
                } catch (JSONException e) {
                    // Do nothing
                }
            }
        }
    }

}
