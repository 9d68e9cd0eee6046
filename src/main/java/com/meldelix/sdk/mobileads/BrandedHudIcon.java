/*
 * Holds the five fields of a branded HUD icon, fixed at construction, and serializes them to a
 * JSON object whose text also serves as toString.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import org.json.JSONObject;

public class BrandedHudIcon {

    public static final String LOG_TAG = BrandedHudIcon.class.getSimpleName();

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUB_TEXT = "subtext";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";

    private String mUrl;
    private String mTitle;
    private String mSubText;
    private int mHeight;
    private int mWidth;

    public BrandedHudIcon(String url, String title, String subtext, int height, int width) {
        mUrl = url;
        mTitle = title;
        mSubText = subtext;
        mHeight = height;
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSubText() {
        return mSubText;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        // toJSONObject always returns an object, so this never yields the string "null".
        return String.valueOf(toJSONObject());
    }

    /**
     * org.json's put removes a key whose value is null, so a null URL, title or subtext is left
     * out of the output. If a put throws, the error is logged and the partly filled object is
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject brandedHudIconObject = new JSONObject();

        try {
            brandedHudIconObject.put(KEY_URL, mUrl);
            brandedHudIconObject.put(KEY_TITLE, mTitle);
            brandedHudIconObject.put(KEY_SUB_TEXT, mSubText);
            brandedHudIconObject.put(KEY_HEIGHT, mHeight);
            brandedHudIconObject.put(KEY_WIDTH, mWidth);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating JSON from BrandedHudIcon: " + e.getLocalizedMessage());
        }

        return brandedHudIconObject;
    }
}
