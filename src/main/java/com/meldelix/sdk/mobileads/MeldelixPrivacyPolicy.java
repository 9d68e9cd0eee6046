/*
 * Reports the player's GDPR and CCPA state and the GDPR timestamp.
 */
package com.meldelix.sdk.mobileads;

public interface MeldelixPrivacyPolicy {

    boolean isSubjectToGDPR();
    boolean isPlayerGDPRConsent();
    boolean isPlayerCCPAConsent();
    long getGDPRTimestamp();
}
