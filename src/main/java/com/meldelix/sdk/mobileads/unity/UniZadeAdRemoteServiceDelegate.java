/*
 * Serves as the AdRemoteService of a UniZade creative, but only reward verification does anything.
 * verifyRewardGrant packs the adapter's hash code, the credit and the slot name into JSON and
 * hands it to UniZadeUnityHelper.sendMessageInBackground as OnRemoteServiceVerifyRewardGrant.
 * SetHandle must be called first for that hash code to name the adapter. Every other override has
 * an empty body.
 */
package com.meldelix.sdk.mobileads.unity;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.AdRemoteService;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.ReportEventsListener;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote service of a UniZade creative: the game makes the server calls, so the requests go to the game.
 */
public class UniZadeAdRemoteServiceDelegate implements AdRemoteService, UniZadeUnityNativeInterface {
    private static final String TAG = UniZadeAdRemoteServiceDelegate.class.getSimpleName();
    /**
     * Set only through SetHandle; its hash code is what each event carries to name the creative.
     */
    private CreativeAdapter mCreativeAdapter;

    public void SetHandle(CreativeAdapter creativeAdapter) {
        mCreativeAdapter = creativeAdapter;
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions configOptions) {

    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrlOverride) {

    }

    @Override
    public void setReportService(AdReportService reportService) {

    }

    @Override
    public void verifyRewardGrant(Context context, IncentivizedCredit credit, String adSlotName, int attempt) {
        JSONObject eventData = new JSONObject();
        try {
            // 0 is sent when SetHandle has not given an adapter.
            eventData.put("hashCode", mCreativeAdapter != null ? mCreativeAdapter.hashCode() : 0);
            // A null credit is written as an explicit JSON null, so the credit key is still
            // present.
            eventData.put("credit", credit != null ? credit.toJson() : JSONObject.NULL);
            // org.json removes a key put with a null value, so a null slot name leaves adSlotName
            // out.
            eventData.put("adSlotName", adSlotName);
        } catch (JSONException ex) {
            // A failed put is only logged; the message still goes out with the fields put before
            // it.
            Log.w(TAG, "Failure creating JSON for verifyRewardGrant", ex);
        }
        UniZadeUnityHelper.sendMessageInBackground("OnRemoteServiceVerifyRewardGrant", eventData);
    }

    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener completeActivityListener) {

    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {

    }

    @Override
    public void removeGlobalContextParameter(String key) {

    }

    @Override
    public void removeAllGlobalContextParameters() {

    }

    /**
     * Empty, like each override other than verifyRewardGrant: no selection is made and the
     * listener is never called.
     */
    @Override
    public void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, int maxLineItems, SelectAdsListener listener) {

    }

    @Override
    public void reportEvents(List<AdEvent> events, ReportEventsListener listener) {

    }
}
