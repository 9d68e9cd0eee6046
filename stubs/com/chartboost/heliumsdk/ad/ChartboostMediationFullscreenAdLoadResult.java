// Stand-in for Chartboost Mediation (Helium) SDK: the result of a fullscreen ad load.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationError;

public class ChartboostMediationFullscreenAdLoadResult {
    private final ChartboostMediationFullscreenAd ad;
    private final String loadId;
    private final ChartboostMediationError error;

    public ChartboostMediationFullscreenAdLoadResult(ChartboostMediationFullscreenAd ad, String loadId, ChartboostMediationError error) {
        this.ad = ad;
        this.loadId = loadId;
        this.error = error;
    }

    public ChartboostMediationFullscreenAd getAd() {
        return ad;
    }

    public String getLoadId() {
        return loadId;
    }

    public ChartboostMediationError getError() {
        return error;
    }
}
