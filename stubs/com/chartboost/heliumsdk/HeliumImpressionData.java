// Stand-in for Chartboost Mediation (Helium) SDK: the impression-level revenue data of one impression.
package com.chartboost.heliumsdk;

import org.json.JSONObject;

public class HeliumImpressionData {
    private final String placementId;
    private final JSONObject ilrdInfo;

    public HeliumImpressionData(String placementId, JSONObject ilrdInfo) {
        this.placementId = placementId;
        this.ilrdInfo = ilrdInfo;
    }

    public String getPlacementId() {
        return placementId;
    }

    public JSONObject getIlrdInfo() {
        return ilrdInfo;
    }
}
