/*
 * Loads an ad's MRAID creative into an MRAIDWebView, hands that view to the host delegate and
 * shows it in an AdContainer. The inner delegate class handles the creative's MRAID requests:
 * expand, resize, close, video playback, URL opening, reward credit and reporting. Everything runs
 * on shared fields. mWebView is destroyed and rebuilt on collapse and on openMRAID. mIsExpanded
 * blocks destroy and hide handling while expanded. defaultDimensions, resizedBannerHolder and
 * originalParentView track an inline resize. loadAd must run before showAd, because showAd uses
 * the context wrapper and web view that loadAd creates.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the interstitial-container delegate for the expanded and video containers, and as the
 * delegate of the native video view that playVideo creates.
 */
public class MRAIDCreativeAdapter extends BaseCreativeAdapter implements InterstitialAdContainerDelegate, ZAPVideoViewDelegate {
	private final static String LOG_TAG = MRAIDCreativeAdapter.class.getSimpleName();

	/**
	 * Current MRAID view. handleCloseExpanded and openMRAID destroy it and assign a new instance,
	 * so a reference held elsewhere can go stale.
	 */
	protected MRAIDWebView mWebView;

	/**
	 * Built once in loadAd and loaded again into each web view that handleCloseExpanded rebuilds.
	 */
	protected MRAIDContent mMRAIDContent;

	/**
	 * Container passed to onAdContainerCreated for the expanded creative. Non-null makes
	 * isExpandedBanner true. The container callbacks ignore events from any other container.
	 */
	private AdContainer mExpandedAdContainer;
	/**
	 * Translucent dialog that shows video over a resized or expanded banner. It is closed and
	 * cleared when the user closes that video.
	 */
	private AdContainer mAdVideoContainer;
	/**
	 * Wrapper whose base context is switched to whichever container currently hosts the ad, so web
	 * views built with it follow that host.
	 */
	protected MutableContextWrapper mContext;
	private AdVolumeSettings mVolumeSettings;
	private boolean mUseCustomClose = false;
	/**
	 * Set by expand and openMRAID and cleared by handleCloseExpanded. While true, destroyAd and
	 * onAdHidden do nothing and rotation is reported unsafe.
	 */
	private boolean mIsExpanded = false;
	/**
	 * Callback for the creative's playVideo request. hideVideoView fires it once and then clears
	 * it.
	 */
	private MRAIDDelegate.PlayVideoCallback mVideoCompleteCallback;
	/**
	 * Makes sure the first load outcome is the only one reported to the delegate, even when
	 * content is reloaded after a collapse.
	 */
	private boolean mLoadComplete = false;

	/**
	 * Set when the first resize had to shift the ad upward to fit on screen.
	 * yBottomExpansionOffset keeps that shifted offset for later resizes.
	 */
	private boolean bottomExpansion = false;
	private int yBottomExpansionOffset = 0;
	private final MRAIDWebView.PlacementType mPlacementType;

	private boolean mIsPaused;

	private static final int MAX_SHORT_TOAST_DURATION = 2;

	private AdsVideoView mVideoView;

	/**
	 * Registered in the constructor and released in destroyAd. Its id is put into every
	 * InterstitialActivity intent and into the video dialog.
	 */
	private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;
	/**
	 * Below 1.0 this enables a transparent web view background and makes isAdTranslucent return
	 * true.
	 */
	private float mOpacity;

	/**
	 * Banner's root-relative position and size in pixels, captured before the first resize and
	 * used to restore the banner on close.
	 */
	BannerDimensions defaultDimensions;
	/**
	 * RelativeLayout added to the root view that holds the web view while it is resized. Null
	 * until the first resize.
	 */
	RelativeLayout resizedBannerHolder;
	/**
	 * BannerView that held the web view before the first resize. After that resize the web view's
	 * parent is the holder, so placement checks use this view instead.
	 */
	ViewGroup originalParentView;

	/**
	 * Opacity comes from the first ad content, or 1.0 when the line item or its first content is
	 * null.
	 */
	public MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService adReportService, AdContent adContent, AdConfiguration adConfiguration) {
		this(ad, placementType, delegate, adReportService, adContent, adConfiguration, (ad != null && ad.getFirstAdContent() != null) ? ad.getFirstAdContent().getOpacity(): 1.0f);
	}

	public MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService adReportService, AdContent adContent, AdConfiguration adConfiguration, float opacity) {
		super(ad, delegate, adReportService, adContent, adConfiguration);
		mPlacementType = placementType;

		mIsPaused = false;
		mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
		mOpacity = opacity;
	}

	@Override
	public View getContent() {
		return mWebView;
	}

	@Override
	public void loadAd(Context context) {
		// The mutable wrapper lets showAd and the expand and collapse paths re-base the context
		// without recreating the web view.
		mContext = new MutableContextWrapper(context);
		mVolumeSettings = new AdVolumeSettings(context);

		// Immersive mode applies to every slot type except Banner and DynamicAdPlacement.
		final boolean useImmersiveMode = (mAd.getAdSlotType() != LineItem.AdSlotType.Banner && mAd.getAdSlotType() != LineItem.AdSlotType.DynamicAdPlacement) ? true : false;

		mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(), useImmersiveMode);
		mDelegate.onCreatedView(mWebView, this);
		mWebView.setMRAIDInternalEnabled(this.supportsInternalFeatures());
		mWebView.setPlacementType(mPlacementType);

		// enable transparent background of ad webview
		if(mOpacity < 1.0f){
			mWebView.enableTransparentBackground(mOpacity);
		}

		mMRAIDContent = MRAIDContent.createFromAdContent(mContent, mContext);

		// The result arrives later through the inner delegate's onLoaded or onFailedToLoad.
		mWebView.loadMRAIDContent(mMRAIDContent);
	}

	@Override
	public boolean isAdTranslucent(){
		// For example, an opacity of 0.8 gives true, and 1.0 gives false.
		return (mOpacity < 1.0f) ? true : false;
	}

	@Override
	public void showAd(AdContainer container) {
		mContainer = container;
		// Re-bases the wrapper on the container's context, so the web view is tied to the
		// container that now hosts it.
		mContext.setBaseContext(mContainer.getContext());
		updateCloseButton();
		mContainer.showAd(mWebView);

		// playVideo skips the overlay when no container is set yet, so a video started earlier is
		// overlaid here.
		if(mVideoView != null) {
			mContainer.showAdOverlayCentred(mVideoView);
		}
	}

	@Override
	public void requestClose() {
		handleClose();
	}

	@Override
	public void destroyAd() {
		// Nothing is released while expanded, including the delegate registration. Cleanup happens
		// only on a call made after mIsExpanded turns false.
		if (mIsExpanded) {
			if (AdLog.isEnabled()) {
				AdLog.d(LOG_TAG, "Ignoring request to destroyAd() because we are expanded");
			}
			return;
		}

		super.destroyAd();

		if (mWebView != null) {
			// The web view is detached from its parent before it is destroyed.
			ViewGroup viewGroup = (ViewGroup)mWebView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		if(mVideoView != null) {
			mVideoView.stop();
			mVideoView = null;
		}

		mExpandedAdContainer = null;

		mContainer = null;
		// Unregisters the id so it stops resolving to this adapter.
		InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
	}

	@Override
	public boolean isSafeToRotate() {
		return !mIsExpanded;
	}

	@Override
	public void onAdVisible() {
		resumeViews();
	}

	@Override
	public void onAdHidden() {
		onAdHidden(false);
	}

	/**
	 * While expanded, a hide is ignored unless force is true, so the expanded creative keeps
	 * running.
	 */
	private void onAdHidden(boolean force) {
		if (mIsExpanded && !force) {
			return;
		}
		pauseViews();
	}

	/**
	 * The base class returns false. Each web view created here uses the result to set
	 * setMRAIDInternalEnabled.
	 */
	protected boolean supportsInternalFeatures() {
		return false;
	}

	/**
	 * Null means no Facebook support: getSupportedFeatures reports it disabled, and request
	 * dialogs are not shown.
	 */
	protected FacebookDelegate getFacebookDelegate() {
		return null;
	}

	@Override
	public void onCloseAllowedChanged() {
		updateCloseButton();
	}

	/**
	 * Resumes the web view and any video, and resumes the delegate's close-delay timer. pauseViews
	 * does the reverse.
	 */
	private void resumeViews() {
		if (mIsPaused) {
			mIsPaused = false;
		}

		if (mWebView != null) {
			mWebView.onResume();
		}
		if(mVideoView != null) {
			mVideoView.start();
		}

		if (mDelegate != null) {
			mDelegate.resumeCloseDelayTimer();
		}
	}

	private void pauseViews() {
		if (!mIsPaused) {
			mIsPaused = true;
		}
		if (mWebView != null) {
			mWebView.onPause();
		}
		if(mVideoView != null) {
			mVideoView.pause();
		}
		if (mDelegate != null) {
			mDelegate.pauseCloseDelayTimer();
		}
	}

	/**
	 * Destroys the expanded web view, closes the expanded container, then builds a new web view in
	 * the inline container's context. It reloads it with the same content and shows it inline.
	 * mExpandedAdContainer, mContainer and mWebView must be non-null.
	 */
	private void handleCloseExpanded() {
		ViewGroup viewGroup = (ViewGroup)mWebView.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(mWebView);
		}
		mWebView.removeAllViews();
		mWebView.destroy();
		mWebView = null;

		mExpandedAdContainer.closeAd();
		mExpandedAdContainer = null;

		mIsExpanded = false;

		// The wrapper is switched back to the inline container before the new web view is created
		// with it.
		mContext.setBaseContext(mContainer.getContext());

		// Restores the volume that was saved when the expanded container was created.
		mVolumeSettings.restoreVolume();

		final boolean useImmersiveMode = (mAd.getAdSlotType() != LineItem.AdSlotType.Banner && mAd.getAdSlotType() != LineItem.AdSlotType.DynamicAdPlacement) ? true : false;
		mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(), useImmersiveMode);
		mWebView.setMRAIDInternalEnabled(this.supportsInternalFeatures());
		mWebView.setPlacementType(mPlacementType);

		if (mDelegate != null) {
			mDelegate.onCreatedView(mWebView, this);
		}

		// enable transparent background of ad webview
		if(mOpacity < 1.0f){
			mWebView.enableTransparentBackground(mOpacity);
		}

		// mLoadComplete is already true, so this reload does not report a second load to the
		// delegate.
		mWebView.loadMRAIDContent(mMRAIDContent);
		mContainer.showAd(mWebView);
	}

	@Override
	public void onAdContainerCreated(AdContainer container) {
		// save desired volume for the ad
		mVolumeSettings.setDesiredVolume(mDelegate.getVolumeForAd());

		// only set webview within expanded container if we are *not* presenting a resized/expanded video as part of an up-resized banner
		if(isResizedUpBanner() == false && isExpandedBanner() == false) {
			mExpandedAdContainer = container;
			mContext.setBaseContext(mExpandedAdContainer.getContext());
			mExpandedAdContainer.showAd(mWebView);
		}

		// Show the close button unless the creative uses a custom close
		if (!mUseCustomClose) {
			container.showCloseButton();
		} else {
			container.hideCloseButton();
		}
	}

	@Override
	public void onUserRequestedClose(AdContainer container) {
		if(handleCloseVideoForResizedUpBanner()) {
			return;
		}

		if(handleCloseVideoForExpandedBanner()) {
			return;
		}

		handleCloseExpanded();
	}

	@Override
	public void onAdContainerDestroyed(AdContainer container) {
		// Ignores containers other than the expanded one, such as the video dialog.
		if (mExpandedAdContainer != container) {
			return;
		}

		handleCloseExpanded();
	}

	@Override
	public void onAdContainerVisible(AdContainer container) {
		if (mExpandedAdContainer != container) {
			return;
		}
		onAdVisible();
	}

	@Override
	public void onAdContainerHidden(AdContainer container) {
		if (mExpandedAdContainer != container) {
			return;
		}
		onAdHidden();
	}

	private void setUseCustomClose(boolean customCloseButton) {
		mUseCustomClose = customCloseButton;
		updateCloseButton();
	}

	/**
	 * Hides the button when the creative draws its own close control or the delegate does not
	 * allow closing yet. Does nothing before a container is set.
	 */
	private void updateCloseButton() {
		if (mContainer != null) {
			// Show the close button unless the creative uses a custom close or closing isn't allowed yet
			if (mUseCustomClose || (mDelegate != null && !mDelegate.isCloseAllowed())) {
				mContainer.hideCloseButton();
			} else {
				mContainer.showCloseButton();
			}
		}
	}

	/**
	 * Sends the full screen size in dips to the creative before it expands. For example, 1080x1920
	 * pixels at density 3.0 gives 360x640.
	 */
	private void sendExpandSizeChange(MRAIDWebView webView) {
		webView.getContext().getResources();
		DisplayMetrics dm = webView.getContext().getResources().getDisplayMetrics();
		float screenHeightDips = dm.heightPixels / dm.density;
		float screenWidthDips = dm.widthPixels / dm.density;

		MRAIDBridge bridge = webView.getBridge();
		bridge.sendChangeEvent(bridge.createJsonForSizechange(screenWidthDips, screenHeightDips).toString());
	}

	/**
	 * An inline ad can only be closed by collapsing an expansion, so a non-expanded inline close
	 * does nothing here. Any other placement asks the delegate to close the whole ad.
	 */
	protected void handleClose() {
		if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
			if (mIsExpanded) {
				handleCloseExpanded();
			}
		} else {
			close();
		}
	}

	private void close() {
		if (mDelegate != null) {
			mDelegate.onCreativeAdapterRequestClose(this);
		}
	}

	/**
	 * Replaces any running video with a new AdsVideoView. The web view stays invisible until
	 * hideVideoView runs on completion or failure.
	 */
	private void playVideo(String remoteURI, MRAIDDelegate.PlayVideoCallback callback) {
		if(mVideoView != null) {
			if (mContainer != null) {
				mContainer.hideOverlay(mVideoView);
			}
			mVideoView.stop();
		}
		// Progress type comes from the first ad content, or TIMER when that content is null.
		final AdContent adContent = mAd.getAdContents().get(0);

		final AdContent.ProgressType videoProgressType = adContent != null ? adContent.getVideoProgressType(): AdContent.ProgressType.TIMER;
		final boolean clickThroughEnabled = mAd.isClickThroughEnabled();
		// An empty localized label falls back to "Visit Site".
		String visitButtonText = mAd.getWatchToEarnLocalizedValue("Visit Site");

		if (TextUtils.isEmpty(visitButtonText)) {
			visitButtonText = "Visit Site";
		}

		mVideoView = new AdsVideoView(mWebView.getContext(), this, Uri.parse(remoteURI), videoProgressType, clickThroughEnabled, visitButtonText);

		mVideoCompleteCallback = callback;

		// Resized or expanded banners show the video in a separate translucent dialog. Otherwise
		// it is centred over the inline container.
		if(isResizedUpBanner() || isExpandedBanner()){
			presentVideoViewWithinAdVideoContainer();
		} else {
			if (mContainer != null) {
				mContainer.showAdOverlayCentred(mVideoView);
			}
		}

		// hide MRAID web container
		mWebView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Undoes playVideo and reports the outcome to the creative's callback once.
	 */
	private void hideVideoView(boolean success, String message) {
		if(mContainer != null) {
			mContainer.hideOverlay(mVideoView);
		}

		// re-show MRAID web view container
		mWebView.setVisibility(View.VISIBLE);

		// Cleared, so showAd, resumeViews and pauseViews no longer touch this video.
		mVideoView = null;

		if (mVideoCompleteCallback != null) {
			mVideoCompleteCallback.onComplete(success, message);
			mVideoCompleteCallback = null;
		}
	}

	@Override
	public void onVideoDidLoad(ZAPVideoView videoView) {
		if(mDelegate != null){
			mDelegate.restartCloseDelay();
		}
	}

	@Override
	public void onVideoFailedToLoad(ZAPVideoView videoView) {
		// Ignores callbacks from a video view that a later playVideo has replaced.
		if(videoView != mVideoView) {
			return;
		}
		hideVideoView(false, "Error, failed to load the video");
	}

	@Override
	public void onVideoDidComplete(ZAPVideoView videoView) {
		if(videoView != mVideoView) {
			return;
		}
		hideVideoView(true, null);

		mDelegate.setCloseAllowed();
	}

	@Override
	public void onRedirectRequested(ZAPVideoView videoView) {
		// When the ad should close on click-through, the video stops and an expanded container is
		// closed before the URL is opened.
		if (mAd.shouldCloseOnClickthrough()) {
			videoView.stop();
			if (mExpandedAdContainer != null && mIsExpanded) {
				mExpandedAdContainer.closeAd();
			}
		}

		if (mDelegate != null) {
			String url = mAd.getRedirectURL();
			// A click is reported only when a redirect URL exists and the delegate opened it.
			// onClickedAd is sent either way.
			if (url != null && mDelegate.openURL(url)) {
				mReportService.reportClick(mAd, url);
			}
			mDelegate.onClickedAd(this);
		}
	}

	@Override
	public void videoReportQuartile(int quartile) {
		mReportService.reportQuartile(mAd, quartile);
	}

	@Override
	public void videoReportStop(long currentPosition, long remaining) {
		mReportService.reportStop(mAd, currentPosition, remaining);
	}

	/**
	 * Opens the redirect URL without reporting a click.
	 */
	@Override
	public void doExplicitClick() {
		openWithUrl(mAd.getRedirectURL(), false);
	}

	/**
	 * The URL is opened without checking the result. An expanded ad closes if click-through
	 * closing is set, and a click is reported only when shouldReport is true.
	 */
	protected void openWithUrl(String url, boolean shouldReport) {
		if (mDelegate != null) {
			mDelegate.openURL(url);

			if (mExpandedAdContainer != null && mIsExpanded && mAd.shouldCloseOnClickthrough()) {
				mExpandedAdContainer.closeAd();
			}

			if(shouldReport){
				mReportService.reportClick(mAd, url);
			}
			mDelegate.onClickedAd(this);
		}
	}

	/**
	 * Read from the web view's MRAID view state, so mWebView must be non-null.
	 */
	private boolean isResizedUpBanner(){
		return (mWebView.getViewState() == MRAIDWebView.ViewState.Resized ? true : false);
	}

	/**
	 * Returns true when it handled the close, so onUserRequestedClose stops there.
	 */
	private boolean handleCloseVideoForResizedUpBanner(){
		if(isResizedUpBanner() && mAdVideoContainer != null){
			mAdVideoContainer.closeAd();
			mWebView.setVisibility(View.VISIBLE);
			mAdVideoContainer = null;
			return true;
		}
		return false;
	}

	private boolean isExpandedBanner() {
		return mExpandedAdContainer != null;
	}

	private boolean handleCloseVideoForExpandedBanner() {
		if (isExpandedBanner() && mAdVideoContainer != null) {
			mAdVideoContainer.closeAd();
			mWebView.setVisibility(View.VISIBLE);
			mAdVideoContainer = null;
			mDelegate.onAdCollapsed();
			return true;
		}
		return false;
	}

	/**
	 * Creates the video dialog with this adapter's delegate id and casts it to AdContainer. It
	 * overlays the video in the dialog, shows the dialog and tells the delegate the ad resized.
	 */
	private void presentVideoViewWithinAdVideoContainer(){
		Dialog dialog = new InterstitialTranslucentDialog(mContext, mInterstitialContainerDelegateId.getId());
		mAdVideoContainer =  (AdContainer)dialog;
		mAdVideoContainer.showAdOverlayCentred(mVideoView);
		dialog.show();
		mDelegate.onAdResized();
	}

	/**
	 * Handles MRAID calls from a web view and maps them onto the adapter's fields. Each web view
	 * gets its own instance, but all instances share the outer state.
	 */
	private class MRAIDCreativeAdapterMRAIDDelegate extends MRAIDBaseDelegate {

		@Override
		public void onLoaded(MRAIDWebView mraidWebView) {
			// Only the first outcome is reported. Later loads still mark completion and fire a
			// size change.
			if (mDelegate != null && !mLoadComplete) {
				mDelegate.onLoadedAd(MRAIDCreativeAdapter.this);
			}
			mLoadComplete = true;
			mWebView.getBridge().fireSizeChangeEvent(mWebView);
		}

		@Override
		public void onFailedToLoad(MRAIDWebView mraidWebView) {
			if (mDelegate != null && !mLoadComplete) {
				mDelegate.onFailedToLoadAd(MRAIDCreativeAdapter.this, "Unable to load MRAID");
			}
			mLoadComplete = true;
		}

		/**
		 * Hides the web view and overlays the given view. Returns false with no container, meaning
		 * nothing was shown.
		 */
		@Override
		public boolean showView(MRAIDWebView mraidWebView, View view) {
			if (mContainer != null) {
				MRAIDCreativeAdapter.this.mWebView.setVisibility(View.GONE);

				mContainer.showAdOverlayCentred(view);

				return true;
			}
			return false;
		}

		@Override
		public void hideView(MRAIDWebView mraidWebView, View view) {
			if (mContainer != null) {
				mContainer.hideOverlay(view);

				MRAIDCreativeAdapter.this.mWebView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * For a resized inline banner, restores the original layout and sends the default size to
		 * the creative first. handleClose then acts only on an expansion or a non-inline
		 * placement.
		 */
		@Override
		public void close(MRAIDWebView mraidWebView) {

			// undo the resize of a resized inline banner
			if (mPlacementType == MRAIDWebView.PlacementType.Inline && mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
				undoResizeChanges();
				mDelegate.onAdCollapsed();

				// report the default dimensions if they are set
				if (defaultDimensions != null) {
					// convert the default size to dips and notify via the mraid bridge
					float widthDips = Dips.pixelsToFloatDips(defaultDimensions.w, mWebView.getContext());
					float heightDips = Dips.pixelsToFloatDips(defaultDimensions.h, mWebView.getContext());
					MRAIDBridge bridge = mWebView.getBridge();
					bridge.sendChangeEvent(bridge.createJsonForSizechange(widthDips, heightDips).toString());
				}
			}

			handleClose();
		}

		/**
		 * Restores the saved size and position. The web view stays inside resizedBannerHolder. Any
		 * failure is logged, not rethrown.
		 */
		private void undoResizeChanges() {
			try {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
				layoutParams.width = defaultDimensions.w;
				layoutParams.height = defaultDimensions.h;

				// give it its "absolute" position, not a relative offset!
				layoutParams.topMargin = (int)defaultDimensions.y;
				layoutParams.leftMargin = (int)defaultDimensions.x;

				mWebView.setLayoutParams(layoutParams);
			} catch(Exception e){
				Log.e(LOG_TAG, "Unable to undo resize changes", e);
			}
		}

		/**
		 * After the rebuild, the size change is fired on the new web view.
		 */
		@Override
		public void collapse(MRAIDWebView mraidWebView) {
			handleCloseExpanded();
			mWebView.getBridge().fireSizeChangeEvent(mWebView);
		}

		@Override
		public boolean expand(MRAIDWebView mraidWebView) {
			if (mContainer != null) {
				ViewGroup viewGroup = (ViewGroup)mWebView.getParent();
				viewGroup.removeView(mWebView);
				mIsExpanded = true;
				Intent intent = new Intent(mContext, InterstitialActivity.class);
				intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());

				if (mraidWebView.orientationProperties != null) {
					intent.putExtra("orientationProperties", mraidWebView.orientationProperties.toString());
				}

				sendExpandSizeChange(mraidWebView);

				mContext.startActivity(intent);
				return true;
			}
			return false;
		}

		/**
		 * Converts the requested size and offsets from dips to pixels and places the box at the
		 * banner parent's root-relative position plus the offset. With allowOffscreen false, the
		 * box must fit the root view, either as given or shifted up by its vertical overflow.
		 * Example: root height 1000, y 900, height 200 gives an overflow of 100, so rows 800 to
		 * 1000 fit. Any JSON error returns false.
		 */
		private boolean isValidResizePlacement(MRAIDWebView webview, JSONObject jObj){
			try {
				boolean allowOffscreen = jObj.getBoolean("allowOffscreen");
				ViewGroup rootView = (ViewGroup) webview.getRootView();
				final Rect actualRect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());

				int initialXOffset = Dips.dipsToIntPixels(jObj.getInt("offsetX"), mWebView.getContext());
				int initialYOffset = Dips.dipsToIntPixels(jObj.getInt("offsetY"), mWebView.getContext());
				int width = Dips.dipsToIntPixels(jObj.getInt("width"), mWebView.getContext());
				int height = Dips.dipsToIntPixels(jObj.getInt("height"), mWebView.getContext());
				ViewGroup parent = (originalParentView != null ? originalParentView : (ViewGroup)mWebView.getParent());
				int x = getRelativeLeft(parent) + initialXOffset;
				int y = getRelativeTop(parent) + initialYOffset;

				if (!allowOffscreen) {
					if (actualRect.contains(new Rect(x, y, x + width, y + height))) {
						return true;
					}

					int adjustedY = (y - Math.abs(y + height - actualRect.height()));
					Rect secondRect = new Rect(x, adjustedY, x + width, adjustedY + height);
					if(actualRect.contains(secondRect)){
						return true;
					}

        } else {
          // With allowOffscreen true, only the close-button point must be on screen. "top-right"
          // gives (x+width-1, y), and a "center" position gives (x+width/2, y+height/2).
          String closePosition = jObj.optString("customClosePosition", "top-right");
					int closeX = closePosition.endsWith("left") ? x : closePosition.endsWith("right") ? x + width - 1 : x + width / 2;
					int closeY = closePosition.startsWith("top") ? y : closePosition.startsWith("bottom") ? y + height - 1 : y + height / 2;

					if (actualRect.contains(closeX, closeY)) {
						return true;
					} else {
						Log.e(LOG_TAG, "Allow Offscreen was true, but close-button was out of bounds");
						return false;
					}

        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

			return false;
		}

		@Override
		public boolean resize(MRAIDWebView mraidWebView, JSONObject jsonObject, MRAIDBridge bridge) {
			// fail on an invalid resize placement
			if(isValidResizePlacement(mraidWebView, jsonObject) == false){
				String errMsg = "MRAID resize() error: invalid resize placement received";
				Log.e(LOG_TAG, errMsg);
				bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errMsg));
				return false;
			}


			if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
				// store app-provided values
				float requestedWidth;
				float requestedHeight;
				int requestedXOffset;
				int requestedYOffset;
				boolean requestedAllowOffscreen;

				// Captured once, so later resizes and close always work from the banner's original
				// frame.
				if (defaultDimensions == null) { // set up *our* initial defaults if we haven't done this yet...
					int relativeLeft = getRelativeLeft(mWebView);
					int relativeTop = getRelativeTop(mWebView);
					int initialWidth = mWebView.getWidth();
					int initialHeight = mWebView.getHeight();

					defaultDimensions = new BannerDimensions(relativeLeft, relativeTop, initialWidth, initialHeight);
				}

				// parse out resize properties dictionary
				try {
					requestedXOffset = Dips.dipsToIntPixels(jsonObject.getInt("offsetX"), mWebView.getContext());
					requestedYOffset = Dips.dipsToIntPixels(jsonObject.getInt("offsetY"), mWebView.getContext());
					requestedWidth = Dips.dipsToIntPixels(jsonObject.getInt("width"), mWebView.getContext());
					requestedHeight = Dips.dipsToIntPixels(jsonObject.getInt("height"), mWebView.getContext());
					requestedAllowOffscreen = jsonObject.getBoolean("allowOffscreen");
					ViewGroup rootView = (ViewGroup)mraidWebView.getRootView();
					ViewGroup parent = (ViewGroup)mWebView.getParent();

					// Remembers the banner parent. After the first resize the parent is
					// resizedBannerHolder.
					if (parent instanceof BannerView) {
						originalParentView = parent;
					}

					// fire an event to the MRAID js to notify of the size change
					bridge.sendChangeEvent(bridge.createJsonForSizechange(Dips.pixelsToFloatDips((int)requestedWidth, mWebView.getContext()), Dips.pixelsToFloatDips((int)requestedHeight, mWebView.getContext())).toString());

					// if we haven't already resized, we have to create the holding RelativeLayout
					if (resizedBannerHolder == null) {

              // Uses the same shift-up rule as the validation. Example: root height 1000, target
              // rows 900 to 1100 give an overflow of 100, so offsetY drops by 100 and that offset
              // is kept in yBottomExpansionOffset.
              if (!requestedAllowOffscreen) {
                int actualX = getRelativeLeft(parent) + requestedXOffset;
                int actualY = getRelativeTop(parent) + requestedYOffset;
                final Rect actualRect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
                final Rect targetRect = new Rect(actualX, actualY, actualX + (int)requestedWidth, actualY + (int)requestedHeight);

                if (!actualRect.contains(targetRect)) {
                  if (!requestedAllowOffscreen) {
                    int heightOverFlow = Math.abs(targetRect.bottom - actualRect.height());
                    targetRect.top = targetRect.top - heightOverFlow;
                    targetRect.bottom = targetRect.bottom - heightOverFlow;

                    if (actualRect.contains(targetRect)) {
                      requestedYOffset = requestedYOffset - heightOverFlow;
                      bottomExpansion = true;
                      yBottomExpansionOffset = requestedYOffset;
                    }
                  }
                }
              }

              resizedBannerHolder = new RelativeLayout(mraidWebView.getContext());
              RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
              resizedBannerHolder.setLayoutParams(layoutParams);
              parent.removeView(mWebView);
              resizedBannerHolder.addView(mWebView);
              rootView.addView(resizedBannerHolder);
              layoutParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
              layoutParams.width = (int)requestedWidth;
              layoutParams.height = (int)requestedHeight;
              // Margins place the web view at the parent's root-relative position plus the
              // requested offset.
              layoutParams.leftMargin = getRelativeLeft(parent) + requestedXOffset;
              layoutParams.topMargin = getRelativeTop(parent) + requestedYOffset;
              mWebView.setLayoutParams(layoutParams);
              resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
              mDelegate.onAdResized();
						} else {
							// Later resizes use the defaultDimensions origin. After an upward
							// shift, the stored shifted offset is used in place of the new
							// offsetY.
							int deltaY = bottomExpansion ? yBottomExpansionOffset : requestedYOffset;

              RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
              layoutParams.width = (int)requestedWidth;
              layoutParams.height = (int)requestedHeight;
              layoutParams.leftMargin = (int)(defaultDimensions.x + requestedXOffset);
              layoutParams.topMargin = (int)(defaultDimensions.y + deltaY);
              mWebView.setLayoutParams(layoutParams);
              resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
              mDelegate.onAdResized();
						}

				} catch (Exception e) {
					String errMsg = "MRAID resize() error" + e.getMessage();
					Log.w(LOG_TAG, errMsg, e);
					bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errMsg));
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Adds getLeft up the parent chain until the parent is the root view, giving an x in root
		 * coordinates. Example: 10 inside a parent at 20 gives 30. getRelativeTop works the same
		 * way.
		 */
		private int getRelativeLeft(View myView) {
			if (myView.getParent() == myView.getRootView())
				return myView.getLeft();
			else
				return myView.getLeft() + getRelativeLeft((View)myView.getParent());
		}

		private int getRelativeTop(View myView) {
			if (myView.getParent() == myView.getRootView())
				return myView.getTop();
			else
				return myView.getTop() + getRelativeTop((View)myView.getParent());
		}

		/**
		 * Looks up the platform status_bar_height dimension. Returns 0 when the resource id is not
		 * found.
		 */
		public int getStatusBarHeight(Context context) {
	        int result = 0;
	        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = context.getResources().getDimensionPixelSize(resourceId);
	        }
	        return result;
	    }

		@Override
		public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose) {
			setUseCustomClose(useCustomClose);
		}

		@Override
		public void credit(MRAIDWebView mraidWebView, String payload, String signature) {
			// The provider payload is updated only when payload and signature are both non-empty.
			// The delegate is told of the credit regardless.
			if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(signature)) {
				mAd.getIncentivizedCredit().updateProviderPayload(payload, signature);
			}

			if (mDelegate != null) {
				mDelegate.onIncentivizedAdCredit();
			}

			// verify the reward grant with the remote service
			if(mAdConfgiuration != null && mAdConfgiuration.getRemoteService() != null && mAd != null){
				final String vtid = (mContent != null ? mContent.getVic() : null);
				mAdConfgiuration.getRemoteService().verifyRewardGrant(mContext, mAd.getIncentivizedCredit(), vtid, 0);
			}
		}

		@Override
		public void reportAdConsent(JSONObject jsonObject) {
			mReportService.reportConsent(mAd, jsonObject);
		}

		@Override
		public void report(MRAIDWebView mraidWebView, String event, JSONObject jsonObject) {
			mReportService.report(mAd, event, jsonObject);
		}

		@Override
		public boolean showFacebookRequestDialog(Map<String, String> facebookParams, final MRAIDDelegate.FacebookRequestDialogCallback callback) {
			FacebookDelegate facebookDelegate = MRAIDCreativeAdapter.this.getFacebookDelegate();

			if (facebookDelegate != null) {
				facebookDelegate.showRequestDialog(mContext, facebookParams, callback);
			}

			return true;
		}

		@Override
		public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView) {
			boolean facebookEnabled = (MRAIDCreativeAdapter.this.getFacebookDelegate() != null);
			return new MRAIDSupportedFeatures(mContext, facebookEnabled);
		}

		@Override
		public void openMRAID(MRAIDWebView mraidWebView, String url) {
			if (mContainer != null) {
				mIsExpanded = true;
				ViewGroup viewGroup = (ViewGroup)mWebView.getParent();
				viewGroup.removeView(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();

				mWebView = null;
				mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(), (mAd.getAdSlotType() == LineItem.AdSlotType.Banner || mAd.getAdSlotType() == LineItem.AdSlotType.DynamicAdPlacement) == false);
				mWebView.setMRAIDInternalEnabled(MRAIDCreativeAdapter.this.supportsInternalFeatures());
				mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);

				mWebView.loadMRAIDContent(new MRAIDContent(url, null, mContext));

				Intent intent = new Intent(mContext, InterstitialActivity.class);
				intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
				mContext.startActivity(intent);
			}
		}

		@Override
		public boolean showFullscreenAd(MRAIDWebView mraidWebView) {
			if (mDelegate != null && mDelegate.openFullscreenAd()) {
				mDelegate.onClickedAd(MRAIDCreativeAdapter.this);

				mReportService.reportClick(mAd, null);

				return true;
			}

			return false;
		}

		@Override
		public void openURL(MRAIDWebView mraidWebView, String url) {
			openWithUrl(url, true);
		}

		@Override
		public boolean playVideo(MRAIDWebView mraidWebView, String url, MRAIDDelegate.PlayVideoCallback callback) {
			MRAIDCreativeAdapter.this.playVideo(url, callback);
			return true;
		}

		@Override
		public void proceed(MRAIDWebView mraidWebView) {
			if (mDelegate != null) {
				mDelegate.handleSerialW2EProceed();
			}
		}
	}

}
