// Stand-in for Chartboost Mediation (Helium) SDK: receives the result of a fullscreen ad load.
package com.chartboost.heliumsdk.ad;

public interface ChartboostMediationFullscreenAdLoadListener {
    void onAdLoaded(ChartboostMediationFullscreenAdLoadResult result);
}
