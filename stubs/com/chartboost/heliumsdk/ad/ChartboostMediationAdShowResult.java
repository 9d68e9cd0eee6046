// Stand-in for Chartboost Mediation (Helium) SDK: the result of showing an ad.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationError;

public class ChartboostMediationAdShowResult {
    private final ChartboostMediationError error;

    public ChartboostMediationAdShowResult(ChartboostMediationError error) {
        this.error = error;
    }

    public ChartboostMediationError getError() {
        return error;
    }
}
