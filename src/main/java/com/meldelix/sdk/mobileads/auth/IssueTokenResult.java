package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IssueTokenResult is a model class for returning
 * auth token response data form Meldelix auth service.
 *
 */
public class IssueTokenResult extends ApiResult {

    private static final String LOG_TAG = IssueTokenResult.class.getSimpleName();

    private final AnonymousSession mSession;

    /**
     * IssueTokenResult constructor
     *
     * @param response
     *        IssueTokenResult will attempt to parse the parameters in the response
     *        which should return a Zapi error if available.
     */
    public IssueTokenResult(SimpleHttpResponse response, String appId) {
        super(response);

        // A failed or malformed response leaves the session null; the error message comes from
        // ApiResult.
        mSession = readSession(getData(), appId);
    }

    /**
     * Get the auth session
     *
     * @return
     *      The anonymous session, or null if failed
     */
    public AnonymousSession getSession() {
        return mSession;
    }

    /**
     * Static method for attempting to parse an AnonymousSession
     * from the Meldelix auth token reponse.
     *
     * @param data
     *      The data returned from the API call
     * @param appId
     *      The client's app Id
     *
     * @return
     *      An AnonymousSession if the response is valid, null if it is not
     */
    public static AnonymousSession readSession(Object data, String appId) {
        // Data that is not a JSON object, including null, yields no session.
        if (data instanceof JSONObject) {
            return readSessionFromJSON((JSONObject) data, appId);
        } else {
            return null;
        }
    }


    protected static AnonymousSession readSessionFromJSON(JSONObject json, String appId) {
        try {
            String zid = json.getString(IssueTokenResultKey.Zid);
            String authToken = json.getString(IssueTokenResultKey.Token);
            // expires is taken as seconds since the epoch, which is what AnonymousSession expects.
            long expires = json.getLong(IssueTokenResultKey.Expires);
            return new AnonymousSession(appId, zid, authToken, expires);
        } catch (JSONException e) {
            // A missing or mistyped key discards the whole session rather than building a partial
            // one.
            Log.e(LOG_TAG, "Exception parsing IssueTokenResult", e);
            return null;
        }
    }

    interface IssueTokenResultKey {
        String Zid = "zid";
        String Token = "token";
        String Expires = "expires";
    }
}
