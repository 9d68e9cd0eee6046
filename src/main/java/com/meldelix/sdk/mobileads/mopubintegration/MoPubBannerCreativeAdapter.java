/*
 * Loads and shows a MoPub banner through a MoPubView and turns its listener callbacks into
 * delegate and reporting calls. loadAd builds a new view for the ad unit id, with keywords set and
 * MoPub's own autorefresh turned off. showAd puts the loaded view into the container, and
 * destroyAd releases it. A successful load records the network, creative id and refresh interval
 * before telling the delegate.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {

	private static final String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();

	private MoPubView mMoPubBannerView;
	/**
	 * Refresh interval copied from the loaded view. It stays 0 until a banner has loaded.
	 */
	private int mRotationInterval = 0;

	MoPubBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
		super(ad, delegate, reportService);
	}

	@Override
	public void loadAd(Activity activityContext) {
		// The previous view is destroyed first, so repeated loads leave only one live view
		// attached to this listener.
		if (mMoPubBannerView != null) {
			mMoPubBannerView.destroy();
		}

		mMoPubBannerView = new MoPubView(activityContext);
		mMoPubBannerView.setBannerAdListener(this);
		mMoPubBannerView.setAdUnitId(mContent.getVic());
		mMoPubBannerView.setKeywords(getKeywords());
		mMoPubBannerView.setAutorefreshEnabled(false);

		mMoPubBannerView.loadAd();
	}

	@Override
	public void destroyAd() {
		if (mMoPubBannerView != null) {
			mMoPubBannerView.destroy();
			mMoPubBannerView = null;
		}

		super.destroyAd();
	}

	@Override
	public void showAd(AdContainer container) {
		// The container is stored even when no view exists yet, and in that case nothing is shown.
		mContainer = container;

		if (mMoPubBannerView != null) {
			mContainer.showAd(mMoPubBannerView);
			onAdVisible();
		}
	}

	public int getRotationInterval() {
		return mRotationInterval;
	}

	@Override
	public void onReusedAd(LineItem ad) {
		AdLog.i(LOG_TAG, "onReusedAd");
		if (mMoPubBannerView != null) {
			mMoPubBannerView.loadAd();
		}
	}

	@Override
	public void onBannerClicked(MoPubView moPubView) {
		AdLog.i(LOG_TAG, "onBannerClicked");
		if (mDelegate != null) {
			mDelegate.onClickedAd(this);
		}
		// Every click is reported to the report service, whether or not a delegate is set.
		mReportService.reportClick(mAd, null);
	}

	@Override
	public void onBannerCollapsed(MoPubView moPubView) {
		AdLog.d(LOG_TAG, "onBannerCollapsed");
	}

	@Override
	public void onBannerExpanded(MoPubView moPubView) {
		AdLog.d(LOG_TAG, "onBannerExpanded");
	}

	@Override
	public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
		AdLog.e(LOG_TAG, "onBannerFailed, error code = " + moPubErrorCode);
		if (mDelegate != null) {
			mDelegate.onFailedToLoadAd(this, "onBannerFailed");
		}
	}

	@Override
	public void onBannerLoaded(MoPubView moPubView) {
		AdLog.i(LOG_TAG, "onBannerLoaded");

		mNetwork = moPubView.getCustomEventClassName();
		mNetworkCreativeId = moPubView.getNetworkCreativeId();
		mRotationInterval = moPubView.getRefreshInterval();
		mDelegate.onLoadedAd(this);
	}

}
