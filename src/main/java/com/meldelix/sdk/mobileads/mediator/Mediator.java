/*
 * Contract of one ad mediator: its setup with the app context, AdsDelegate, AdReportService and
 * MediatorContext, its GDPR consent, its network info and its debugger.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import java.util.Map;

public interface Mediator {

    void setPlayerIdentifier(String playerIdentifier);
    void preInitializeNetworkSdks();
    void initializeSdkIfNecessary();
    void initialize(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext);
    AdsNetworkInfo getAdsNetworkInfo();
    /**
     * Takes one consent flag per key of networkConsents plus a default flag; the overload below
     * takes neither.
     */
    void setGDPRConsent(Map<String, Boolean> networkConsents, boolean defaultConsent);
    void setGDPRConsent();
    boolean showMediationDebugger();
}
