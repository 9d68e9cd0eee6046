/*
 * Holds impression-level revenue fields parsed once from the SDK's JSON for one placement.
 * HeliumIlrd builds it with the impression's placement id as the name. There are no setters, so
 * values stay fixed after construction.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class HeliumIlrdInfo {

  private static final String LOG_TAG = "HeliumIlrdInfo";

  private static final String NETWORK_NAME = "network_name";
  private static final String NETWORK_TYPE = "network_type";
  private static final String PRECISION = "precision";
  private static final String LINE_ITEM_NAME = "line_item_name";
  private static final String LINE_ITEM_ID = "line_item_id";
  private static final String NETWORK_PLACEMENT_ID = "network_placement_id";
  private static final String AD_REVENUE = "ad_revenue";
  private static final String CURRENCY_TYPE = "currency_type";
  private static final String COUNTRY = "country";
  private static final String PLACEMENT_TYPE = "placement_type";

  private static final String EMPTY_STRING = "";

  /**
   * Set before parsing, so it is kept even when the JSON is null.
   */
  private String mPlacementName;

  private String mNetworkName;
  private String mNetworkType;
  private String mPrecision;
  private String mLineItemName;
  private String mLineItemId;
  private String mNetworkPlacementId;
  /**
   * Unlike the other fields it is a double: 0 when the key is absent or its value isn't numeric.
   */
  private double mAdRevenue;
  private String mCurrencyType;
  private String mCountry;
  private String mPlacementType;

  public HeliumIlrdInfo(String placementName, JSONObject ilrdJson) {
    mPlacementName = placementName;
    initialize(ilrdJson);
  }

  public String getNetworkName() {
    return mNetworkName;
  }

  public String getNetworkType() {
    return mNetworkType;
  }

  public String getPrecision() {
    return mPrecision;
  }

  public String getLineItemName() {
    return mLineItemName;
  }

  public String getLineItemId() {
    return mLineItemId;
  }

  public String getNetworkPlacementId() {
    return mNetworkPlacementId;
  }

  public double getAdRevenue() {
    return mAdRevenue;
  }

  public String getCurrencyType() {
    return mCurrencyType;
  }

  public String getCountry() {
    return mCountry;
  }

  public String getPlacementType() {
    return mPlacementType;
  }

  public String getPlacementName() {
    return mPlacementName;
  }

  /**
   * A null object leaves every string field null and the revenue at 0.0, unlike the defaults used
   * below. Callers therefore see null for missing JSON but EMPTY_STRING for a missing key.
   */
  private void initialize(JSONObject ilrdJson) {
    if (ilrdJson == null) {
      AdLog.e(LOG_TAG, "null ilrd json");
      return;
    }

    AdLog.d(LOG_TAG, "ilrdJson: " + ilrdJson);
    // Each missing key falls back to EMPTY_STRING, so once a non-null JSON has been parsed no
    // string getter returns null.
    mNetworkName = ilrdJson.optString(NETWORK_NAME, EMPTY_STRING);
    mNetworkType = ilrdJson.optString(NETWORK_TYPE, EMPTY_STRING);
    mPrecision = ilrdJson.optString(PRECISION, EMPTY_STRING);
    mLineItemName = ilrdJson.optString(LINE_ITEM_NAME, EMPTY_STRING);
    mLineItemId = ilrdJson.optString(LINE_ITEM_ID, EMPTY_STRING);
    mNetworkPlacementId = ilrdJson.optString(NETWORK_PLACEMENT_ID, EMPTY_STRING);
    // optDouble also converts numeric strings such as "0.5" to 0.5; any other value gives the
    // fallback 0.
    mAdRevenue = ilrdJson.optDouble(AD_REVENUE, 0);
    mCurrencyType = ilrdJson.optString(CURRENCY_TYPE, EMPTY_STRING);
    mCountry = ilrdJson.optString(COUNTRY, EMPTY_STRING);
    mPlacementType = ilrdJson.optString(PLACEMENT_TYPE, EMPTY_STRING);
  }
}
