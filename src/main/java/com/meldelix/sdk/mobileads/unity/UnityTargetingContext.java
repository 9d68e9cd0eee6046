package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds user ids and targeting parameters given before the ads SDK has started, and applies them
 * when addParametersToManager is called. After start, each setter goes to the SDK directly on the
 * UI thread.
 */
public class UnityTargetingContext {

    private String mAppNetworkUserId;
    private String mPlayerId;
    private String mFacebookId;
    private String mFacebookToken;
    private String mZLiveId;
    private String mZLiveToken;
    private String mGwfId;
    private String mGwfToken;
    private String mSnId;
    private String mSnZid;
    private String mSnAuthToken;


    /**
     * Pending parameters keyed by name. A repeated key keeps only its last value.
     */
    private Map<String, String> mTargetingParameters = new HashMap<String, String>();

    /**
     * Replays the deferred values. Null fields are skipped, so a value never set before start
     * leaves the SDK's value as it is.
     */
    public void addParametersToManager() {
        if (mAppNetworkUserId != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setAppNetworkUserId(mAppNetworkUserId);
        }
        if (mPlayerId != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setPlayerId(mPlayerId);
        }
        if (mZLiveId != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setZLiveId(mZLiveId);
        }
        if (mZLiveToken != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setZLiveToken(mZLiveToken);
        }
        if (mFacebookId != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setFacebookId(mFacebookId);
        }
        if (mFacebookToken != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setFacebookToken(mFacebookToken);
        }
        if (mGwfId != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setGwfId(mGwfId);
        }
        if (mGwfToken != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setGwfToken(mGwfToken);
        }
        // Auth info is applied only when all three parts are non-null. A partial set is dropped.
        if (mSnId != null && mSnZid != null && mSnAuthToken != null) {
            MeldelixAdsManager.getZadeContext().getUserContext().setUserAuthInfo(mSnId, mSnZid, mSnAuthToken);
        }
        // Applied after the user context values, in HashMap order, which is unspecified.
        for(Map.Entry<String, String> parameter : mTargetingParameters.entrySet()) {

            AdTargetingValue value = new AdTargetingValue(parameter.getValue());
            MeldelixAdsManager.addGlobalTargetingParameter(parameter.getKey(), value);
        }

    }

    /**
     * Every setter below follows the same rule: before start, repeated calls overwrite each other,
     * so only the last value is replayed.
     */
    public void setAppNetworkUserId(final String userId) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setAppNetworkUserId(userId);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            // Passing null here clears a pending value, so nothing is replayed for it.
            mAppNetworkUserId = userId;
        }
    }

    public void setPlayerId(final String playerId) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setPlayerId(playerId);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mPlayerId = playerId;
        }
    }

    public void setZLiveId(final String zLiveId) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setZLiveId(zLiveId);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mZLiveId = zLiveId;
        }
    }

    public void setZLiveToken(final String zLiveToken) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setZLiveToken(zLiveToken);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mZLiveToken = zLiveToken;
        }
    }

    public void setFacebookId(final String facebookId) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setFacebookId(facebookId);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mFacebookId = facebookId;
        }
    }

    public void setFacebookToken(final String facebookToken) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setFacebookToken(facebookToken);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mFacebookToken = facebookToken;
        }
    }

    public void setGwfId(final String gwfId) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setGwfId(gwfId);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mGwfId = gwfId;
        }
    }

    public void setGwfToken(final String gwfToken) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setGwfToken(gwfToken);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            mGwfToken = gwfToken;
        }
    }

    public void setUserAuthInfo(final String snId, final String snZid, final String snAuthToken) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.getZadeContext().getUserContext().setUserAuthInfo(snId, snZid, snAuthToken);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            // Kept as one set. It is replayed only if none of the three is null.
            mSnId = snId;
            mSnZid = snZid;
            mSnAuthToken = snAuthToken;
        }
    }

    public void addGlobalTargetingParameter(final String key, final String value) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    // After start, a null key or value is passed on as given; the null check below
                    // applies only while deferred.
                    AdTargetingValue adTargetingValue = new AdTargetingValue(value);
                    MeldelixAdsManager.addGlobalTargetingParameter(key, adTargetingValue);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            if (key != null && value != null) {
                // The same key again replaces the pending value.
                mTargetingParameters.put(key, value);
            }
        }
    }

    public void removeGlobalTargetingParameter(final String key) {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.removeGlobalTargetingParameter(key);
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            if (key != null) {
                // Removes only a pending parameter. Nothing about the removal is sent to the SDK
                // later.
                mTargetingParameters.remove(key);
            }
        }
    }

    public void removeAllGlobalTargetingParameters() {

        // Ads sdk is started. Run code on ui thread and wait for it
        if (MeldelixAdsManager.wasStarted()) {

            Callable<Object> callable = new Callable<Object>() {
                public Object call() {
                    MeldelixAdsManager.removeAllGlobalTargetingParameters();
                    return null;
                }
            };

            UnityHelper.waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable);
        }

        // Defer execution until ads sdk is loaded
        else {
            // Clears only pending targeting parameters. Deferred ids, tokens and auth info are
            // kept and still replayed.
            mTargetingParameters.clear();
        }
    }



}
