/*
 * Drives a single Helium banner view through load, show, reuse and destroy, and turns its listener
 * callbacks into delegate notifications and reports. The requested banner size is fixed in the
 * constructor. The HeliumBannerAd is created on the first loadAd, kept across reloads and released
 * in destroyAd. A successful cache stores the loaded size and winning bid info and starts the
 * timer that reportImpressionDetails measures when the ad view is added. ILRD stays subscribed for
 * the banner's lifetime because unsubscribeIlrd does nothing here.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Map;

public class HeliumBannerCreativeAdapter extends BaseHeliumCreativeAdapter {

    private HeliumBannerAd mBannerAd;
    private final HeliumBannerAd.HeliumBannerSize mRequestedBannerSize;
    /**
     * Null until a successful cache, and reset to null whenever a cache fails.
     */
    private Size loadedBannerSize;
    /**
     * Epoch milliseconds of the last successful cache, set only when a delegate exists; it is zero
     * before loading and after destroyAd.
     */
    private long mLoadCompleteTime = 0;

    private static final String LOG_TAG = HeliumBannerCreativeAdapter.class.getSimpleName();

    HeliumBannerCreativeAdapter(LineItem adOrder, CreativeAdapterDelegate delegate,
                                AdReportService reportService, AdConfiguration adConfiguration, int adWidth, int adHeight) {
        super(adOrder, delegate, reportService, adConfiguration);
        // The placement name is read through getVic once here, so it stays fixed for the adapter's
        // lifetime.
        super.mPlacementName = getPlacementName();
        mRequestedBannerSize = getRequestedBannerAdSize(adWidth, adHeight);
    }

    @Override
    public void loadAd(Context context) {
        // Without a delegate no load is started, since no result could be delivered.
        if (mDelegate == null) {
            return;
        }
        // The banner view is created only once and reused for later loads until destroyAd releases
        // it.
        if (mBannerAd == null) {
            mBannerAd = new HeliumBannerAd(context);
        }
        // The listener is replaced on every call, and the ILRD subscription and the clearing of
        // any old creative both happen before the request is sent.
        mBannerAd.setHeliumBannerAdListener(createHeliumBannerAdListener());
        subscribeIlrd();

        destroyHeliumBannerBeforeLoadingIfFeatureToggled();

        loadAd();
    }

    /**
     * Only showable AFTER ad has loaded.
     * @param container The ad container for this ad.
     */
    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        if (mBannerAd != null) {
            logDebug(LOG_TAG, "showAd", mBannerAd);
            mContainer.showAd(mBannerAd);
        } else {
            logDebug(LOG_TAG, "showAd: no banner ad");
        }
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
        logDebug(LOG_TAG, "onReusedAd");
        if (mBannerAd != null) {
            // Reuse clears the previous creative and loads again with the same placement, size and
            // listener, without subscribing again.
            mBannerAd.clearAd();
            loadAd();
        }
    }

    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");
        if (mBannerAd != null) {
            mBannerAd.destroy();
            // Nulling the field makes the next loadAd build a fresh HeliumBannerAd.
            mBannerAd = null;
        }
        mLoadCompleteTime = 0;
        super.destroyAd();
    }

    @Override
    protected String getReportingAdType() {
        return ":BAN";
    }

    // Returns the loaded banner size, which is only set after a successful cache
    @Override
    public Long getBannerAdSize() {
        if (this.loadedBannerSize == null) {
            return null;
        }
        // Uses the size Helium reported when caching, not the size requested in the constructor.
        return BannerAdSizes.convertAdSizeToLong(this.loadedBannerSize.getWidth(), this.loadedBannerSize.getHeight());
    }

    /**
     * Clears the existing Helium banner before loading a new one,
     * unless this is disabled by the feature toggle.
     */
    private void destroyHeliumBannerBeforeLoadingIfFeatureToggled() {
        if (MeldelixAdsManager.isDestroyHeliumBannersBeforeLoadDisabled()) {
            logDebug(LOG_TAG, "Helium banner was not destroyed (cleared) before loading", mBannerAd);
            return;
        }
        if (mBannerAd != null) {
            logDebug(LOG_TAG, "Helium banner was destroyed (cleared) before loading", mBannerAd);
            mBannerAd.clearAd();
        }
    }

    /**
     * Request id and network type each fall back to their own placeholder if reading them throws.
     * Impression id and creative size share one try, so a failure there leaves the size null and
     * may leave the impression id empty.
     */
    private void reportImpressionDetails() {
        // Best effort: use placeholder values where the data can't be read
        String impressionId = "";
        String networkRequestId = "networkRequestID_missing";
        try {
            networkRequestId = getNetworkRequestID();
        } catch (Exception e) {
            // NO-OP
        }
        String networkType = "networkType_missing";
        try {
            networkType = getNetworkType();
        } catch (Exception e) {
            // NO-OP
        }
        Long adSize = null;
        try {
            impressionId = mAd.getImpressionId();

            if (mBannerAd != null) {
                Size size = mBannerAd.getCreativeSizeDips();
                adSize = BannerAdSizes.convertAdSizeToLong(size.getWidth(), size.getHeight());
            }
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Exception when trying to report impression details");
        }

        // The last argument is the time from the successful cache to the view being added; for
        // example, a cache at 1,000 ms and a view at 4,000 ms give 3,000 ms, and without a
        // recorded cache time it is measured from zero.
        mReportService.reportImpressionDetails(impressionId, getNetworkLineItemId(), getNetworkLineItemName(), getCreativeId(), adSize, networkRequestId, networkType, System.currentTimeMillis() - mLoadCompleteTime);
    }

    private HeliumBannerAdListener createHeliumBannerAdListener() {
        return new HeliumBannerAdListener() {

            @Override
            public void onAdCached(String placementName, String loadId, Map<String, String> winningBidInfo, ChartboostMediationAdException cacheError, Size size) {
                // Only this overload, which also carries the creative size, does any work; the
                // four-argument one below ignores its call.
                if (cacheError != null) {
                    String errorMessage = heliumErrorToString(cacheError);
                    logError(LOG_TAG, "Ad cache failed for placement: " + placementName + ". " + errorMessage);
                    // A failed cache clears the size, so getBannerAdSize does not report an
                    // earlier creative.
                    loadedBannerSize = null;
                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumBannerCreativeAdapter.this, errorMessage);
                    }
                } else {
                    logDebug(LOG_TAG, "Ad cached for placement: " + placementName + ", with loadId " + loadId + ", and winningBidInfo " + winningBidInfo);
                    loadedBannerSize = size;
                    // The winning bid info is applied before onLoadedAd, so the delegate can
                    // already read the network, price and line item values.
                    setRequestIdAndWinningBidInfo(loadId, winningBidInfo);
                    if (mDelegate != null) {
                        mLoadCompleteTime = System.currentTimeMillis();
                        mDelegate.onLoadedAd(HeliumBannerCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void onAdViewAdded(String placementName, View view) {
                // Banner impression details are sent from here, because
                // reportImpressionDetails(String, long) does nothing for banners.
                reportImpressionDetails();
            }

            @Override
            public void onAdCached(String placementName, String loadId, Map<String, String> winningBidInfo, ChartboostMediationAdException error) {
                // NO-OP
            }

            @Override
            public void onAdClicked(String placementName) {
                onAdClick(placementName);
            }

            @Override
            public void onAdImpressionRecorded(String placementName) {
                logDebug(LOG_TAG, "Ad impression recorded for placement: " + placementName);
                // The recorded impression is reported as banner expand details, using the current
                // network fields.
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        };
    }

    private HeliumBannerAd.HeliumBannerSize getRequestedBannerAdSize(int width, int height) {
        // With the super-banner toggle on, the exact width and height are requested; otherwise the
        // size snaps to one of three fixed Helium sizes.
        if (MeldelixAdsManager.isHeliumSuperBannerEnabled()) {
            return HeliumBannerAd.HeliumBannerSize.bannerSize(width, height);
        }

        return mapAdWidthAndHeightToHeliumBannerAdSize(width, height);
    }

    private HeliumBannerAd.HeliumBannerSize mapAdWidthAndHeightToHeliumBannerAdSize(int width, int height) {
        // Only exact matches count: leaderboard or medium dimensions map to those sizes, and any
        // other pair, even one where only the width matches, falls back to STANDARD.
        boolean isLeaderboard = width == BannerAdSizes.LEADERBOARD_WIDTH && height == BannerAdSizes.LEADERBOARD_HEIGHT;
        boolean isMedium = width == BannerAdSizes.MEDIUM_WIDTH && height == BannerAdSizes.MEDIUM_HEIGHT;
        if (isLeaderboard) {
            return HeliumBannerAd.HeliumBannerSize.LEADERBOARD;
        } else if (isMedium) {
            return HeliumBannerAd.HeliumBannerSize.MEDIUM;
        } else {
            return HeliumBannerAd.HeliumBannerSize.STANDARD;
        }
    }

    @Override
    public void reportImpressionDetails(String impressionId, long precacheDuration) {
        // NO-OP: banners report impression details when the ad view is added
    }

    @Override
    protected void unsubscribeIlrd() {
        // NO-OP: banners stay subscribed to ILRD updates
    }

    private void loadAd() {
        if (mBannerAd == null) {
            return;
        }
        logDebug(LOG_TAG, "loadAd", mBannerAd);
        // Adaptive sizes get WRAP_CONTENT layout params so the view can take the creative's own
        // size.
        if (mRequestedBannerSize.isAdaptive()) {
            mBannerAd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Keywords are set before each load, so reloads pick up the line item's current targeting
        // params.
        setKeywords(mBannerAd.getKeywords());
        mBannerAd.load(mPlacementName, mRequestedBannerSize);
    }

}
