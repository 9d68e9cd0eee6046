/*
 * Wraps a Chartboost Mediation fullscreen ad behind the creative adapter contract, as interstitial
 * or rewarded depending on a flag fixed at construction. loadAd resets state through initLoadAd,
 * requests an ad for the placement and keeps the loaded ad in mFullscreenAd. showDirectAd later
 * shows that stored ad with the context saved during the load, so a load must come before a show.
 * SDK callbacks for load, show, click, reward and close go to the delegate, and the ad is
 * invalidated on close, on a failed show and in destroyAd.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdLoadRequest;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdShowResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdShowListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;

public class HeliumFullscreenCreativeAdapter extends BaseHeliumCreativeAdapter {
    private static final String LOG_TAG = "HeliumFullscreenCreativeAdapter";

    /**
     * Set by a successful load and cleared on a failed load; closing or destroying invalidates the
     * ad but leaves the reference in place.
     */
    private ChartboostMediationFullscreenAd mFullscreenAd;
    /**
     * Selects rewarded behaviour in three places: the reporting tag, the custom data attached
     * before showing, and the extra close request sent to the delegate when the ad closes.
     */
    private final boolean mIsRewarded;

    HeliumFullscreenCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
                                    AdReportService reportService, AdConfiguration configuration, boolean isRewarded) {
        super(lineItem, delegate, reportService, configuration);
        mIsRewarded = isRewarded;
    }

    @Override
    public void loadAd(Context context) {
        // With no delegate there is nowhere to report a result, so nothing is requested.
        if (mDelegate == null) {
            return;
        }
        // Invalidates any ad from an earlier load and records the context and placement name that
        // the callbacks and showDirectAd use, so it must run before the request is built.
        initLoadAd(context, mFullscreenAd);
        ChartboostMediationAdLoadRequest adRequest = new ChartboostMediationAdLoadRequest(mPlacementName, new Keywords());
        // The request starts with an empty Keywords object, which setKeywords fills in place
        // through the getter.
        setKeywords(adRequest.getKeywords());

        // The first listener receives events for the lifetime of the loaded ad; the second
        // receives the single load result.
        HeliumSdk.loadFullscreenAdFromJava(context, adRequest,
            new ChartboostMediationFullscreenAdListener() {
                @Override
                public void onAdImpressionRecorded(
                    ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                    logDebug(LOG_TAG, "Ad recorded impression for placement: " + mPlacementName);
                }

                @Override
                public void onAdClicked(
                    ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                    onAdClick(mPlacementName);
                }

                @Override
                public void onAdRewarded(
                    ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                    logDebug(LOG_TAG, "Ad rewarded user for placement: " + mPlacementName);

                    // The delegate is checked again at callback time rather than relying on the
                    // check made when loading began.
                    if (mDelegate != null) {
                        mDelegate.onIncentivizedAdCredit();
                    }
                }

                @Override
                public void onAdExpired(
                    ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                    logDebug(LOG_TAG, "Ad expired for placement: " + mPlacementName);
                }

                @Override
                public void onAdClosed(
                    ChartboostMediationFullscreenAd chartboostMediationFullscreenAd,
                    ChartboostMediationAdException e) {
                    // An error on close is only logged; the close is otherwise handled the same
                    // way as a normal one.
                    if (e != null) {
                        logError(LOG_TAG, "Ad closed with error for placement: " + mPlacementName + ". " + heliumErrorToString(e));
                    } else {
                        logDebug(LOG_TAG, "Ad closed for placement: " + mPlacementName);
                    }

                    if (mDelegate != null) {
                        // Rewarded ads also ask the delegate to close before the generic close
                        // notification, while interstitials get only the latter.
                        if (mIsRewarded) {
                            mDelegate.onCreativeAdapterRequestClose(HeliumFullscreenCreativeAdapter.this);
                        }

                        mDelegate.onDirectAdClosed(HeliumFullscreenCreativeAdapter.this);
                    }

                    // A closed ad is not shown again, so it is invalidated here.
                    destroyHeliumAd(mFullscreenAd);
                }
            },
            new ChartboostMediationFullscreenAdLoadListener() {
                @Override
                public void onAdLoaded(ChartboostMediationFullscreenAdLoadResult result) {
                    ChartboostMediationError error = result.getError();

                    // Early out if there's an error
                    if (error != null) {
                        // Dropping the reference makes showDirectAd log that it wasn't ready,
                        // instead of using the ad that initLoadAd already invalidated.
                        mFullscreenAd = null;
                        String infoString = heliumErrorToString(error);
                        logError(LOG_TAG, "Ad load failed for placement: " + mPlacementName + ". " + infoString);
                        if (mDelegate != null) {
                            mDelegate.onFailedToLoadAd(HeliumFullscreenCreativeAdapter.this, infoString);
                        }
                        return;
                    }

                    // Success
                    String loadId = result.getLoadId();
                    ChartboostMediationFullscreenAd ad = result.getAd();
                    // Load id and winning bid info are stored only when an ad object came back,
                    // but the delegate below is told of the load either way once no error was
                    // reported.
                    if (ad != null) {
                        mFullscreenAd = ad;
                        setRequestIdAndWinningBidInfo(loadId, ad.getWinningBidInfo());
                        logDebug(LOG_TAG, "Ad loaded for placement: " + mPlacementName +
                            ", with loadId: " + loadId + ", and winningBidInfo: " + ad.getWinningBidInfo());
                    }

                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumFullscreenCreativeAdapter.this);
                    }
                }
            }
        );
    }

    @Override
    protected String getReportingAdType() {
        // The tag depends only on mIsRewarded: the rewarded tag when set, the interstitial tag
        // otherwise.
        return mIsRewarded ? ":RWD" : ":I12";
    }

    @Override
    protected void addCreativeId(JSONObject jsonObject) throws Exception {
        jsonObject.put("creativeId", getCreativeId());
    }

    @Override
    protected void addAdUnitId(JSONObject jsonObject) throws Exception {
        // The placement name is what gets reported as the ad unit id.
        jsonObject.put("adUnitId", getPlacementName());
    }

    @Override
    public void destroyAd() {
        logDebug(LOG_TAG, "destroyAd");
        // The Helium ad is invalidated before the base class destroyAd runs.
        destroyHeliumAd(mFullscreenAd);

        super.destroyAd();
    }

    @Override
    public void showDirectAd(String surfaceName) {
        logDebug(LOG_TAG, "showDirectAd");

        // Without a loaded ad the show is skipped with a log line, and the delegate is not told.
        if (mFullscreenAd != null) {

            // Custom data built from the surface name is attached only for rewarded ads, and
            // before the show starts.
            if (mIsRewarded) {
              mFullscreenAd.setCustomData(createCustomData(surfaceName));
            }

            // mContext is the one saved by initLoadAd during the load.
            mFullscreenAd.showFullscreenAdFromJava(mContext, new ChartboostMediationFullscreenAdShowListener() {
                @Override
                public void onAdShown(ChartboostMediationAdShowResult result) {
                    ChartboostMediationError error = result.getError();
                    if (error != null) {
                        logError(LOG_TAG, "Ad show failed for placement: " + mPlacementName + ". " + heliumErrorToString(error));
                        if (mDelegate != null) {
                            mDelegate.onFailedToDisplayDirectAd(HeliumFullscreenCreativeAdapter.this);
                        }
                    } else {
                        logDebug(LOG_TAG, "Ad shown for placement: " + mPlacementName);
                        if (mDelegate != null) {
                            mDelegate.onDisplayedDirectAd(HeliumFullscreenCreativeAdapter.this);
                        }
                    }

                    // A failed show invalidates the ad after the delegate has been told; a
                    // successful show keeps it until onAdClosed.
                    if (error != null) {
                        destroyHeliumAd(mFullscreenAd);
                    }
                }
            });
        } else {
            logDebug(LOG_TAG, "Wasn't ready yet");
        }
    }

    /**
     * Fullscreen ads are displayed through showDirectAd, so a container is not used.
     */
    @Override
    public void showAd(AdContainer container) {
      // no-op
    }

    /**
     * The ad to invalidate comes in as a parameter; loadAd passes the current mFullscreenAd so
     * each new load drops the previous one.
     */
    protected void initLoadAd(Context context, ChartboostMediationFullscreenAd ad) {
        destroyHeliumAd(ad);

        mContext = context;
        mPlacementName = getPlacementName();

        subscribeIlrd();

        logDebug(LOG_TAG, "initLoadAd");
    }

    /**
     * Invalidation is the only cleanup done. Null is ignored, so this can be called before any ad
     * has loaded.
     */
    private void destroyHeliumAd(ChartboostMediationFullscreenAd ad) {
        if (ad != null) {
            logDebug(LOG_TAG, "Destroyed an existing Helium fullscreen ad", ad);
            ad.invalidate();
        }
    }
}
