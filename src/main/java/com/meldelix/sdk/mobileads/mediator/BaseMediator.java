/*
 * A default base for Mediator implementations. initialize stores the context, delegate, report
 * service and mediator context in protected fields for subclasses to use. The remaining interface
 * hooks do nothing, and showMediationDebugger returns false unless overridden. adsNetworkInfo is
 * never assigned here, so getAdsNetworkInfo returns null unless a subclass sets the field.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.config.MediatorContext;

import java.util.Map;

public abstract class BaseMediator implements Mediator {
    protected AdsDelegate adsDelegate;
    protected Context context;
    protected AdsNetworkInfo adsNetworkInfo;
    protected MediatorContext mediatorContext;

    protected AdReportService reportService;

    /**
     * Each constant carries the lowercase key returned by getNetworkName, e.g. GOOGLE_BIDDING
     * gives "google_bidding" and UNITYADS gives "unityads".
     */
    public enum EOSNetworkInitNetworkKey {
        ADMOB("admob"), APPLOVIN("applovin"), APS("aps"),
        BIDMACHINE("bidmachine"), CHARTBOOST("chartboost"),
        FYBER("fyber"), GAM("gam"), GOOGLE("google"),
        GOOGLE_BIDDING("google_bidding"), INMOBI("inmobi"),
        IRONSOURCE("ironsource"), META("meta"),
        MINTEGRAL("mintegral"), UNITYADS("unityads"),
        VUNGLE("vungle");

        private final String networkName;

        EOSNetworkInitNetworkKey(String networkName) {
            this.networkName = networkName;
        }

        public String getNetworkName() {
            return networkName;
        }
    }

    @Override
    public void setPlayerIdentifier(String playerIdentifier) {
    }

    @Override
    public void preInitializeNetworkSdks() {

    }

    @Override
    public void initializeSdkIfNecessary() {

    }

    /**
     * Subclass code that reads the protected fields depends on this having run first; until then
     * they are all null.
     */
    @Override
    public void initialize(Context context, AdsDelegate adsDelegate,
                           AdReportService reportService, MediatorContext mediatorContext) {
        this.adsDelegate = adsDelegate;
        this.context = context;
        this.reportService = reportService;
        this.mediatorContext = mediatorContext;
    }

    @Override
    public AdsNetworkInfo getAdsNetworkInfo() {
        return adsNetworkInfo;
    }

    @Override
    public void setGDPRConsent(Map<String, Boolean> networkConsents, boolean defaultConsent) {

    }

    @Override
    public void setGDPRConsent() {

    }

    @Override
    public boolean showMediationDebugger() {
        return false;
    }
}
