// Stand-in for Chartboost Mediation (Helium) SDK: the error codes.
package com.chartboost.heliumsdk.domain;

/**
 * Only four of the SDK's many error codes.
 */
public enum ChartboostMediationError {
    CM_LOAD_FAILURE_CHARTBOOST_MEDIATION_NOT_INITIALIZED("CM_101"),
    CM_LOAD_FAILURE_INVALID_PARTNER_PLACEMENT("CM_113"),
    CM_SHOW_FAILURE_AD_NOT_READY("CM_409"),
    CM_SHOW_FAILURE_ACTIVITY_NOT_FOUND("CM_404");

    private final String code;

    ChartboostMediationError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
