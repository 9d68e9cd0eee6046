// Stand-in for Chartboost Mediation (Helium) SDK: receives the result of showing a fullscreen ad.
package com.chartboost.heliumsdk.ad;

public interface ChartboostMediationFullscreenAdShowListener {
    void onAdShown(ChartboostMediationAdShowResult result);
}
