/*
 * Receives one tracking call per ad event, with every field passed as a string.
 */
package com.meldelix.sdk.mobileads;

public interface AdsTrackDelegate {

    void makeTrackCall(String counter, String value, String platform, String impressionType, String eventType, String creativeType, String placement, String adExperiment);
}
