package com.meldelix.sdk.mobileads.config;

/**
 * This holds per-client flags without validation; each setter simply overwrites its field. Only
 * continueLoadingEnabled starts true, so an untouched object still falls through to the next
 * adapter level while every other feature stays off.
 */
public class ClientConfigOptions {

    private boolean developmentModeEnabled = false;

    private boolean standInAdLoadEnabled = false;
    /**
     * This defaults to true, unlike the other flags, so adapter fallback stays on unless a caller
     * turns it off.
     */
    private boolean continueLoadingEnabled = true;
    private boolean gamTracingEnabled = false;
    private boolean isNetworksTestModeEnabled = false;

    /**
     * Sets the developmentModeEnabled property for this options object. Allows access to the developers hooks inside the process of loading an ad.
     *
     * @param developmentModeEnabled   TRUE developer hooks are enabled/ FALSE otherwise
     */
    public void setDevelopmentModeEnabled(boolean developmentModeEnabled) {
        this.developmentModeEnabled = developmentModeEnabled;
    }

    /**
     * Sets the standInAdsLoadEnabled property for this config options object. This property controls if standin ads are to be loaded from a local file or not.
     *
     * @param standInAdLoadEnabled TRUE if standin ads should be loaded and false otherwise.
     */
    public void setStandInAdLoadEnabled(boolean standInAdLoadEnabled) {
        this.standInAdLoadEnabled = standInAdLoadEnabled;
    }

    /**
     * Sets the continueLoadingEnabled property for this config options object. This property controls whether we will query the next level of adapters if we fail to fetch and ad for the current adapter.
     *
     * @param continueLoadingEnabled TRUE drill downs enabled and false otherwise.
     */
    public void setContinueLoadingEnabled(boolean continueLoadingEnabled) {
        this.continueLoadingEnabled = continueLoadingEnabled;
    }

    /**
     * Sets the gamTracingEnabled property for this config options object. This property controls if we display gpid parameter of an ad on the phone or not.
     *
     *  @param gamTracingEnabled         TRUE to enable gam tracing and false otherwise.
     */
    public void setGamTracingEnabled(boolean gamTracingEnabled) {
        this.gamTracingEnabled = gamTracingEnabled;
    }

    /**
     * Sets the isNetworksTestModeEnabled property for this config options object. This indicates if the publisher chooses to use test ad slots in their code
     * and the test is of type networksTestMode. This indicates ad to be requested belonging to internal networks.
     *
     *  @param isNetworksTestModeEnabled TRUE if the networks test mode is enabled and false otherwise.
     */
    public void setNetworksTestModeEnabled(boolean isNetworksTestModeEnabled) {
        this.isNetworksTestModeEnabled = isNetworksTestModeEnabled;
    }

    /**
     * Gets the developmentModeEnabled property for this options object. Allows access to the developers hooks inside the process of loading an ad.
     *
     * @return TRUE developer hooks are enabled and false otherwise.
     */
    public boolean isDevelopmentModeEnabled() {
        return developmentModeEnabled;
    }

    /**
     * Gets the continueLoadingEnabled property for this config options object. This property controls whether we will query the next level of adapters if we fail to fetch and ad for the current adapter.
     *
     * @return TRUE if continue loading is enabled and false otherwise.
     */
    public boolean isContinueLoadingEnabled() {
        return continueLoadingEnabled;
    }

    /**
     * Gets the gamTracingEnabled property for this config options object. This property controls if we display gpid parameter of an ad on the phone or not.
     *
     *
     * @return TRUE if gam tracing is enabled and false otherwise.
     */
    public boolean isGamTracingEnabled() {
        return gamTracingEnabled;
    }

    /**
     * Gets the standInAdsLoadEnabled property for this config options object. This property controls if standin ads are to be loaded from a local file or not.
     *
     * @return TRUE standin ads are enabled and false otherwise.
     */
    public boolean isStandInAdLoadEnabled() {
        return standInAdLoadEnabled;
    }

    /**
     * Gets the isNetworksTestModeEnabled property for this config options object. This indicates if the publisher chooses to use test ad slots in their code
     * and the test is of type networksTestMode. If the publisher has set the test mode type as networksTestMode then we indicate ads to be
     * requested belonging to internal networks.
     *
     *  @return TRUE if the testMode type is internal network and false otherwise.
     */
    public boolean isNetworksTestModeEnabled() {
        return isNetworksTestModeEnabled;
    }

    /**
     * Only gamTracing and developmentMode appear here. The standIn, continueLoading and networks
     * test mode flags are not included, so this text does not show the full set of options.
     */
    @Override
    public String toString() {
        return " gamTracing:  " + gamTracingEnabled + " developmentMode: " + developmentModeEnabled;
    }
}
