package com.meldelix.sdk.mobileads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.util.AdLog;

/** The web view client the ad web views start from: it logs the load errors. */
public class DefaultWebViewClient extends WebViewClient {
    private static final String LOG_TAG = DefaultWebViewClient.class.getSimpleName();

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AdLog.w(LOG_TAG, "Error " + errorCode + " loading " + failingUrl + ": " + description);
    }
}
