/*
 * Callback that receives per-slot results when an ad selection request completes.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

public interface SelectAdsListener {
    /**
     * requestId ties the result list back to the request that produced it.
     */
    void onSelectAdsComplete(String requestId, List<AdSlotResult> result);
}
