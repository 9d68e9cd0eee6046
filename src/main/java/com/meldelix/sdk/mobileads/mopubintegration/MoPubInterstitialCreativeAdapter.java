/*
 * Loads and presents a MoPub interstitial and maps its listener callbacks onto the delegate.
 * loadAd builds a fresh MoPubInterstitial for the ad unit id with keywords set, and showDirectAd
 * presents it. The shown, dismissed, clicked and failed callbacks are relayed to the delegate, and
 * clicks are also reported. A flag set while presenting lets a failure be treated as a display
 * failure rather than a load failure.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {

	private static final String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();

	private MoPubInterstitial mMoPubInterstitial;
	/**
	 * True from showDirectAd until the interstitial is dismissed or fails. onInterstitialFailed
	 * reads it to choose which delegate call to make.
	 */
	private boolean mIsPresenting = false;

	MoPubInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
		super(ad, delegate, reportService);
	}

	@Override
	public void loadAd(Activity activityContext) {
		// The previous instance is destroyed before a new one is created, so the adapter holds
		// only one interstitial at a time.
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}

		mMoPubInterstitial = new MoPubInterstitial(activityContext, mContent.getVic());
		mMoPubInterstitial.setInterstitialAdListener(this);
		mMoPubInterstitial.setKeywords(getKeywords());

		mMoPubInterstitial.load();
	}

	@Override
	public void destroyAd() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
			mMoPubInterstitial = null;
		}

		super.destroyAd();
	}

	@Override
	public void showAd(AdContainer container) {
		// interstitials are shown through showDirectAd()
	}

	@Override
	public void showDirectAd() {
		// Without a loaded instance the call does nothing, and the flag stays false.
		if (mMoPubInterstitial != null) {
			mIsPresenting = true;
			mMoPubInterstitial.show();
		}
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
		AdLog.d(LOG_TAG, "onInterstitialClicked");
		if (mDelegate != null) {
			mDelegate.onClickedAd(this);
		}
		mReportService.reportClick(mAd, null);
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
		AdLog.d(LOG_TAG, "onInterstitialDismissed");
		mDelegate.onDirectAdClosed(this);
		mIsPresenting = false;
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
		AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + moPubErrorCode);
		// For example, a failure after showDirectAd reports onFailedToDisplayDirectAd and clears
		// the flag. A failure before any show is reported as a load failure with the error code.
		if (mIsPresenting) {
			mDelegate.onFailedToDisplayDirectAd(this);
			mIsPresenting = false;
		} else {
			mDelegate.onFailedToLoadAd(this, "MoPub: onInterstitialFailed, error code = " + moPubErrorCode);
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
		AdLog.i(LOG_TAG, "onInterstitialLoaded");

		mNetwork = moPubInterstitial.getCustomEventClassName();
		mNetworkCreativeId = moPubInterstitial.getNetworkCreativeId();

		mDelegate.onLoadedAd(this);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
		AdLog.d(LOG_TAG, "onInterstitialShown");
		mDelegate.onDisplayedDirectAd(this);
	}

}
