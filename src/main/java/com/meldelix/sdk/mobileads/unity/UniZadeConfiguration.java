/*
 * Supplies an AdConfiguration whose only live collaborator is a UniZadeAdRemoteServiceDelegate
 * built with the object. SetHandle forwards a CreativeAdapter to that delegate, and
 * getRemoteService hands out the same instance. Every other setter stores nothing, and every other
 * getter returns a fixed default of null, zero or false, so a value passed in is never read back.
 * The lifecycle calls start, destroy, pause, resume and beginUpdatingConfig change no state, so
 * they can be called in any order or repeated.
 */
package com.meldelix.sdk.mobileads.unity;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdRemoteService;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

import java.util.List;

public class UniZadeConfiguration implements AdConfiguration {
    /**
     * Created once in the constructor and never replaced, because setRemoteService ignores its
     * argument; SetHandle and getRemoteService both go through this one instance.
     */
    private UniZadeAdRemoteServiceDelegate mAdRemoteService;

    /**
     * Builds the delegate eagerly so SetHandle can be called straight after construction without a
     * null check.
     */
    public UniZadeConfiguration() {
        mAdRemoteService = new UniZadeAdRemoteServiceDelegate();
    }
    /**
     * Passes the adapter to the remote-service delegate; this class keeps no reference to it.
     */
    public void SetHandle(CreativeAdapter creativeAdapter) {
        mAdRemoteService.SetHandle(creativeAdapter);
    }
    /**
     * Accepts the id but stores nothing, so getAppId still returns null afterwards; the other
     * setters here behave the same way.
     */
    @Override
    public void setAppId(String appId) {

    }

    @Override
    public String getAppId() {
        return null;
    }

    @Override
    public void setZid(String zid) {

    }

    @Override
    public String getZid() {
        return null;
    }

    @Override
    public void setSnid(int snid) {

    }

    @Override
    public int getSnid() {
        return 0;
    }

    @Override
    public void setClientId(int clientId) {

    }

    @Override
    public int getClientId() {
        return 0;
    }

    @Override
    public void setPlayerId(String playerId) {

    }

    @Override
    public String getPlayerId() {
        return null;
    }

    @Override
    public void setReportService(AdReportService adReportService) {

    }

    @Override
    public AdReportService getReportService() {
        return null;
    }

    /**
     * Discards the given service, so getRemoteService keeps returning the delegate built in the
     * constructor and no other service can be swapped in here.
     */
    @Override
    public void setRemoteService(AdRemoteService adRemoteService) {

    }

    /**
     * Returns the same delegate on every call, the one that SetHandle configured.
     */
    @Override
    public AdRemoteService getRemoteService() {
        return mAdRemoteService;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {

    }

    /**
     * Does nothing with the context, delegate or options, so no callback reaches the given
     * AdsDelegate from this method.
     */
    @Override
    public void start(Context context, final AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void beginUpdatingConfig() {

    }

    /**
     * Like the interval, timeout, limit and count getters after it, reports zero whatever was
     * passed to the setters.
     */
    @Override
    public int getDefaultBannerRotationInterval() {
        return 0;
    }

    @Override
    public long getDefaultBannerTimeoutSeconds() {
        return 0;
    }

    @Override
    public long getDefaultBannerLoadDelaySeconds() {
        return 0;
    }

    @Override
    public long getDefaultBannerExpirySeconds() {
        return 0;
    }

    @Override
    public int getDefaultInterstitialAdFrequency() {
        return 0;
    }

    @Override
    public int getDefaultInterstitialTimeoutSeconds() {
        return 0;
    }

    @Override
    public int getDefaultDapRotationInterval() {
        return 0;
    }

    @Override
    public int getDefaultInterstitialCloseDelaySeconds() {
        return 0;
    }

    @Override
    public int getPrecacheTTL() {
        return 0;
    }

    @Override
    public int getEventRecordMax() {
        return 0;
    }

    @Override
    public int getEventRetryLimit() {
        return 0;
    }

    @Override
    public long getEventRetryInterval() {
        return 0;
    }

    @Override
    public int getProviderTimeout() {
        return 0;
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return 0;
    }

    @Override
    public int getMaxBannerLineItems() {
        return 0;
    }

    @Override
    public int getMaxInterstitialLineItems() {
        return 0;
    }

    @Override
    public boolean shouldRetryInterstitialLoad() {
        return false;
    }

    @Override
    public boolean shouldRetryPrestitialLoad() {
        return false;
    }

    @Override
    public long getLoadTimeoutSeconds() {
        return 0;
    }

    @Override
    public long getLoadRetryDurationSeconds() {
        return 0;
    }

    @Override
    public float getLoadRetryBackoffExponent() {
        return 0;
    }

    /**
     * Each string setting reports null rather than an empty string, so a caller must check before
     * calling methods on the result.
     */
    @Override
    public String getConfigVersion() {
        return null;
    }

    @Override
    public String getRedirectorHost() {
        return null;
    }

    @Override
    public String getStandInPayloadType() {
        return null;
    }

    @Override
    public String getStandInPayload() {
        return null;
    }

    @Override
    public String getLatestZADEVersion() {
        return null;
    }

    /**
     * Gives null rather than an empty list, so iterating the result without a null check throws
     * NullPointerException.
     */
    @Override
    public List<Long> getXPromoInstalledGames() {
        return null;
    }

    /**
     * This and each boolean switch below report false to every caller.
     */
    @Override
    public boolean shouldLogMoat() {
        return false;
    }

    @Override
    public boolean shouldReportEvents() {
        return false;
    }

    @Override
    public boolean isSelectAdsCacheEnabled() {
        return false;
    }

    @Override
    public boolean isDevelopmentModeEnabled() {
        return false;
    }

    @Override
    public boolean shouldRetryRewardedLoad() {
        return false;
    }

    @Override
    public String getSelectAdsOutputFormat() {
        return null;
    }

    @Override
    public int getSelectAdsCacheConnectionTimeout() {
        return 0;
    }

    @Override
    public int getClientSideStorageValueExpiration() {
        return 0;
    }

    /**
     * Also null rather than an empty list; check before iterating.
     */
    @Override
    public List<String> getSelectAdsCacheBlacklist() {
        return null;
    }

    @Override
    public int getSelectAdsMaxLineItems() {
        return 0;
    }

    @Override
    public int getSelectAdsRetryMax() {
        return 0;
    }

    @Override
    public long getSelectAdsRetryDelayInitial() {
        return 0;
    }

    @Override
    public double getSelectAdsRetryDelayMultiplier() {
        return 0;
    }

    @Override
    public long getSelectAdsCacheTTL() {
        return 0;
    }

    @Override
    public int getIncentivizedCreditValidationRetryLimit() {
        return 0;
    }

    @Override
    public long getIncentivizedCreditRetryInterval() {
        return 0;
    }

    @Override
    public double getIncentivizedCreditValidationInitialDelayInSeconds() {
        return 0;
    }

    @Override
    public double getIncentivizedCreditValidationRetryDelayBase() {
        return 0;
    }

    @Override
    public int getIncentivizedCreditRetryLimit() {
        return 0;
    }

    @Override
    public int getMaxCustomContentLineItems() {
        return 0;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
