// Stand-in for Amazon Publisher Services (DTB) SDK: the mediation networks.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX, ADMOB, GOOGLE_AD_MANAGER, OTHER
}
