/*
 * Holds one call-to-action button and converts it to and from JSON under the keys name, action and
 * url. The action is stored as its enum ordinal, so toJsonObject and the JSON constructor
 * round-trip.
 */
package com.meldelix.messaging.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call-to-action button of a notification.
 */
public class NotificationCTAButton {
    private static final String NAME_KEY = "name";
    private static final String ACTION_KEY = "action";
    private static final String URL_KEY = "url";

    String Name;
    NotificationAction ClickAction;
    String ClickURL;

    NotificationCTAButton(String name, NotificationAction clickAction, String clickURL) {
        Name = name;
        ClickAction = clickAction;
        ClickURL = clickURL;
    }

    /**
     * A missing name or action throws JSONException, while a missing url becomes an empty string;
     * an action number outside 0..3 makes fromInt throw.
     */
    NotificationCTAButton(JSONObject json) throws JSONException {
        this(json.getString(NAME_KEY), NotificationAction.fromInt(json.getInt(ACTION_KEY)), json.optString(URL_KEY, ""));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(NAME_KEY, Name);
        // The stored number follows the declaration order of NotificationAction, so
        // ACTION_OPEN_URL is written as 1.
        jsonObject.put(ACTION_KEY, ClickAction.ordinal());
        jsonObject.put(URL_KEY, ClickURL);
        return jsonObject;
    }
}
