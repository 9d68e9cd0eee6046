// Stand-in for Chartboost Mediation (Helium) SDK: the partner initialization results.
package com.chartboost.heliumsdk;

import org.json.JSONObject;

public class PartnerInitializationResultsData {
    private final JSONObject data;

    public PartnerInitializationResultsData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
