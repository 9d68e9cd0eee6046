/*
 * Creates MoPub banner or interstitial adapters for the SDK's creative adapter types. The line
 * item, delegate and report service are read from the userInfo map under fixed keys.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.mopub.common.MoPub;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class MoPubCreativeAdapterFactory extends CreativeAdapterFactory {
    /**
     * Returns null for any type other than banner or interstitial. Missing map entries become null
     * constructor arguments, and a value of the wrong type makes its cast throw
     * ClassCastException.
     */
    public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> userInfo) {

        //location awareness is always disabled for adapters instantiated with this call
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

        CreativeAdapter creativeAdapter;

        LineItem ad = (LineItem) userInfo.get("CreativeAdapterFactoryAd");
        CreativeAdapterDelegate delegate = (CreativeAdapterDelegate) userInfo.get("CreativeAdapterFactoryDelegate");
        AdReportService reportService = (AdReportService) userInfo.get("CreativeAdapterFactoryReportService");

        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                creativeAdapter = new MoPubBannerCreativeAdapter(ad, delegate, reportService);
                break;
            case CreativeInterstitialAdapter:
                creativeAdapter = new MoPubInterstitialCreativeAdapter(ad, delegate, reportService);
                break;
            default:
                creativeAdapter = null;
        }

        return creativeAdapter;
    }
}
