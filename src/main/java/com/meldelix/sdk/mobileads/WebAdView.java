/*
 * A web view with JavaScript enabled that shows ad HTML through DefaultWebViewClient, and whose
 * scrolling can be switched off.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/** A web view that shows the HTML of an ad. */
public class WebAdView extends WebView {
    private boolean mScrollingEnabled = true;

    @SuppressLint("SetJavaScriptEnabled")
    public WebAdView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new DefaultWebViewClient());
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
    }

    public void loadHTMLData(String baseUrl, String html) {
        // The history URL is null; baseUrl lets relative links in the HTML resolve.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling off, move events are consumed here so the page can't scroll, while down
        // and up events still reach WebView, so taps keep working.
        if (!mScrollingEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
