package com.meldelix.sdk.mobileads.applovinintegration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The MAX parameters that EOS ("zade_mediation_parameters") sets for the AppLovin creative adapters. */
public class AppLovinMediationParameters {
  static final String DISABLE_BANNER_PRECACHE = "disableBannerPrecache";

  private static Map<String, String> sParameters = Collections.emptyMap();

  /** Takes the parameters received from EOS; none apply when the assignment is not enabled. */
  public static void ingest(Map<String, String> parameters, boolean enabled) {
    sParameters = (enabled && parameters != null) ? new HashMap<>(parameters) : Collections.<String, String>emptyMap();
  }

  public boolean getDisableBannerPrecache() {
    return Boolean.parseBoolean(sParameters.get(DISABLE_BANNER_PRECACHE));
  }
}
