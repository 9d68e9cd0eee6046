/*
 * Builds the selectAds request for a list of ad slot names and ties its reply to a request id. The
 * id is a random UUID unless the caller passes one. The context gets that id, the pending
 * reward-credit impressions for the requested slots and, only in the standalone setup that
 * ConfigHelper reports, the list of installed games. createResult hands the same id to
 * SelectAdsResult so each slot in the reply is stamped with the request that asked for it.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls selectAds on the AdEngine.
 *
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    private static final String METHOD = "selectAds";

    private final String mRequestId;
    private final JSONArray mSlotNames;

    public SelectAdsCall(final Context applicationContext, final List<String> adSlotNames, final int version) {
        // A fresh UUID is made for each call built through this constructor, so two calls never
        // share an id unless one is passed in.
        this(applicationContext, adSlotNames, UUID.randomUUID().toString(), version);
    }

    public SelectAdsCall(final Context applicationContext, final List<String> adSlotNames, final String requestId, final int version){
        super(applicationContext, METHOD, version);

        this.mSlotNames = new JSONArray(adSlotNames);
        this.mRequestId = requestId;
    }

    @Override
    protected JSONObject getContext() throws JSONException {
        JSONObject context = super.getContext();
        context.put(SelectAdsParameter.RequestId, this.mRequestId);
        // getPendingCredits returns null when nothing matches, and org.json put with null removes
        // the key, so the field is left out rather than sent empty.
        context.put(SelectAdsParameter.IncentivizedGrantPending, getPendingCredits());

        if (ConfigHelper.isZAPCoreStandalone(mApplicationContext)) {
            context.put(SelectAdsContextParameter.InstalledApps, ConfigHelper.getXPromoInstalledGames(mApplicationContext));
        }
        return context;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();
        params.put(SelectAdsParameter.AdSlotNames, mSlotNames);
        return params;
    }

    @Override
    public SelectAdsResult createResult(final SimpleHttpResponse httpResponse) {
        return new SelectAdsResult(httpResponse, mRequestId);
    }

    /**
     * Groups the impression ids of stored pending credits by slot name, keeping only slots that
     * this request asks for. Example: with slots ["main"] and credits (main,i1), (main,i2),
     * (other,i3) and (main,""), it returns {"main":["i1","i2"]}. The credit for "other" is not
     * requested, and the last one has an empty impression id. It returns null when there are no
     * slots, no pending credits or no match.
     */
    JSONObject getPendingCredits() {
        if(mSlotNames == null || mSlotNames.length() == 0) {
            return null;
        }
        List<IncentivizedCredit> pending = PendingCreditStorage.getSharedStorage(mApplicationContext).getPendingCredits();
        if(pending == null || pending.size() == 0) {
            return null;
        }
        JSONObjectBuilder builder = new JSONObjectBuilder();
        for(IncentivizedCredit credit : pending) {
            if(!TextUtils.isEmpty(credit.getAdSlotName())) {
                if(!TextUtils.isEmpty(credit.getImpressionId())) {
                    for(int i = 0; i < mSlotNames.length(); i++) {
                        String slotName = mSlotNames.optString(i);
                        if(credit.getAdSlotName().equals(slotName)) {
                            // Looks for an array already stored for this slot, so several credits
                            // for one slot are added to a single list.
                            JSONArray impressionList = builder.getJSONObject().optJSONArray(credit.getAdSlotName());
                            if(impressionList == null) {
                                impressionList = new JSONArray();
                                builder.put(credit.getAdSlotName(), impressionList);
                            }
                            impressionList.put(credit.getImpressionId());
                            // Stops at the first matching slot, so a slot name listed twice in the
                            // request does not add the same impression twice.
                            break;
                        }
                    }
                }
            }
        }
        if(builder.getJSONObject().length() > 0) {
            return builder.getJSONObject();
        }
        return null;
    }

    /**
     * Dotted key names for fields in the request context. Of these, this class writes only
     * InstalledApps.
     */
    public interface SelectAdsContextParameter {
        String MadConfigurationVersion = "madConfiguration.version";
        String UserAgent = "device.userAgent";
        String Serialized = "serialized";
        String LastLoadedNetworkName = "lastLoadedNetworkName";
        String MaxWaterfallLineItems = "client.maxWaterfallLineItems";
        String InstalledApps = "user.gamelist";
        String ShouldCollectConsent = "custom.shouldCollectConsent";
        String CmpEnable = "custom.cmpEnable";
        String CmpShouldReprompt = "custom.cmpShouldReprompt";
        String CmpVendor = "custom.cmpVendor";
        String RewardEnabled = "appClient.rewardEnabled";
    }

    /**
     * Top-level request keys. IncentivizedGrantPending is written into the context, not into the
     * parameters.
     */
    interface SelectAdsParameter {
        String AdSlotNames = "adSlotNames";
        String RequestId = "requestId";
        String IncentivizedGrantPending = "incentivized.grantPending";
    }

}
