package com.meldelix.sdk.mobileads.model;

import java.util.List;

public class AdSlotResult
{
    public String adSlotName;
    public LineItem lastAd;
    public LineItem ad;
    public List<LineItem> ads;
    public boolean shouldRetryLoad;
    public long loadRetryDurationSeconds;
    public float loadRetryBackoffExponent;
    public long loadTimeoutSeconds;
    public String requestId;
    public String errorMessage;
    public String serverUnfulfilledBitmask;

    /** Reuses this result (e.g. from the selectAds cache) for a new request: the line items start over. */
    public void overrideRequestIdAndResetLineItems(String newRequestId)
    {
        requestId = newRequestId;
        if (ads != null && !ads.isEmpty()) {
            ad = ads.get(0);
            lastAd = ads.get(ads.size() - 1);
        }
    }
}
