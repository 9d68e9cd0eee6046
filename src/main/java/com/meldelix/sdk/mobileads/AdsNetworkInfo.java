/*
 * Records the mediator in use, an optional initialization duration and a map of network entries.
 * initialize fills in the last two, and getters read all three back.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;

import java.util.HashMap;
import java.util.Map;

public class AdsNetworkInfo {
    public static final String MEDIATOR = "Mediator";
    public static final String INITIALIZATION_DURATION = "InitializationDuration";
    public static final String EOS_ASSIGNMENTS = "EosAssignments";
    public static final String NETWORKS = "Networks";
    public static final String AQ_ENABLED = "AqEnabled";

    private final MediatorType mediator;
    private String initializationDuration;
    private Map<String, String> networks = new HashMap<>();

    public AdsNetworkInfo(MediatorType mediator) {
        this.mediator = mediator;
    }

    /**
     * A null argument leaves the previous value in place. A non-null map replaces the field by
     * reference without copying. The duration is stored as its decimal string, so 1520L becomes
     * "1520".
     */
    public void initialize(Map<String, String> adNetworkDatalist, Long duration) {
        if(duration != null) {
            initializationDuration = duration.toString();
        }
        if(adNetworkDatalist != null) {
            networks = adNetworkDatalist;
        }
    }

    public String getMediator() {
        return mediator.toString();
    }

    public String getInitializationDuration() {
        return initializationDuration;
    }

    public Map<String, String> getNetworks() {
        return networks;
    }
}
