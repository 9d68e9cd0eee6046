/*
 * An IncentivizedCredit that passes each provider payload update to the base class first. It then
 * sends the payload and signature, with the set adapter's hash code, as
 * OnIncentivizedCreditUpdated through UniZadeUnityHelper.sendMessageInBackground.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credit of a UniZade creative: the provider payload the creative sends is handed to the game.
 */
public class UniZadeIncentivizedCreditDelegate extends IncentivizedCredit implements UniZadeUnityNativeInterface {
    private static final String TAG = UniZadeIncentivizedCreditDelegate.class.getSimpleName();
    private CreativeAdapter mCreativeAdapter;

    public UniZadeIncentivizedCreditDelegate() {
        super(null, null, null, null, null);
    }

    public void SetHandle(CreativeAdapter creativeAdapter) {
        mCreativeAdapter = creativeAdapter;
    }

    @Override
    public void updateProviderPayload(final String payload, final String signature) {
        super.updateProviderPayload(payload, signature);
        JSONObject eventData = new JSONObject();
        try {
            // 0 is sent until SetHandle gives an adapter.
            eventData.put("hashCode", mCreativeAdapter != null ? mCreativeAdapter.hashCode() : 0);
            eventData.put("payload", payload);
            // A null payload or signature is left out of the JSON, since org.json removes a key
            // put with null.
            eventData.put("signature", signature);
        } catch (JSONException ex) {
            // Only logged; the event is sent anyway with the fields put so far.
            Log.w(TAG, "Failure creating JSON for provider payload", ex);
        }
        UniZadeUnityHelper.sendMessageInBackground("OnIncentivizedCreditUpdated", eventData);
    }
}
