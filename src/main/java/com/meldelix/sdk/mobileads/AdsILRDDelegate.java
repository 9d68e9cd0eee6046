/*
 * Callbacks that receive impression data; the second is deprecated.
 */
package com.meldelix.sdk.mobileads;

public interface AdsILRDDelegate {
    void didTrackImpressionData(MeldelixImpressionData impressionData);

    @Deprecated
    void didTrackImpression(MeldelixImpressionData impressionData);
}
