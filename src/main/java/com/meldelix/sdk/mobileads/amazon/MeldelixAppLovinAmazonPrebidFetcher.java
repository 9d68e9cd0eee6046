/*
 * Fetches an Amazon prebid bid for one ad unit with the Amazon DTB SDK, set up for the MAX
 * mediation network. The constructor registers the SDK with the Amazon app id from the ad unit's
 * prebid config and sets the MRAID options. performPrebidAdLoad then builds the request through
 * the base class, loads it, and reports the outcome both as a track call and to the caller's
 * FetcherCallback.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.MRAIDPolicy;
import com.meldelix.sdk.mobileads.AmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public class MeldelixAppLovinAmazonPrebidFetcher extends MeldelixBaseAmazonPrebidFetcher implements AmazonPrebidFetcher {
    @Override
    public void performPrebidAdLoad(final FetcherCallback callback) {

        // With no callback, nothing is requested or tracked.
        if(null == callback){
            return;
        }

        DTBAdRequest loader = initializeDTBAdRequest();

        // A null request means the ad unit has no prebid config. The base class has then already
        // sent a "not_started" track, so this path sends a second, "failed", one. ZFAMILY is also
        // still null unless an earlier call set it.
        if(null == loader){
            AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");
            MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "failed", "amazon: request failed to initialize", ZFAMILY, ZGENUS, null, ZMILESTONE);
            // No AdError exists on this path, so callbacks must accept null.
            callback.onFailed(null);
            return;
        }

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());
                // The track reason uses the error code's enum name, while the log line uses the
                // longer message.
                MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "failed", "amazon: failure with message: " + adError.getCode().name(), ZFAMILY, ZGENUS, null, ZMILESTONE);
                callback.onFailed(adError);
            }

            @Override
            public void onSuccess(DTBAdResponse adResponse) {
                String bidId = adResponse.getBidId();
                String reason = "amazon:" + bidId;
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + bidId );
                MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "succeeded", reason, ZFAMILY, ZGENUS, null, ZMILESTONE);
                callback.onSuccess(adResponse);
            }
        });
    }

    /**
     * Amazon is registered only when config exists for this ad unit. Otherwise nothing is set up
     * here, and later loads fail at initializeDTBAdRequest. The AdRegistration calls are static,
     * so they configure the SDK at class level rather than for this fetcher alone.
     */
    public MeldelixAppLovinAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, final String zMilestone, Context applicationContext) {
        super(adSlotType, adUnitId, zMilestone, applicationContext);

        HashMap<String, AmazonPrebidConfigData> amazonPrebidConfigDatas = MeldelixAdsManager.getAmazonPrebidConfigData();
        AmazonPrebidConfigData configData = amazonPrebidConfigDatas != null ? amazonPrebidConfigDatas.get(adUnitId) : null;

        if (configData != null) {
            AdRegistration.getInstance(configData.getAmazonAppId(),applicationContext);
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
            AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        }
    }
}
