// Stand-in for Amazon Publisher Services (DTB) SDK: the SDK registration (app key, mediation network, MRAID settings).
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

/**
 * Only records settings: getInstance ignores the context and sets nothing up, unlike the Amazon
 * SDK, and a non-empty app key is all that counts as registered.
 */
public final class AdRegistration {
    private static volatile String appKey;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidSupportedVersions;
    private static MRAIDPolicy mraidPolicy;
    private static final AdRegistration INSTANCE = new AdRegistration();

    private AdRegistration() {}

    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        return INSTANCE;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    static boolean isInitialized() {
        return !TextUtils.isEmpty(appKey);
    }
}
