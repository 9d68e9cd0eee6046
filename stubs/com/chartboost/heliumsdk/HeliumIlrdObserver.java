// Stand-in for Chartboost Mediation (Helium) SDK: receives impression-level revenue data.
package com.chartboost.heliumsdk;

public interface HeliumIlrdObserver {
    void onImpression(HeliumImpressionData impressionData);
}
