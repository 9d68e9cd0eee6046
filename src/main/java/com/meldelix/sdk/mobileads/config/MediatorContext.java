/*
 * Pairs a MediatorType with a JSON object of mediator-specific data; either field may be null, and
 * both can be replaced later through the setters.
 */
package com.meldelix.sdk.mobileads.config;

import android.util.Log;

import com.meldelix.sdk.mobileads.mediator.MediatorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the mediator type and the mediator-specific context data as a JSON object.
 */
public class MediatorContext {

    public static final String LOG_TAG = MediatorContext.class.getSimpleName();

    private MediatorType mMediatorType;

    private JSONObject mContextJSONObject;

    public MediatorContext() {
    }

    public MediatorContext(MediatorType mMediatorType) {
        this.mMediatorType = mMediatorType;
    }

    public MediatorContext(MediatorType mMediatorType, JSONObject mContextJSONObject) {
        this(mMediatorType);
        this.mContextJSONObject = mContextJSONObject;
    }

    public MediatorContext(String mMediatorType, String mContextJSONObject) {
        // The type is resolved before the JSON is parsed, so when parsing fails the object keeps
        // its type and the JSON stays null, with only a warning logged.
        this(MediatorType.findByStringValue(mMediatorType));
        try {
            this.mContextJSONObject = new JSONObject(mContextJSONObject);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Error creating JSON from MediatorContext: " + e.getLocalizedMessage());
        }
    }

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public void setMediatorType(MediatorType mMediatorType) {
        this.mMediatorType = mMediatorType;
    }

    public JSONObject getContextJSONObject() {
        return mContextJSONObject;
    }

    public void setContextJSONObject(JSONObject mContextJSONObject) {
        this.mContextJSONObject = mContextJSONObject;
    }

    @Override
    public String toString() {
        // Both fields go through %s, so a field that is null prints as "null".
        return String.format("mediatorType: %s mContextJSONObject: %s", this.mMediatorType, this.mContextJSONObject);
    }
}
