/*
 * Routes WebView load events to MRAIDWebView. A load error becomes onFailedToStart, a finished
 * page becomes onPageFinished, and each URL navigation is first offered to the bridge, which can
 * claim it. Each callback then still reaches DefaultWebViewClient, except a navigation the bridge
 * claims, which returns true at once.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.webkit.WebView;

import com.meldelix.sdk.mobileads.DefaultWebViewClient;

class MRAIDWebViewClient extends DefaultWebViewClient {

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		// A plain WebView skips the MRAID hooks and gets only the default handling.
		if (view instanceof MRAIDWebView) {
			((MRAIDWebView)view).onFailedToStart();
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		if (view instanceof MRAIDWebView) {
			final MRAIDWebView webView = ((MRAIDWebView)view);
			webView.onPageFinished(url);
		}
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (view instanceof MRAIDWebView) {
			final MRAIDWebView webView = ((MRAIDWebView)view);
			if (webView.getBridge().overrideUrlLoading(url)) {
				return true;
			}
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

}
