// Stand-in for Chartboost Mediation (Helium) SDK: the events of a banner ad.
package com.chartboost.heliumsdk.ad;

import android.util.Size;
import android.view.View;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

import java.util.Map;

public interface HeliumBannerAdListener {
    void onAdCached(String placementName, String loadId, Map<String, String> winningBidInfo, ChartboostMediationAdException error);

    void onAdCached(String placementName, String loadId, Map<String, String> winningBidInfo, ChartboostMediationAdException error, Size size);

    void onAdViewAdded(String placementName, View child);

    void onAdClicked(String placementName);

    void onAdImpressionRecorded(String placementName);
}
