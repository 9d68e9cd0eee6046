// Stand-in for Chartboost Mediation (Helium) SDK: the exception an ad reports its error with.
package com.chartboost.heliumsdk.domain;

public class ChartboostMediationAdException extends Exception {
    private final ChartboostMediationError error;

    public ChartboostMediationAdException(ChartboostMediationError error) {
        super(error.name());
        this.error = error;
    }

    public ChartboostMediationError getChartboostMediationError() {
        return error;
    }
}
