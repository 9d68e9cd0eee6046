/*
 * A WebView that hosts MRAID ad content and keeps the page informed of its state through an
 * MRAIDBridge. loadMRAIDContent loads content asynchronously, and on completion
 * onLoadedMRAIDContent writes the data into the view. MRAIDWebViewClient then calls
 * onPageFinished, which marks the bridge ready, sends sizes, position, view state, viewability,
 * placement and supported features, and fires the ready event. The delegate gets onLoaded once
 * both the page load and the start step finish, or onFailedToLoad on error. Attach, visibility,
 * focus and pause changes recompute viewability and send it whenever it flips. Clearing sets
 * mIsClearing, and the next page finish replays the last loaded content.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDDefaultCache;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MRAIDWebView extends WebView {
	private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();
	public static final String MRAID_VERSION = "1.0";

	private final MRAIDWebViewClient mClient = new MRAIDWebViewClient();
	private final MRAIDWebChromeClient mChromeClient = new MRAIDWebChromeClient(this);
	private final MRAIDBridge mBridge = new MRAIDBridge(this);
	private final MRAIDCache mCache;
	public JSONObject orientationProperties;

	/**
	 * The three flags start true, so a view with no content counts as finished.
	 * onLoadedMRAIDContent sets all three false, and onPageFinished, onStart or onFailedToStart
	 * set them back.
	 */
	private boolean mIsPageLoadComplete = true;
	private boolean mIsStartComplete = true;
	private boolean mOnStartWasCalled = true;
	private LineItem mLineItem = null;
	/**
	 * mContent is the content most recently requested and is used to discard stale completions.
	 * mLoadedContent is the last content whose load completed, kept so it can be replayed after a
	 * clear.
	 */
	private MRAIDContent mContent = null;
	private MRAIDContent mLoadedContent = null;
	private Viewable mViewableState = Viewable.Invisible;
	private ViewState mViewState = ViewState.Loading;
	/**
	 * Interstitial is the placement sent to the page unless setPlacementType is called before the
	 * page finishes.
	 */
	private PlacementType mPlacementType = PlacementType.Interstitial;
	private final MRAIDDelegate mDelegate;
	/**
	 * Set by clearView and reset by the next onPageFinished, which then reloads mLoadedContent
	 * instead of running the ready sequence.
	 */
	private boolean mIsClearing = false;
	private boolean mIsPaused = false;
	private boolean mAttachedToWindow = false;
	private boolean mTransparentBackground = false;

	public MRAIDWebView(final Context context, final MRAIDDelegate delegate, final boolean useImmersiveMode) {
		super(context);

		// The delegate is required because custom views, supported features and load results are
		// all routed to it.
		if (delegate == null) {
			throw new NullPointerException("delegate == null");
		}

		mDelegate = delegate;
		mCache = new MRAIDDefaultCache();

		// Calls super directly because the overridden setters below refuse replacement clients.
		super.setWebChromeClient(mChromeClient);
		super.setWebViewClient(mClient);

		setBackgroundColor(Color.BLACK);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		// File and content access are switched off while JavaScript stays on. Web-contents
		// debugging is enabled only when the app is built debuggable.
		getSettings().setAllowFileAccess(false);
		getSettings().setAllowContentAccess(false);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		if (useImmersiveMode) {
			super.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		// With the gesture requirement off, media in the ad can start without a tap.
		// supportsMediaPlaybackRequiresUserGesture always returns true.
		if (supportsMediaPlaybackRequiresUserGesture()) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
	}

	public LineItem getLineItem() {
		return mLineItem;
	}

	public PlacementType getPlacementType() {
		return mPlacementType;
	}

	public ViewState getViewState() {
		return mViewState;
	}

	public Viewable getViewableState() {
		return mViewableState;
	}

	public boolean isJavascriptLoggingEnabled() {
		return mChromeClient.isJavascriptLoggingEnabled();
	}

	public boolean isMRAIDExtensionEnabled() {
		return mBridge.isExtensionEnabled();
	}

	public boolean isMRAIDInternalEnabled() {
		return mBridge.isInternalEnabled();
	}

	public void setLineItem(final LineItem lineItem) {
		mLineItem = lineItem;
	}

	public void setMRAIDInternalEnabled(final boolean enabled) {
		mBridge.setInternalEnabled(enabled);
	}

	public void setIsJavascriptLoggingEnabled(final boolean enabled) {
		mChromeClient.setJavascriptLoggingEnabled(enabled);
	}

	public void setPlacementType(final PlacementType placementType) {
		mPlacementType = placementType;
	}

	public void enableTransparentBackground() {
		mTransparentBackground = true;
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Opacity becomes the alpha channel of black. For example, 0.5 gives (int) 127.5 = 127, and
	 * 1.0 gives 255.
	 */
	public void enableTransparentBackground(float opacity) {
		mTransparentBackground = true;
		setBackgroundColor(Color.argb((int) (255 * opacity), 0, 0, 0));
	}

	public boolean isTransparent() {
		return mTransparentBackground;
	}

	@Override
	public void setWebChromeClient(WebChromeClient webChromeClient) {
		Log.e(LOG_TAG, "Replacing MRAIDWebChromeClient is not supported");
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		Log.e(LOG_TAG, "Replacing MRAIDWebViewClient is not supported");
	}

	@Override
	public void clearView() {
		clearView(true);
	}

	/**
	 * Marks the bridge not ready and resets the load flags to finished, so a later onStart does
	 * not report onLoaded for the old page; any custom view is then hidden. With loadAboutBlank
	 * the view navigates to about:blank, and that page's finish clears mIsClearing.
	 */
	public void clearView(final boolean loadAboutBlank) {
		mBridge.setReady(false);
		mContent = null;
		mIsPageLoadComplete = true;
		mIsStartComplete = true;
		mOnStartWasCalled = true;
		mChromeClient.onHideCustomView();
		mIsClearing = true;
		if(loadAboutBlank) {
			loadUrl("about:blank");
		}
		destroyDrawingCache();
		clearCache(false);
		clearHistory();
	}

	public void loadMRAIDContent(final MRAIDContent content){
		loadMRAIDContent(ServiceThreadPoolExecutor.getSharedThreadPool(), content);
	}

	public void loadMRAIDContent(final Executor executor, final MRAIDContent content) {
		//content already loading
		if(content == mContent) {
			return;
		}
		mContent = content;
		content.load(executor, new CompletionBlock<MRAIDContent>(){
			@Override
			public void onComplete(MRAIDContent contentObj) {
				// During a clear the content is only stored, and onPageFinished loads it
				// afterwards. mLoadedContent is updated in either case.
				if(!mIsClearing) {
					onLoadedMRAIDContent(contentObj);
				}
				mLoadedContent = contentObj;
			}
		});
	}

	protected void onLoadedMRAIDContent(final MRAIDContent content){
		// If the content prop has changed then don't load. We have loaded content
		// from a different source since this request.
		if (mContent != content) {
			return;
		}
		// Prepares for a fresh page: view state goes back to Loading without sending an event, any
		// custom view is hidden, extension mode is taken from the content, and all three load
		// flags are set false.
		mViewState = ViewState.Loading;

		mChromeClient.onHideCustomView();

		mBridge.setExtensionEnabled(content.isUsingMRAIDExtensions());

		mIsPageLoadComplete = false;
		mIsStartComplete = false;
		mOnStartWasCalled = false;
		// Content without data counts as a failed load. The view is cleared, which navigates to
		// about:blank, and the delegate is told.
		if (content.getData() != null) {
			loadDataWithBaseURL(
					content.getURL(),
					content.getData(),
					content.getMimeType(),
					content.getEncoding(),
					null);
		} else {
			clearView();
			mDelegate.onFailedToLoad(this);
		}
	}

	public void onCustomViewHidden() {
		mChromeClient.onHideCustomView();
	}

	@Override
	public void onPause() {
		// The paused flag makes repeated pause and resume calls return early. It is set before
		// updateViewableState so viewability turns Invisible at once.
		if (mIsPaused) {
			return;
		}

		mIsPaused = true;
		updateViewableState();

		if (supportsPause()) {
			super.onPause();
		}

		mChromeClient.onPause();
	}

	@Override
	public void onResume() {
		if (!mIsPaused) {
			return;
		}

		mIsPaused = false;
		updateViewableState();

		if (supportsPause()) {
			super.onResume();
		}

		mChromeClient.onResume();
	}

	@Override
	public void destroy() {
		// Clears without loading about:blank, since the WebView is destroyed right after.
		clearView(false);
		super.destroy();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttachedToWindow = true;
		updateViewableState();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttachedToWindow = false;
		updateViewableState();
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateViewableState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateViewableState();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateViewableState();
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change such as rotation can alter the screen and maximum sizes, so all
		// size values are sent to the page again.
		mBridge.sendExpandedProperties(getContext());
		mBridge.setMaxSize(getContext());
		mBridge.setScreenSize(getContext());
	}

	/**
	 * Visible only when the view is attached and not paused, the view and its window are both
	 * VISIBLE, and the window has focus; any other case is Invisible. A change event is sent only
	 * when the result differs from the stored state.
	 */
	protected void updateViewableState() {
		Viewable visible = Viewable.Invisible;

		if (mAttachedToWindow) {
			if (mIsPaused == false
					&& getVisibility() == View.VISIBLE
					&& getWindowVisibility() == View.VISIBLE
					&& hasWindowFocus()) {
				visible = Viewable.Visible;
			}
		}

		if (visible != mViewableState) {
			setViewableState(visible);
		}
	}

	protected void setViewState(final ViewState viewState) {
		mViewState = viewState;
		mBridge.sendChangeEvent(mViewState.getJson());
	}

	protected void setViewableState(final Viewable viewableState) {
		mViewableState = viewableState;
		mBridge.sendChangeEvent(mViewableState.getJson());
	}

	private boolean supportsLayerType() {
		return true;
	}

	private boolean requiresSofwareLayerForTransparency() {
		return false;
	}

	private boolean supportsMediaPlaybackRequiresUserGesture() {
		return true;
	}

	private boolean supportsPause() {
		return true;
	}

	public MRAIDBridge getBridge() {
		return mBridge;
	}

	MRAIDCache getCache() {
		return mCache;
	}

	MRAIDDelegate getDelegate() {
		return mDelegate;
	}

	boolean isPageLoadComplete() {
		return mIsPageLoadComplete;
	}

	void onPageFinished(final String url) {
		if(mTransparentBackground
				&& supportsLayerType()
				&& requiresSofwareLayerForTransparency()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The finish of the about:blank page loaded by clearView ends the clear. It replays the
		// last completed content, if any, instead of running the ready sequence.
		if (mIsClearing) {
			mIsClearing = false;
			if(mLoadedContent != null) {
				onLoadedMRAIDContent(mLoadedContent);
			}
			return;
		}

		// Runs once per content load, because onLoadedMRAIDContent set mIsPageLoadComplete false.
		// Readiness, sizes, position, states and features are all sent before fireReadyEvent, so
		// the page has every value when the ready event fires.
		if (!mIsPageLoadComplete) {
			mIsPageLoadComplete = true;
			mBridge.setReady(true);
			mBridge.sendExpandedProperties(getContext());
			mBridge.setMaxSize(getContext());
			mBridge.setScreenSize(getContext());
			final String defaultX = "0.0";
			final String defaultY = "0.0";
			// The initial position is the origin, with the screen size converted from pixels to
			// dips. Element 0 of the screen-size list is the width and element 1 is the height.
			final String screenWidth
				= Float.toString (
					Dips.pixelsToFloatDips (
						( float )( mBridge.getScreenSize (
							getContext()
						).get ( 0 )),
						getContext ()));
			final String screenHeight
				= Float.toString (
					Dips.pixelsToFloatDips (
						( float )( mBridge.getScreenSize (
							getContext()
						).get ( 1 )),
						getContext ()));
			mBridge.setCurrentPosition ( defaultX, defaultY, screenWidth, screenHeight );
			setViewState(ViewState.Default);
			mBridge.sendChangeEvent(mViewableState.getJson());
			mBridge.sendChangeEvent(mPlacementType.getJson());
			final MRAIDSupportedFeatures supportedFeatures = mDelegate.getSupportedFeatures(this);
			mBridge.sendChangeEvent(supportedFeatures.getJson());
			mBridge.sendCommand("fireReadyEvent");
		}

		// Without MRAID extensions, the start step follows the page load directly. With extensions
		// it waits for onStart, unless onStart already ran before the page finished; in that case
		// mOnStartWasCalled is true and onStart is repeated here to complete the load.
		if (!isMRAIDExtensionEnabled() || mOnStartWasCalled) {
			onStart();
		}
	}

	/**
	 * Reports onLoaded only once per load and only after the page has finished. An earlier call
	 * just records that start happened, so onPageFinished can finish it.
	 */
	void onStart() {
		if (mIsPageLoadComplete && !mIsStartComplete) {
			mDelegate.onLoaded(this);
			mIsStartComplete = true;
		}
		mOnStartWasCalled = true;
	}

	/**
	 * Reports failure only if the load or start is still pending, then marks both done, so a later
	 * onStart or error does not report again.
	 */
	void onFailedToStart() {
		if (!mIsPageLoadComplete || !mIsStartComplete) {
			mDelegate.onFailedToLoad(this);
		}
		mIsPageLoadComplete = true;
		mIsStartComplete = true;
	}

	/**
	 * Each constant stores its change-event payload; Visible gives {"viewable": true}.
	 */
	public static enum Viewable {
		Visible(true),
		Invisible(false);

		private String mJsonValue;
		private Viewable(final boolean isViewable) {
			mJsonValue = "{\"viewable\": " + Boolean.toString(isViewable) + "}";
		}

		public String getJson() {
			return mJsonValue;
		}
	}

	/**
	 * Each constant stores its payload; for example, Expanded gives {"state": "expanded"}.
	 */
	public static enum ViewState {
		Loading("loading"),
		Default("default"),
		Expanded("expanded"),
		Resized("resized"),
		Hidden("hidden");

		private final String mJsonValue;
		private ViewState(final String jsonValue) {
			mJsonValue = "{\"state\": \"" + jsonValue + "\"}";
		}

		public String getJson() {
			return mJsonValue;
		}
	}

	/**
	 * Each constant stores its payload; for example, Inline gives {"placementType": "inline"}.
	 */
	public static enum PlacementType {
		Inline("inline"),
		Interstitial("interstitial");

		private final String mJsonValue;
		private PlacementType(final String jsonValue) {
			mJsonValue = "{\"placementType\": \"" + jsonValue + "\"}";
		}

		public String getJson() {
			return mJsonValue;
		}
	}
}
