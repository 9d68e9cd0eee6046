/*
 * Builds the Chartboost Helium adapter for a requested adapter type, taking the line item,
 * delegate, report service and ad configuration from the params map through the getters of
 * CreativeAdapterFactory. Banners also get a maximum width and height. Interstitial and rewarded
 * requests share the fullscreen adapter, told apart by a flag that is true only for rewarded. Any
 * other type gives null.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;

import java.util.Map;

/** Creates the Chartboost Helium creative adapters; CreativeAdapterFactory loads it by name for the HELIUM mediator. */
public class HeliumCreativeAdapterFactory extends CreativeAdapterFactory {

    public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> params) {
        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                return new HeliumBannerCreativeAdapter(getLineItem(params), getCreativeAdapterDelegate(params),
                        getAdReportService(params), getAdConfiguration(params),
                        getInt(params, CreativeAdapterFactoryMaxAdWidth), getInt(params, CreativeAdapterFactoryMaxAdHeight));
            case CreativeInterstitialAdapter:
            case CreativeRewardedAdapter:
                return new HeliumFullscreenCreativeAdapter(getLineItem(params), getCreativeAdapterDelegate(params),
                        getAdReportService(params), getAdConfiguration(params),
                        creativeAdapterType == CreativeAdapterType.CreativeRewardedAdapter);
            default:
                return null;
        }
    }

    private static int getInt(Map<String, Object> params, String key) {
        Object value = params.get(key);
        // A missing key or a value of another type gives 0, so a Long of 320 under the width key
        // reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }
}
