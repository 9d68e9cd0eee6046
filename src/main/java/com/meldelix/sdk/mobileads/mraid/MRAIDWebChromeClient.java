/*
 * Handles the WebView's full-screen custom views, such as HTML5 video, and its JavaScript console
 * output for an MRAIDWebView. onShowCustomView offers a new custom view to the web view's
 * delegate. If the delegate accepts it, the view and its callback are kept until onHideCustomView
 * or onCustomViewHidden stops any video, notifies the callback and clears both fields. onPause and
 * onResume save and restore the playback position of a VideoView found as the focused child of the
 * custom view. Console messages go to the Android log only while logging is enabled; otherwise
 * they fall through to the default handling.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

class MRAIDWebChromeClient extends WebChromeClient {
	private static final String LOG_TAG = MRAIDWebChromeClient.class.getSimpleName();

	private final MRAIDWebView mWebView;
	/**
	 * Off by default, so console messages go to the superclass until
	 * MRAIDWebView.setIsJavascriptLoggingEnabled turns logging on.
	 */
	private boolean mIsJavascriptLoggingEnabled = false;
	private CustomViewCallback mCustomViewCallback;
	private View mCustomView;
	/**
	 * Playback position in milliseconds, saved by onPause. Zero means there is nothing to restore.
	 */
	private int mPausedPosition;

	MRAIDWebChromeClient(final MRAIDWebView view) {
		super();
		mWebView = view;
	}

	boolean isJavascriptLoggingEnabled() {
		return mIsJavascriptLoggingEnabled;
	}

	void setJavascriptLoggingEnabled(final boolean enabled) {
		mIsJavascriptLoggingEnabled = enabled;
	}

	/**
	 * Tears down the tracked custom view without asking the delegate to hide it. It is
	 * synchronized with onHideCustomView, so both read and clear the same pair of fields. With no
	 * view held it returns at once, so a second call does nothing.
	 */
	synchronized void onCustomViewHidden() {
		if (mCustomView == null) {
			return;
		}

		final VideoView videoView = getVideoViewFromCustomView(mCustomView);
		if (videoView != null) {
			// halt the video in all cases
			videoView.stopPlayback();
		}

		// The callback is told the view is gone before the references are dropped, so it is
		// notified at most once per shown view.
		if (mCustomViewCallback != null) {
			mCustomViewCallback.onCustomViewHidden();
		}

		mCustomView = null;
		mCustomViewCallback = null;
	}

	/**
	 * Looks up the video on each call. With no custom view the lookup yields null and no position
	 * is saved.
	 */
	void onPause() {
		final VideoView videoView = getVideoViewFromCustomView(mCustomView);
		if (videoView != null) {
			mPausedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	/**
	 * Starts playback, then seeks to any position onPause saved and starts again. The field is
	 * cleared so a later resume does not rewind; for example, pausing at 4200 ms means resume
	 * seeks to 4200 and resets the field to 0.
	 */
	void onResume() {
		final VideoView videoView = getVideoViewFromCustomView(mCustomView);
		if (videoView != null) {
			videoView.start();
			if (mPausedPosition > 0) {
				videoView.seekTo(mPausedPosition);
				mPausedPosition = 0;
				videoView.start();
			}
		}
	}

	@Override
	public synchronized void onHideCustomView() {
		// Only a view the delegate accepted is stored, so the delegate is asked to hide only views
		// it agreed to show.
		if (mCustomView == null) {
			return;
		}

		mWebView.getDelegate().hideView(mWebView, mCustomView);
		onCustomViewHidden();
	}

	@Override
	public void onShowCustomView(final View view, final CustomViewCallback cb) {
		if (view == null) {
			return;
		}

		// Only one custom view is held at a time. A second request is refused at once by reporting
		// it hidden to its own callback, and the current view stays in place.
		if (mCustomView != null) {
			if (cb != null) {
				cb.onCustomViewHidden();
			}
			return;
		}

		final VideoView videoView = getVideoViewFromCustomView(view);
		if (videoView != null) {
			// Gives the video a non-negative id taken from its hash code. Click handling and the
			// media controller are removed before the view is offered to the delegate.
			final int videoViewId = videoView.hashCode();
			videoView.setId(videoViewId < 0 ? -videoViewId : videoViewId);
			videoView.setClickable(false);
			videoView.setMediaController(null);
		}

		if (mWebView.getDelegate().showView(mWebView, view)) {
			// we've successfully routed to our delegate, hold on to the
			// CustomView and CustomViewCallback to manage them until
			// the view is hidden again.
			mCustomView = view;
			mCustomViewCallback = cb;
		} else {
			// The delegate did not take the CustomView, so hide it by
			// alerting the callback that it's been dismissed and let the
			// framework manage it.
			Log.w(LOG_TAG, "showView not handled by delegate");
			if (cb != null) {
				cb.onCustomViewHidden();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback cb) {
		// This overload ignores the requested orientation and follows the same path.
		onShowCustomView(view, cb);
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		// Returning true marks the message as handled. When logging is off, the superclass result
		// is returned instead.
		return logConsoleMessage(
				consoleMessage.message(),
				consoleMessage.lineNumber(),
				consoleMessage.sourceId())
				? true
				: super.onConsoleMessage(consoleMessage);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		if (!logConsoleMessage(message, lineNumber, sourceID)) {
			super.onConsoleMessage(message, lineNumber, sourceID);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Uses the framework's loading view when one exists. Otherwise it supplies an invisible,
		// transparent placeholder, so a non-null view is always returned.
		final View defaultLoading = super.getVideoLoadingProgressView();
		if (defaultLoading != null) {
			return defaultLoading;
		}
		final View view = new View(mWebView.getContext());
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVisibility(View.GONE);
		return view;
	}

	private boolean logConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		if (mIsJavascriptLoggingEnabled) {
			// Log format is message(line:source), for example "ready(12:ad.html)".
			Log.i(LOG_TAG, message + "(" + lineNumber + ":" + sourceID + ")");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a FrameLayout whose focused child is a VideoView counts. Any other layout, or a null
	 * view, yields null.
	 */
	private VideoView getVideoViewFromCustomView(final View view) {
		if (view instanceof FrameLayout) {
			final View focusedChild = ((FrameLayout) view).getFocusedChild();
			if (focusedChild instanceof VideoView) {
				return (VideoView)focusedChild;
			}
		}

		return null;
	}
}
