/*
 * Represents one targeting parameter as a tagged value. Each constructor stores its argument in
 * the single field that matches its Type and fixes mType, and the other fields keep their
 * defaults. addToJSON and addToMap write the active field under a given name into a JSON object or
 * a plain map. Both recurse through STRING_MAP entries, so nested values become nested JSONObjects
 * or HashMaps.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the value of a targeting parameter.
 */
public class AdTargetingValue {
    private static final String LOG_TAG = AdTargetingValue.class.getSimpleName();

    enum Type {
        STRING,
        STRING_LIST,
        BOOLEAN,
        DOUBLE,
        LONG,
        STRING_MAP
    }

    /**
     * mType alone decides which value field is read. It is final, so a value's kind cannot change
     * after construction.
     */
    private final Type mType;

    private String mStringValue;
    private List<String> mStringListValue;
    private boolean mBooleanValue;
    private double mDoubleValue;
    private long mLongValue;
    private Map<String, AdTargetingValue> mMapValue;


    public AdTargetingValue(String stringValue) {
        mStringValue = stringValue;
        mType = Type.STRING;
    }

    public AdTargetingValue(List<String> stringListValue) {
        mStringListValue = stringListValue;
        mType = Type.STRING_LIST;
    }

    public AdTargetingValue(boolean booleanValue) {
        mBooleanValue = booleanValue;
        mType = Type.BOOLEAN;
    }

    public AdTargetingValue(double doubleValue) {
        mDoubleValue = doubleValue;
        mType = Type.DOUBLE;
    }

    public AdTargetingValue(long longValue) {
        mLongValue = longValue;
        mType = Type.LONG;
    }

    public AdTargetingValue(Map<String, AdTargetingValue> mapValue) {
        mMapValue = mapValue;
        mType = Type.STRING_MAP;
    }

    /**
     * Writes under paramName and replaces any existing entry. A non-finite DOUBLE makes json.put
     * throw JSONException. A nested entry that throws stops the sub-object partway, and the
     * exception propagates before the outer put runs.
     */
    void addToJSON(String paramName, JSONObject json) throws JSONException {
        switch (mType) {
            case STRING:
                json.put(paramName, mStringValue);
                break;
            case STRING_LIST:
                json.put(paramName, new JSONArray(mStringListValue));
                break;
            case BOOLEAN:
                json.put(paramName, mBooleanValue);
                break;
            case DOUBLE:
                json.put(paramName, mDoubleValue);
                break;
            case LONG:
                json.put(paramName, mLongValue);
                break;
            case STRING_MAP:
                JSONObject subJson = new JSONObject();
                // A null map still writes an empty JSONObject under paramName instead of leaving
                // the key out.
                if (mMapValue != null) {
                    // Each nested value serializes itself into subJson, so maps can nest to any
                    // depth.
                    for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                        entry.getValue().addToJSON(entry.getKey(), subJson);
                    }
                }
                json.put(paramName, subJson);
                break;
        }
    }

    void addToMap(String paramName, Map<String, Object> map) {
        switch (mType) {
            case STRING:
                map.put(paramName, mStringValue);
                break;
            case STRING_LIST:
                // The caller's list reference is stored as is, so later changes to that list show
                // in the map.
                map.put(paramName, mStringListValue);
                break;
            case BOOLEAN:
                map.put(paramName, mBooleanValue);
                break;
            case DOUBLE:
                map.put(paramName, mDoubleValue);
                break;
            case LONG:
                map.put(paramName, mLongValue);
                break;
            case STRING_MAP:
                // Nested values are converted into a fresh HashMap, so the result holds plain
                // objects rather than AdTargetingValue instances.
                Map<String, Object> subMap = new HashMap<String, Object>();
                if (mMapValue != null) {
                    for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                        entry.getValue().addToMap(entry.getKey(), subMap);
                    }
                }
                map.put(paramName, subMap);
                break;
            default:
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "attempted to add targeting param of unsupported type to map: " + mType);
                }
        }
    }
}
