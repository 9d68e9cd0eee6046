// Stand-in for Chartboost Mediation (Helium) SDK: the events of a fullscreen ad.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

public interface ChartboostMediationFullscreenAdListener {
    void onAdImpressionRecorded(ChartboostMediationFullscreenAd ad);

    void onAdClicked(ChartboostMediationFullscreenAd ad);

    void onAdRewarded(ChartboostMediationFullscreenAd ad);

    void onAdExpired(ChartboostMediationFullscreenAd ad);

    void onAdClosed(ChartboostMediationFullscreenAd ad, ChartboostMediationAdException error);
}
