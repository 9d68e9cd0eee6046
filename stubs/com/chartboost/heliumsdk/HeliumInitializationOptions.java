// Stand-in for Chartboost Mediation (Helium) SDK: the start options (partners to skip).
package com.chartboost.heliumsdk;

import java.util.Set;

public class HeliumInitializationOptions {
    private final Set<String> skippedPartnerIds;

    public HeliumInitializationOptions(Set<String> skippedPartnerIds) {
        this.skippedPartnerIds = skippedPartnerIds;
    }

    public Set<String> getSkippedPartnerIds() {
        return skippedPartnerIds;
    }
}
