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
}
