package com.meldelix.messaging.notifications;

import android.text.Html;
import android.text.SpannableString;

/**
 * Notification texts may carry simple HTML markup (bold, italic, colour).
 */
public class RichTextUtils {

    public static SpannableString fromHtml(String text) {
        return new SpannableString(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }
}
