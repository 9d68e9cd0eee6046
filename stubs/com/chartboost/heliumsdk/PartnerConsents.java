// Stand-in for Chartboost Mediation (Helium) SDK: the per-partner GDPR consents.
package com.chartboost.heliumsdk;

import java.util.HashMap;
import java.util.Map;

public class PartnerConsents {
    private final Map<String, Boolean> consents = new HashMap<>();

    public synchronized void replacePartnerConsents(Map<String, Boolean> newConsents) {
        consents.clear();
        consents.putAll(newConsents);
    }

    public synchronized Map<String, Boolean> getPartnerConsents() {
        return new HashMap<>(consents);
    }
}
