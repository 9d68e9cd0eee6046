/*
 * Wraps a MAX rewarded ad as a direct creative adapter. loadAd gets the ad object from
 * MaxRewardedAd.getInstance, turns off auto-retries and loads it, directly or after an Amazon
 * prebid attempt. showDirectAd presents it with custom data built from the surface name. The
 * listener callbacks forward load, display, close, failure and reward events to the delegate.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class AppLovinRewardedCreativeAdapter extends BaseAppLovinCreativeAdapter
    implements MaxRewardedAdListener {

  private static final String LOG_TAG = "AppLovinRewardedCreativeAdapter";

  /**
   * Set by loadAd and cleared by destroyAd; showDirectAd needs a completed loadAd first.
   */
  private MaxRewardedAd mRewardedAd;

  AppLovinRewardedCreativeAdapter(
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

    // A previous rewarded ad is destroyed before a new one is fetched for this ad unit.
    if (mRewardedAd != null) {
      AdLog.d(LOG_TAG, "Destroying the existing MAX rewarded ad: " + mRewardedAd);
      mRewardedAd.destroy();
    }

    // The ad comes from MAX's getInstance factory keyed by the ad unit id, not from a constructor.
    mRewardedAd = MaxRewardedAd.getInstance(getVic(), mContext);
    mRewardedAd.setListener(this);

    mRewardedAd.setRevenueListener(this);

    // Only auto-retries are turned off for rewarded ads.
    mRewardedAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);

    // With Amazon enabled, both fetcher outcomes still reach mRewardedAd.loadAd.
    if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
      loadBidsForAmazon();
    } else {
      mRewardedAd.loadAd();
    }
  }

  @Override
  protected void loadedBidsForAmazonSuccess(Object adResponse) {
    // This skips the load when destroyAd has already run.
    if (mRewardedAd == null) {
      return;
    }

    mRewardedAd.setLocalExtraParameter(AMAZON_AD_RESPONSE, adResponse);
    mRewardedAd.loadAd();
  }

  @Override
  protected void loadedBidsForAmazonFailed(Object adError) {
    if (mRewardedAd == null) {
      return;
    }

    mRewardedAd.setLocalExtraParameter(AMAZON_AD_ERROR, adError);
    mRewardedAd.loadAd();
  }

  @Override
  public void destroyAd() {
    logDebug(LOG_TAG, "destroyAd");
    if (mRewardedAd != null) {
      // Listeners are cleared before destroy so late callbacks do not reach the delegate.
      mRewardedAd.setListener(null);
      mRewardedAd.setRevenueListener(null);
      mRewardedAd.destroy();
      mRewardedAd = null;
    }
    super.destroyAd();
  }

  @Override
  public void showDirectAd(@Nullable String surfaceName) {
    // No placement is passed, custom data comes from createCustomData, and the context stored by
    // loadAd must be an Activity.
    mRewardedAd.showAd(null,
        createCustomData(surfaceName),
        (Activity) mContext);
  }

  /**
   * Rewarded ads are shown through showDirectAd, so the container is not used.
   */
  @Override public void showAd(AdContainer adContainer) {}

  @Override protected String getReportingAdType() {
    return ":RWD";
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

  @Override public void onUserRewarded(MaxAd ad, MaxReward reward) {
    // The delegate is credited without the reward amount or label.
    if (mDelegate != null) {
      mDelegate.onIncentivizedAdCredit();
    }
  }
}
