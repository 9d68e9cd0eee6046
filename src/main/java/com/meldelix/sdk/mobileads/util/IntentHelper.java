package com.meldelix.sdk.mobileads.util;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;

/**
 * A helper class to fire various intents for things like opening a browser.
 */
public class IntentHelper {
    public static boolean launchBrowser(Context context, String url)
    {
        // The result is whatever URLRedirect.open reports for this URL.
        return new URLRedirect(url).open(context);
    }
}
