// Stand-in for Chartboost Mediation (Helium) SDK: an ad load request (placement and keywords).
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.Keywords;

public class ChartboostMediationAdLoadRequest {
    private final String placementName;
    private final Keywords keywords;

    public ChartboostMediationAdLoadRequest(String placementName, Keywords keywords) {
        this.placementName = placementName;
        this.keywords = keywords;
    }

    public String getPlacementName() {
        return placementName;
    }

    public Keywords getKeywords() {
        return keywords;
    }
}
