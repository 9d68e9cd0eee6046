package com.meldelix.sdk.mobileads.adquality;

/** Why the Ad Quality SDK was not initialized, as reported to the server. */
public enum AdQualityInitErrorCode {
    DisabledByNetworkInitEos("disabled_by_network_init_eos"),
    ReflectionError("reflection_error");

    public final String causeString;

    AdQualityInitErrorCode(String causeString) {
        this.causeString = causeString;
    }
}
