/*
 * Wraps an AppLovin MAX banner view as a creative adapter. loadAd builds a fresh MaxAdView at the
 * requested size and turns off auto-refresh and auto-retries, and precache too when the mediation
 * parameters ask for it. It then loads the view either at once or after an Amazon prebid attempt;
 * both the success and the failure of that attempt end in loadAd. MAX calls back into the listener
 * methods, which record the load time and the reported size and forward load, failure, click and
 * expand events to the delegate and the report service. showAd hands the view to a container, and
 * impression reporting reads what onAdLoaded stored.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

public class AppLovinBannerCreativeAdapter extends BaseAppLovinCreativeAdapter
    implements MaxAdViewAdListener {
  private static final String LOG_TAG = "AppLovinBannerCreativeAdapter";

  /**
   * Replaced on each loadAd and set to null by destroyAd, so the Amazon callbacks skip loading
   * once the adapter is destroyed.
   */
  private MaxAdView mBannerAd;
  /**
   * Requested size, used for the view's layout params and as the reported size when MAX has given
   * no size.
   */
  private final int maxAdWidth;
  private final int maxAdHeight;
  /**
   * Wall-clock millis of the last successful load; stays 0 until then, and the reported elapsed
   * time is then 0.
   */
  private long mLoadCompleteTime;

  // actual ad size reported by MAX when the ad is loaded
  private AppLovinSdkUtils.Size bannerSize;

  /**
   * Keeps the requested size; the base receives no mediation parameters, so the default
   * AppLovinMediationParameters apply.
   */
  AppLovinBannerCreativeAdapter(
      @NonNull LineItem lineItem,
      @NonNull CreativeAdapterDelegate delegate,
      @NonNull AdReportService reportService,
      @Nullable AdConfiguration config,
      int adWidth,
      int adHeight) {
    super(lineItem, delegate, reportService, config);

    maxAdWidth = adWidth;
    maxAdHeight = adHeight;
  }

  @Override
  public void loadAd(Context context) {
    this.mContext = context;

    // The context is stored even on this early return; without a delegate no load is started.
    if (mDelegate == null) {
      return;
    }

    // On a repeat load the old view is destroyed before a new one replaces it, so the adapter
    // holds one MAX view at a time.
    if (mBannerAd != null) {
      AdLog.d(LOG_TAG, "Destroying the existing MAX banner ad: " + mBannerAd);
      mBannerAd.destroy();
    }

    // getVic() supplies the MAX ad unit id; validateAd reports it as missing when it is empty.
    mBannerAd = new MaxAdView(getVic(), mContext);
    mBannerAd.setListener(this);

    // Revenue callbacks reach the base onAdRevenuePaid, which fills the network name, precision
    // and revenue used in reporting.
    mBannerAd.setRevenueListener(this);

    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(maxAdWidth, maxAdHeight);
    mBannerAd.setLayoutParams(layoutParams);

    // The extra parameters must be set before any loadAd call, including the deferred call from
    // the Amazon callbacks.
    setExtraParameters();

    // With Amazon prebid enabled the load waits for the fetcher, and loadedBidsForAmazonSuccess or
    // loadedBidsForAmazonFailed then calls loadAd.
    if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
      loadBidsForAmazon();
    } else {
      mBannerAd.loadAd();
    }
  }

  private void setExtraParameters() {
    // Precache is disabled only when the mediation parameters request it; the default parameters
    // come from the four-argument base constructor.
    if (mMediationParameters.getDisableBannerPrecache()) {
      AdLog.d(LOG_TAG, "Setting MAX extra parameter - " + DISABLE_PRECACHE_PARAMETER_NAME
          + ", to " + TRUE_PARAMETER_VALUE);
      mBannerAd.setExtraParameter(DISABLE_PRECACHE_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
    }

    mBannerAd.setExtraParameter(
        ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
    // Auto-refresh is stopped right after immediate pausing is allowed, so new banners come only
    // from explicit loadAd calls.
    mBannerAd.stopAutoRefresh();

    mBannerAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
  }

  @Override
  protected void loadedBidsForAmazonSuccess(Object adResponse) {
    if (mBannerAd == null) {
      return;
    }

    // The bid response goes to MAX as a local extra parameter before the load.
    mBannerAd.setLocalExtraParameter(AMAZON_AD_RESPONSE, adResponse);
    mBannerAd.loadAd();
  }

  @Override
  protected void loadedBidsForAmazonFailed(Object adError) {
    if (mBannerAd == null) {
      return;
    }

    // The error, which is null when the fetcher class is absent or fails to build, is passed along
    // and the load still goes ahead.
    mBannerAd.setLocalExtraParameter(AMAZON_AD_ERROR, adError);
    mBannerAd.loadAd();
  }

  @Override
  public void showAd(AdContainer adContainer) {
    this.mContainer = adContainer;

    if (mBannerAd != null) {
      logDebug(LOG_TAG, "showAd", mBannerAd);

      // The container does the attaching; mContainer is stored even when there is no banner to
      // show.
      mContainer.showAd(mBannerAd);
    } else {
      logDebug(LOG_TAG, "showAd: no banner ad");
    }
  }

  @Override
  public void onReusedAd(@NonNull LineItem newLineItem) {
    // Reuse keeps the current view and all recorded state.
    logDebug(LOG_TAG, "onReusedAd - no-op");
  }

  @Override
  public void destroyAd() {
    AdLog.d(LOG_TAG, "destroyAd");
    if (mBannerAd != null) {
      // Listeners are cleared before destroy so no further MAX callbacks reach this adapter, and
      // then the base releases its own state.
      mBannerAd.setListener(null);
      mBannerAd.setRevenueListener(null);
      mBannerAd.destroy();
      mBannerAd = null;
    }
    super.destroyAd();
  }

  @NonNull @Override protected String getReportingAdType() {
    // Suffix appended by getNetworkType, giving for example "AppLovin:BAN" when no network name is
    // known.
    return ":BAN";
  }

  @Override public void reportImpressionDetails(String impressionId, long precacheDuration) {
    // Both arguments are ignored; the private overload derives its own id and elapsed time.
    reportImpressionDetails();
  }

  // MaxAdViewAdListener
  @Override public void onAdExpanded(@Nullable MaxAd ad) {
    // Notify the report service
    mReportService.reportBannerExpandDetails(mAd,
        getNetworkRequestID(), getNetworkType(), getAdGroupId());
  }

  @Override public void onAdCollapsed(@Nullable MaxAd ad) {}

  /**
   * The timestamp is taken first, then the base records ad unit, network and revenue, then the
   * size, so everything is set before the delegate hears of the load.
   */
  @Override public void onAdLoaded(@Nullable MaxAd ad) {
    mLoadCompleteTime = System.currentTimeMillis();

    super.onAdLoaded(ad);

    bannerSize = ad.getSize();

    if (mDelegate != null) {
      mDelegate.onLoadedAd(this);
    }
  }

  @Override public void onAdDisplayed(@Nullable MaxAd ad) {}

  @Override public void onAdHidden(@Nullable MaxAd ad) {}

  @Override public void onAdClicked(@Nullable MaxAd ad) {
    // Base click handling notifies the delegate and sends both click reports.
    super.onAdClick(ad.getAdUnitId());
  }

  @Override public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
    // The failing ad unit id is kept so getAdGroupId and getNetworkLineItemId still return a value
    // after a failed load.
    mAdUnitId = adUnitId;
    if (mDelegate != null) {
      mDelegate.onFailedToLoadAd(this, error.getMessage());
    }
  }

  @Override public void onAdDisplayFailed(@Nullable MaxAd ad, @NonNull MaxError error) {}

  /**
   * Each lookup has its own try, so a failure leaves that value at its placeholder without
   * dropping the others. For example, when MAX reported 320x50 that size is converted; otherwise
   * the requested size is used.
   */
  private void reportImpressionDetails() {
    String impressionId = "";
    Long adSize = null;
    String networkRequestId = "networkRequestID_missing";
    String networkType = "networkType_missing";

    try {
      networkRequestId = getNetworkRequestID();
    } catch (Exception e) {
    }

    try {
      networkType = getNetworkType();
    } catch (Exception e) {
    }

    try {
      impressionId = mAd.getImpressionId();

      // adSize stays null once the view has been destroyed.
      if (mBannerAd != null) {
        // get the actual ad size, not what we request
        adSize = (bannerSize != null)
            ? BannerAdSizes.convertAdSizeToLong(bannerSize.getWidth(), bannerSize.getHeight())
            : BannerAdSizes.convertAdSizeToLong(maxAdWidth, maxAdHeight);
      }
    } catch (Exception e) {
      // maybe missing impression id
      AdLog.w(LOG_TAG, "Exception when trying to report impression details "
          + e.getMessage());
    }

    // The last argument is the time since load; loaded at 1000 ms and reported at 4000 ms it gives
    // 3000, and it gives 0 if no load finished.
    mReportService.reportImpressionDetails(impressionId,
        getNetworkLineItemId(), getNetworkLineItemName(), getCreativeId(), adSize,
        networkRequestId, networkType,
        mLoadCompleteTime > 0 ? (System.currentTimeMillis()-mLoadCompleteTime) : 0
        );
  }

  /**
   * Overridden as a no-op, so there is nothing to undo here.
   */
  @Override protected void unsubscribeIlrd() {}
}
