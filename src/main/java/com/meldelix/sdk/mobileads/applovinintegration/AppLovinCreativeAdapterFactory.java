/*
 * Maps a requested adapter type to the matching AppLovin adapter, taking the shared arguments out
 * of the params map through the base factory's getters. Only the banner, interstitial and rewarded
 * types are built; any other type gives null.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;

import java.util.Map;

/** Creates the AppLovin MAX creative adapters; CreativeAdapterFactory loads it by name for the APPLOVIN mediator. */
public class AppLovinCreativeAdapterFactory extends CreativeAdapterFactory {

  public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> params) {
    switch (creativeAdapterType) {
      case CreativeBannerAdapter:
        // Only the banner takes size limits, which are read from the params map.
        return new AppLovinBannerCreativeAdapter(getLineItem(params), getCreativeAdapterDelegate(params),
            getAdReportService(params), getAdConfiguration(params),
            getInt(params, CreativeAdapterFactoryMaxAdWidth), getInt(params, CreativeAdapterFactoryMaxAdHeight));
      case CreativeInterstitialAdapter:
        return new AppLovinInterstitialCreativeAdapter(getLineItem(params), getCreativeAdapterDelegate(params),
            getAdReportService(params), getAdConfiguration(params));
      case CreativeRewardedAdapter:
        return new AppLovinRewardedCreativeAdapter(getLineItem(params), getCreativeAdapterDelegate(params),
            getAdReportService(params), getAdConfiguration(params));
      default:
        return null;
    }
  }

  /**
   * A missing key or a value that isn't an Integer, such as a Long or a String, gives 0 instead of
   * throwing.
   */
  private static int getInt(Map<String, Object> params, String key) {
    Object value = params.get(key);
    return value instanceof Integer ? (Integer) value : 0;
  }
}
