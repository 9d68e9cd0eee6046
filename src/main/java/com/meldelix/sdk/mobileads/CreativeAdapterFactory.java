/*
 * Defines the string keys of the parameter map used to create creative adapters, getters that read
 * typed values from that map, and a lookup from mediator type to the fully qualified class name of
 * a mediator-specific factory. Each getter returns the value under its key only if it has the
 * expected type. The class name comes back as a string for the caller to load.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public class CreativeAdapterFactory {

  private static final String LOG_TAG = CreativeAdapterFactory.class.getSimpleName();
  // Supported instantiate method parameter keys
  public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
  public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
  public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
  public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";
  public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";
  public static final String CreativeAdapterFactoryClientConfigOptions = "CreativeAdapterFactoryClientConfigOptions";
  public static final String CreativeAdapterFactoryAdServiceMap = "CreativeAdapterFactoryAdServiceMap";
  public static final String CreativeAdapterFactoryMaxAdWidth = "CreativeAdapterFactoryMaxAdWidth";
  public static final String CreativeAdapterFactoryMaxAdHeight = "CreativeAdapterFactoryMaxAdHeight";
  public static final String CreativeAdapterFactoryFacebookDelegate = "CreativeAdapterFactoryFacebookDelegate";
  public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";

  /**
   * Held as strings, so this class has no compile-time reference to these factory classes.
   */
  public static final String AdMobCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.admobintegration.AdMobCreativeAdapterFactory";
  public static final String GAMCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory";
  public static final String HeliumCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.heliumintegration.HeliumCreativeAdapterFactory";
  public static final String AppLovinCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.applovinintegration.AppLovinCreativeAdapterFactory";

  /**
   * A null mediator type is logged and gives null; types without a case also give null, without
   * logging.
   */
  public static final String getCreativeAdapterFactoryClassName(MediatorType mediatorType) {

      if (mediatorType == null) {
          AdLog.e(LOG_TAG, "Mediator type is null.");
          return null;
      }

      switch (mediatorType) {
          case ADMOB:
              return AdMobCreativeAdapterFactoryClass;
          case GAM:
              return GAMCreativeAdapterFactoryClass;
          case HELIUM:
              return HeliumCreativeAdapterFactoryClass;
          case APPLOVIN:
              return AppLovinCreativeAdapterFactoryClass;
          default:
              return null;
      }
  }

  // Helper getter methods for parameters
  protected static LineItem getLineItem(Map<String, Object> params) {
    LineItem ret = null;

    Object adParam = params.get(CreativeAdapterFactoryAd);
        if (adParam instanceof LineItem) {
            ret = (LineItem)adParam;
        }

    return ret;
  }

    protected static CreativeAdapterDelegate getCreativeAdapterDelegate(Map<String, Object> params) {
        CreativeAdapterDelegate ret = null;

        Object delegateParam = params.get(CreativeAdapterFactoryDelegate);
        if (delegateParam instanceof CreativeAdapterDelegate) {
            ret = (CreativeAdapterDelegate) delegateParam;
        }

        return ret;
    }

  protected static AdReportService getAdReportService(Map<String, Object> params) {
    AdReportService ret = null;

    Object reportServiceParam = params.get(CreativeAdapterFactoryReportService);
        if (reportServiceParam instanceof AdReportService) {
            ret = (AdReportService)reportServiceParam;
        }

    return ret;
  }

   protected static AdConfiguration getAdConfiguration(Map<String, Object> params) {
        AdConfiguration ret = null;

        Object adConfigParam = params.get(CreativeAdapterFactoryAdConfiguration);
        if (adConfigParam instanceof AdConfiguration) {
            ret = (AdConfiguration) adConfigParam;
        }

        return ret;
    }

    /**
     * In this class, it returns null for every adapter type and parameter map.
     */
    public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> params) {
        return null;
    }
}
