/*
 * Builds the rewardedAdComplete request sent to the AdEngine after a rewarded ad, and parses the
 * reply into a RewardGrantVerificationResult. The constructor keeps the credit and ad unit id, and
 * getParameters adds them under "customData" to the parameters made by the base call. The custom
 * data also carries the app id, the alternate player id and a send-time timestamp read from
 * MeldelixAdsManager.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls rewardedAdComplete on the AdEngine.
 *
 */
public class RewardGrantVerificationCall extends AdEngineMethodCall {

    private static final String REWARDED_AD_COMPLETE = "rewardedAdComplete";
    private final IncentivizedCredit mCredit;
    private String mAdUnitId;
    public static final int RETRY_LIMIT = 4;
    private static final String CUSTOM_DATA = "customData";

    public RewardGrantVerificationCall(Context context, IncentivizedCredit credit, String adUnitId) {
        super(context, REWARDED_AD_COMPLETE, MeldelixAdsManager.getInstance().getClientParameters().getClientId());
        this.mCredit = credit;
        this.mAdUnitId = adUnitId;
    }


    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();

        JSONObject customParams = customData();

        params.put(CUSTOM_DATA, customParams);

        return params;
    }

    @Override
    public RewardGrantVerificationResult createResult(SimpleHttpResponse httpResponse) {
        return new RewardGrantVerificationResult(httpResponse);
    }

    /**
     * Builds the customData object again on every call. For a null credit or ad unit id,
     * JSONObject.NULL is stored so that the key is still sent with a JSON null. A getter that
     * returns plain null would remove its key instead, because org.json drops a key when put is
     * given null.
     */
    private JSONObject customData() throws JSONException {
        JSONObject paramsCustomData = new JSONObject();

        // The app id is sent as a number. Integer.parseInt throws an unchecked
        // NumberFormatException, not JSONException, when the id is not a decimal integer.
        paramsCustomData.put("appId", Integer.parseInt(MeldelixAdsManager.getInstance().getClientParameters().getAppId()));
        paramsCustomData.put("playerId", MeldelixAdsManager.getInstance().getAlternatePlayerId());
        paramsCustomData.put("surfaceName", mCredit != null ? mCredit.getSurfaceName() : JSONObject.NULL);
        paramsCustomData.put("rewardClaim", mCredit != null ? mCredit.getRewardClaim() : JSONObject.NULL);
        paramsCustomData.put("rewardClaimSignature", mCredit != null ? mCredit.getRewardClaimSignature() : JSONObject.NULL);
        paramsCustomData.put("adUnitId", mAdUnitId != null ? mAdUnitId : JSONObject.NULL);
        // The time is in milliseconds since the epoch, taken when the parameters are built, not
        // when the call object is made.
        paramsCustomData.put("timestamp", System.currentTimeMillis());
        paramsCustomData.put("lineItemId", mCredit != null ? mCredit.getLineItemId() : JSONObject.NULL);
        paramsCustomData.put("creativeId", mCredit != null ? mCredit.getCreativeId() : JSONObject.NULL);

        return paramsCustomData;
    }

}
