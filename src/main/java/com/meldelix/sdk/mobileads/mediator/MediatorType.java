/*
 * Names the supported mediation backends, each tied to a lowercase string that toString returns
 * and that lookups compare case-insensitively.
 */
package com.meldelix.sdk.mobileads.mediator;

public enum MediatorType {
    ADMOB("admob"),
    GAM("gam"),
    HELIUM("helium"),
    APPLOVIN("applovin");

    private final String stringValue;

    MediatorType(String mediatorType) {
        this.stringValue = mediatorType;
    }

    public String toString() {
        return this.stringValue;
    }

    /**
     * This is an overload, not an override of Object.equals: ADMOB.equals("AdMob") is true, and
     * null gives false.
     */
    public boolean equals(String mediatorType) {
        return this.stringValue.equalsIgnoreCase(mediatorType);
    }

    public boolean isAdMob() {
        return this == ADMOB;
    }

    public boolean isGAM() {
        return this == GAM;
    }

    public boolean isHelium() {
        return this == HELIUM;
    }

    public boolean isAppLovin() {
        return this == APPLOVIN;
    }

    /**
     * Returns null when no constant matches, including for null input.
     */
    public static MediatorType findByStringValue(String value) {
        for (MediatorType mediatorType : values()) {
            if (mediatorType.stringValue.equalsIgnoreCase(value)) {
                return mediatorType;
            }
        }
        return null;
    }
}
