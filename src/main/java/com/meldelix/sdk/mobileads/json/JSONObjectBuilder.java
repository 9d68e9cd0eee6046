/*
 * Wraps one org.json JSONObject so that callers can add typed values and merge whole objects
 * without handling JSONException. Every put overload and the static copy helper catch that
 * exception, log it through android.util.Log and carry on, so a failed entry is simply absent. The
 * wrapped object is created once and lives as long as the builder. getJSONObject hands out that
 * same instance, so later puts show up in any reference already returned. copyTo and copyFrom both
 * go through copyJSON and differ only in direction.
 */
package com.meldelix.sdk.mobileads.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper to organize code for building up JSON Objects.
 * The key difference between this and JSONObject itself is the put function
 * This class catches an exception from JSONObject's put function, by calling JSONObject's put function
 * and then logging that exception if one is thrown
 *
 */
public class JSONObjectBuilder {

    private static final String LOG_TAG = "JSONObjectBuilder";
    /**
     * The reference is final, but the object stays mutable; there is no snapshot or copy on read.
     */
    private final JSONObject mJSONObject = new JSONObject();

    public JSONObjectBuilder() {}

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void put(String key, boolean value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, int value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    /**
     * The float is widened to double for JSONObject.put, and a NaN or infinite value is rejected
     * by org.json, so it is logged and skipped.
     */
    public void put(String key, float value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, long value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, String value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, JSONObject value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, JSONArray value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void copyTo(JSONObject json) {
        copyJSON(mJSONObject, json);
    }

    public void copyFrom(JSONObject json) {
        copyJSON(json, mJSONObject);
    }

    @Override
    public String toString() {
        return mJSONObject.toString();
    }

    /**
     * A shallow merge: each top-level key of source is written into destination and overwrites any
     * existing key of the same name. Nested objects and arrays end up shared between the two
     * objects.
     */
    public static void copyJSON(JSONObject source, JSONObject destination) {
        // A null on either side or an empty source makes this a no-op instead of an error.
        if (destination != null && source != null && source.length() != 0) {
            Iterator keys = source.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = source.opt(key);
                try {
                    // A key that fails is only logged, so the remaining keys are still copied.
                    destination.put(key, value);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
                }
            }

        }
    }
}
