/*
 * Reads the layout settings of a custom notification from its JSON payload once, in the
 * constructor, into package-visible fields. Each missing key gets a default: empty texts, sizes of
 * 14 and 12 for the collapsed title and subtitle, 16 and 14 for the expanded ones, and bottom
 * gravity.
 */
package com.meldelix.messaging.notifications;

import android.view.Gravity;

import org.json.JSONObject;

/**
 * The texts, sizes (sp) and text position of a custom (CUSTOM_IMAGE_TEXT) notification layout.
 */
public class CustomNotificationData {
    private static final String COLLAPSED_TITLE_KEY = "mer-cl-title";
    private static final String COLLAPSED_SUB_TITLE_KEY = "mer-cl-subtitle";
    private static final String COLLAPSED_TITLE_SIZE_KEY = "mer-cl-title-size";
    private static final String COLLAPSED_SUB_TITLE_SIZE_KEY = "mer-cl-subtitle-size";
    private static final String EXPANDED_TITLE_SIZE_KEY = "mer-ex-title-size";
    private static final String EXPANDED_SUB_TITLE_SIZE_KEY = "mer-ex-subtitle-size";
    private static final String GRAVITY_KEY = "mer-gravity";

    String CollapsedTitle, CollapsedSubTitle;
    float CollapsedTitleSize, CollapsedSubTitleSize, ExpandedTitleSize, ExpandedSubTitleSize;
    int gravity;

    CustomNotificationData(JSONObject payload) {
        CollapsedTitle = payload.optString(COLLAPSED_TITLE_KEY, "");
        CollapsedSubTitle = payload.optString(COLLAPSED_SUB_TITLE_KEY, "");
        // optDouble also falls back to the default when the value can't be read as a number, so
        // "big" gives 14.
        CollapsedTitleSize = (float) payload.optDouble(COLLAPSED_TITLE_SIZE_KEY, 14);
        CollapsedSubTitleSize = (float) payload.optDouble(COLLAPSED_SUB_TITLE_SIZE_KEY, 12);
        ExpandedTitleSize = (float) payload.optDouble(EXPANDED_TITLE_SIZE_KEY, 16);
        ExpandedSubTitleSize = (float) payload.optDouble(EXPANDED_SUB_TITLE_SIZE_KEY, 14);
        // Only the exact lowercase values "top" and "center" are matched; any other value, such as
        // "Top", or a missing key gives Gravity.BOTTOM.
        switch (payload.optString(GRAVITY_KEY, "")) {
            case "top": gravity = Gravity.TOP; break;
            case "center": gravity = Gravity.CENTER; break;
            default: gravity = Gravity.BOTTOM;
        }
    }
}
