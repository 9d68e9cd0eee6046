package com.meldelix.sdk.mobileads.config;

/** The consent management platform (CMP) settings the game sets. */
public final class ConsentManagementContext {
    private static final String MELDELIX_CMP_VENDOR = "meldelix";

    public static String cmpVendor;
    public static boolean cmpEnable;
    public static boolean cmpShouldReprompt;
    public static boolean cmpShouldCollectConsent;

    private ConsentManagementContext() {}

    /** Whether the SDK's own consent (PrivacyConsent) is the consent in force: no other CMP vendor set. */
    public static boolean isMeldelix() {
        return cmpVendor == null || MELDELIX_CMP_VENDOR.equals(cmpVendor);
    }
}
