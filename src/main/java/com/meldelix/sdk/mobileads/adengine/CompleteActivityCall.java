/*
 * Builds the AdEngine completeActivity request for one credit. It adds the credit's JSON to the
 * base call's parameters and wraps the HTTP response as a CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls completeActivity on the AdEngine to claim the reward of an IncentivizedCredit.
 *
 */
public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {

    private static final String METHOD = "completeActivity";

    interface CompleteActivityParameter {
        public static final String Credit = "credit";
    }

    private final IncentivizedCredit mCredit;

    public CompleteActivityCall(final Context context, final IncentivizedCredit credit, int clientId) {
        super(context, METHOD, clientId);
        mCredit = credit;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // Starting from the base parameters keeps the fields that AdEngineMethodCall supplies and
        // only appends the credit.
        final JSONObject parameters = super.getParameters();
        // toJson runs when the parameters are built, so the request reflects the credit as it is
        // at that moment.
        parameters.put(CompleteActivityParameter.Credit, mCredit.toJson());
        return parameters;
    }

    @Override
    public CompleteActivityResult createResult(final SimpleHttpResponse response) {
        return new CompleteActivityResult(response);
    }
}
