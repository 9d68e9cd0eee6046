/*
 * Collects user-identity and client-capability targeting values under fixed keys in one
 * AdTargetingParameters object that later ad calls read through getActiveParameters. Each setter
 * either adds its value or removes its key, so passing null (or, for some setters, an empty value
 * or false) clears an earlier setting. setPlayerId also remembers the ID, forwards it to the
 * manager's mediator and the ad-quality adapter when those are available, and signals observers
 * through a LiveData notifier. The other setters change only the parameters.
 */
package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

public class UserContext {

    private final static String mLOG_TAG = UserContext.class.getSimpleName();

    /**
     * Fixed targeting keys; each setter below adds or removes only its own key, so custom
     * parameters added under other names are left untouched.
     */
    interface TargetingParameters {
        String PlayerId = "alternateUserId.playerId";
        String ZLiveId = "alternateUserId.zLiveId";
        String FacebookId = "alternateUserId.facebookId";
        // This field should be the Facebook token
        String FacebookToken = "alternateUserToken.facebookToken";
        String GwfId = "alternateUserId.gwfId";
        // This field should be the GWF access token
        String GwfToken = "alternateUserToken.gwfToken";
        String ZLiveToken = "alternateUserToken.zliveToken";
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        //The Targeting param, which has client claim of rewarded support, is named "appClient.rewardEnabled"
        String TargetingRewardEnabled = "appClient.rewardEnabled";
        //The Targeting param, which gives info about optional features supported by the publisher, is named "appClient.optionalFeatures"
        String TargetingOptionalFeatures = "appClient.optionalFeatures";
        // This field is snId + ":" + snZid + ":" + snAuthToken
        String UserAuthInfo = "user.authInfo";
    }

    // Map for the current list of targeting params we will use with later ad calls.
    private final AdTargetingParameters mActiveParams = new AdTargetingParameters();

    /**
     * Carries no data: the empty string posted to it only signals that setPlayerId ran.
     */
    private MutableLiveData<String> mLiveData = new MutableLiveData<>();

    /**
     * Mirrors the player ID held in the parameters; it is null whenever no non-empty ID is set.
     */
    private String alternatePlayerId = null;

    public AdTargetingParameters getActiveParameters() {
        return mActiveParams;
    }

    public String getAlternatePlayerId() {
        return alternatePlayerId;
    }

    public void setAppNetworkUserId(String appNetworkUserId) {
        AdLog.d(mLOG_TAG, "setAppNetworkUserId called with appNetworkUserId: "
                + appNetworkUserId);

        // Only null removes the key; an empty string is still stored, unlike in setPlayerId, which
        // treats empty as absent.
        if (appNetworkUserId != null) {
            addCustomTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }

    public void setPlayerId(String playerId) {
        AdLog.d(mLOG_TAG, "setPlayerId called with playerId: " + playerId);

        if (!TextUtils.isEmpty(playerId)) {
            // if playerId is not empty, add it to mActiveParams.
            alternatePlayerId = playerId;
            addCustomTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));

            // getInstance() is checked for null before its mediator is used, so calling this
            // before the manager exists only updates the parameters.
            if ((MeldelixAdsManager.getInstance() != null) && (MeldelixAdsManager.getInstance().getMediator()!= null)) {
                MeldelixAdsManager.getInstance().getMediator().setPlayerIdentifier(playerId);
            }

        } else {
            // if playerId is empty, remove alternateUserId.playerId from mActiveParams if present
            alternatePlayerId = null;
            removeCustomTargetingParameter(TargetingParameters.PlayerId);
        }

        // This runs after both branches, so when the adapter is ready an empty or null playerId is
        // also passed to changeUserId.
        if(shouldUpdateAdQualityUserId()){
            MeldelixAdsManager.getAdQualityAdapter().changeUserId(playerId);
        }

        // Observers are signalled on every call, even when the ID is unchanged or has been
        // cleared.
        notifyObservers();
    }

    public void setZLiveId(String zLiveId) {
        AdLog.d(mLOG_TAG, "setZLiveId called with zLiveId: " + zLiveId);

        if (zLiveId != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveId);
        }
    }

    public void setZLiveToken(String zliveToken) {
        AdLog.d(mLOG_TAG, "setZLiveToken called");

        if (zliveToken != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zliveToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }

    public void setFacebookId(String facebookId) {
        AdLog.d(mLOG_TAG, "setFacebookId called with facebookId: " + facebookId);

        if (facebookId != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookId);
        }
    }

    public void setFacebookToken(String facebookToken) {
        AdLog.d(mLOG_TAG, "setFacebookToken called");

        if (facebookToken != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));

        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookToken);
        }
    }

    public void setGwfId(String gwfId) {
        AdLog.d(mLOG_TAG, "setGwfId called with gwfId: " + gwfId);

        if (gwfId != null) {
            addCustomTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfId);
        }
    }

    public void setGwfToken(String gwfToken) {
        AdLog.d(mLOG_TAG, "setGWFToken called");

        if (gwfToken != null) {
            addCustomTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfToken);
        }
    }

    public void setUserAuthInfo(String snId, String snZId, String snToken) {
        // Only snId and snZid are logged; the token is left out of the log line.
        AdLog.d(mLOG_TAG, "setUserAuthInfo called with snId: " + snId + ", snZid: " + snZId);

        // All three parts are required: for example, "fb", "123" and "tok" produce "fb:123:tok",
        // while an empty or null part removes any previously stored value instead.
        if (!TextUtils.isEmpty(snId) && !TextUtils.isEmpty(snZId) && !TextUtils.isEmpty(snToken)) {
            String authInfo = snId + ":" + snZId + ":" + snToken;
            addCustomTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(authInfo));
        } else {
            removeCustomTargetingParameter(TargetingParameters.UserAuthInfo);
        }
    }

    /**
     * This used by the publisher to inform that they support Rewarded Ads.
     *
     * @param targetingRewardEnabled  If true, rewarded capable adunits will be served otherwise not.
     */
    public void setRewardEnabled(boolean targetingRewardEnabled) {
        AdLog.d(mLOG_TAG, "setTargetingRewardEnabled called with targetingRewardEnabled: "
                + targetingRewardEnabled);

        // false removes the key rather than storing false, so the parameter is either absent or
        // true.
        if (targetingRewardEnabled) {
            addCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled,
                    new AdTargetingValue(targetingRewardEnabled));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }

    /**
     * This will be used by the publisher to inform the features they support.
     *
     * @param optionalFeatures  List of features supported by the Publisher
     */
    public void setOptionalFeatures(List<String> optionalFeatures) {
        AdLog.d(mLOG_TAG, "setOptionalFeatures called with optionalFeatures: "
                + optionalFeatures);

        // An empty list is still added; only null removes the key.
        if (optionalFeatures != null) {
            addCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures,
                    new AdTargetingValue(optionalFeatures));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }

    public void addCustomTargetingParameter(String key, AdTargetingValue value) {
        AdLog.d(mLOG_TAG, "addCustomTargetingParameter called with key: " + key);
        // Only the key is logged, so tokens passed through here do not appear in the log.
        mActiveParams.add(key, value);
    }

    public void removeCustomTargetingParameter(String key) {
        AdLog.d(mLOG_TAG, "removeCustomTargetingParameter called with key: " + key);
        mActiveParams.remove(key);
    }

    public void removeAllCustomTargetingParameters() {
        // Clears every parameter, including those set by the setters above, but leaves
        // alternatePlayerId as it is and does not notify observers.
        mActiveParams.removeAll();
    }

    public MutableLiveData<String> getOnChangedNotifier() {
        return mLiveData;
    }

    private void notifyObservers() {
        // postValue lets this be called from any thread; observers are notified on the main thread.
        mLiveData.postValue("");
    }

    private boolean shouldUpdateAdQualityUserId(){
        // The conditions short-circuit from left to right, so getAqInitStatus is reached only
        // after the adapter has been found to be non-null.
        return MeldelixAdsManager.wasStarted()
                && MeldelixAdsManager.getAdQualityEnabled()
                && MeldelixAdsManager.getAdQualityAdapter() != null
                && MeldelixAdsManager.getAdQualityAdapter().getAqInitStatus() == AdQualityAdapter.AqInitStatus.SUCCESS;
    }
}
