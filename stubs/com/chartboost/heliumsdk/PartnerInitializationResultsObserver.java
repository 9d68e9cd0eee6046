// Stand-in for Chartboost Mediation (Helium) SDK: receives the partner initialization results.
package com.chartboost.heliumsdk;

public interface PartnerInitializationResultsObserver {
    void onPartnerInitializationResultsReady(PartnerInitializationResultsData data);
}
