/*
 * Wraps a MAX full-screen interstitial as a direct creative adapter. loadAd creates a new
 * MaxInterstitialAd, turns off auto-retries and then loads, directly or after an Amazon prebid
 * attempt. showDirectAd presents it from the context saved by loadAd, and the listener callbacks
 * map display, close and failure to the delegate's direct-ad events while the base records revenue
 * and network data.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class AppLovinInterstitialCreativeAdapter extends BaseAppLovinCreativeAdapter
    implements MaxAdListener {
  private static final String LOG_TAG = "AppLovinInterstitialCreativeAdapter";

  /**
   * Replaced on each loadAd and set to null by destroyAd; showDirectAd needs a completed loadAd
   * first.
   */
  private MaxInterstitialAd mInterstitialAd;

  AppLovinInterstitialCreativeAdapter(
      @NonNull LineItem li,
      @NonNull CreativeAdapterDelegate delegate,
      @NonNull AdReportService reportService,
      @Nullable AdConfiguration config) {
    super(li, delegate, reportService, config);
  }

  @Override
  public void loadAd(Context context) {
    this.mContext = context;

    // Without a delegate nothing is loaded, though the context is still stored.
    if (mDelegate == null) {
      return;
    }

    // A previous interstitial is destroyed before a new one replaces it.
    if (mInterstitialAd != null) {
      AdLog.d(LOG_TAG, "Destroying the existing MAX interstitial ad: " + mInterstitialAd);
      mInterstitialAd.destroy();
    }

    mInterstitialAd = new MaxInterstitialAd(getVic(), mContext);
    mInterstitialAd.setListener(this);

    mInterstitialAd.setRevenueListener(this);

    // Only auto-retries are turned off; precache and refresh are banner-only settings.
    mInterstitialAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);

    // With Amazon enabled, both fetcher outcomes still reach mInterstitialAd.loadAd.
    if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
      loadBidsForAmazon();
    } else {
      mInterstitialAd.loadAd();
    }
  }

  @Override
  protected void loadedBidsForAmazonSuccess(Object adResponse) {
    // This skips the load when destroyAd has already run.
    if (mInterstitialAd == null) {
      return;
    }

    mInterstitialAd.setLocalExtraParameter(AMAZON_AD_RESPONSE, adResponse);
    mInterstitialAd.loadAd();
  }

  @Override
  protected void loadedBidsForAmazonFailed(Object adError) {
    if (mInterstitialAd == null) {
      return;
    }

    mInterstitialAd.setLocalExtraParameter(AMAZON_AD_ERROR, adError);
    mInterstitialAd.loadAd();
  }

  @Override
  public void destroyAd() {
    logDebug(LOG_TAG, "destroyAd");
    if (mInterstitialAd != null) {
      // Listeners are cleared before destroy so late callbacks do not reach the delegate.
      mInterstitialAd.setListener(null);
      mInterstitialAd.setRevenueListener(null);
      mInterstitialAd.destroy();
      mInterstitialAd = null;
    }
    super.destroyAd();
  }

  @Override
  public void showDirectAd(@Nullable String surfaceName) {
    // The context given to loadAd must be an Activity, or this cast throws ClassCastException.
    Activity activity = (Activity) mContext;
    mInterstitialAd.showAd(activity);
  }

  /**
   * Full-screen ads are shown through showDirectAd, so the container is not used.
   */
  @Override public void showAd(AdContainer adContainer) {}

  @Override protected String getReportingAdType() {
    return ":I12";
  }

  // also see MaxAdListener
  @Override public void onAdLoaded(MaxAd ad) {
    // The base records ad unit, network and revenue before the delegate is told.
    super.onAdLoaded(ad);

    if (mDelegate != null) {
      mDelegate.onLoadedAd(this);
    }
  }

  /**
   * MAX display and hide events become the delegate's direct-ad displayed and closed callbacks.
   */
  @Override public void onAdDisplayed(MaxAd ad) {
    if (mDelegate != null) {
      mDelegate.onDisplayedDirectAd(this);
    }
  }

  @Override public void onAdHidden(MaxAd ad) {
    if (mDelegate != null) {
      mDelegate.onDirectAdClosed(this);
    }
  }

  @Override public void onAdClicked(MaxAd ad) {
    onAdClick(ad.getAdUnitId());
  }

  @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
    // The failing ad unit id is kept for the reporting getters.
    mAdUnitId = adUnitId;

    if (mDelegate != null) {
      mDelegate.onFailedToLoadAd(this, error.getMessage());
    }
  }

  @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    // A failed show is reported as a direct-ad display failure.
    if (mDelegate != null) {
      mDelegate.onFailedToDisplayDirectAd(this);
    }
  }
}
