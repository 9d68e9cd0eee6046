/*
 * Holds the state shared by Amazon prebid fetchers: the ad unit id, the slot type and the fields
 * used in every track call. initializeDTBAdRequest looks up the ad unit's prebid config, sets
 * ZFAMILY from its Amazon app id and returns a request sized for the slot type. If no config
 * exists, it tracks "not_started" and returns null. Subclasses call it before each load.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.content.Context;

import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public abstract class MeldelixBaseAmazonPrebidFetcher {
    protected String adUnitId;

    protected static final String ZCOUNTER = "ads_prebid";

    // Used in track calls
    protected static final String ZKINGDOM = "load_ad";
    /**
     * Null until initializeDTBAdRequest finds config for the ad unit. From then on it holds
     * "amazon:" plus the Amazon app id.
     */
    protected String ZFAMILY;
    protected String ZGENUS;
    protected String ZMILESTONE;
    protected LineItem.AdSlotType adSlotType;

    protected MeldelixBaseAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, final String zMilestone, Context applicationContext) {
        // The ad unit id doubles as the genus in track calls.
        this.ZGENUS = adUnitId;
        this.adUnitId = adUnitId;
        this.ZMILESTONE = zMilestone;

        this.adSlotType = adSlotType;
    }

    protected DTBAdRequest initializeDTBAdRequest() {
        HashMap<String, AmazonPrebidConfigData> amazonPrebidConfigDatas = MeldelixAdsManager.getAmazonPrebidConfigData();

        // A missing config map or a missing entry for this ad unit both end here. The family
        // reported is the fixed "amazon:unknown", because ZFAMILY is not yet known.
        if (null == amazonPrebidConfigDatas || !amazonPrebidConfigDatas.containsKey(adUnitId)) {
            MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "not_started", "zade: config-data missing", "amazon:unknown", ZGENUS, null, ZMILESTONE);
            return null;
        }

        AmazonPrebidConfigData configData = amazonPrebidConfigDatas.get(adUnitId);

        ZFAMILY = "amazon:" + configData.getAmazonAppId();
        DTBAdRequest loader = new DTBAdRequest();

        // Banner and rewarded video sizes take width and height from config, while interstitial
        // uses only the Amazon slot UUID. Any other slot type gets no size set, yet the request is
        // still returned and tracked as started.
        if (adSlotType == LineItem.AdSlotType.Banner) {
            DTBAdSize bannerAdSize = new DTBAdSize(configData.getWidth(),configData.getHeight(), configData.getAmazonUuId());
            loader.setSizes(bannerAdSize);
        } else if (adSlotType == LineItem.AdSlotType.Interstitial) {
            DTBAdSize.DTBInterstitialAdSize interstitialAdSize = new DTBAdSize.DTBInterstitialAdSize(configData.getAmazonUuId());
            loader.setSizes(interstitialAdSize);
        } else if (adSlotType == LineItem.AdSlotType.Rewarded) {
            DTBAdSize.DTBVideo videoAdSize = new DTBAdSize.DTBVideo(configData.getWidth(),configData.getHeight(), configData.getAmazonUuId());
            loader.setSizes(videoAdSize);
        }

        AdLog.d(AdEvent.LOG_TAG, "Requesting a bid from Amazon for " + configData.getAdPlacementName());

        // "started" is tracked once the request is built, before the subclass loads it.
        MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "started", null, ZFAMILY, ZGENUS, null, ZMILESTONE);

        return loader;
    }
}
