/*
 * Carries the credentials for API calls: a JSON form of the token plus the network id, app id and
 * auth token that ApiCall puts into request headers. The five-argument constructor fills both. The
 * JSON constructor and createTokenFromJSON keep only the JSON, so the header fields stay 0 or null
 * until the setters are called.
 */
package com.meldelix.sdk.mobileads.service;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiToken {

    // JSON form of the auth token
    private final JSONObject mToken;

    private int mSnid;
    private String mAppId;
    private String mAuthToken;

    static String LOG_TAG = ApiToken.class.getSimpleName();
    static String PARSE_ERROR = "Error parsing tokenJSON";

    /**
     * Returns null for null input and for text that is not a JSON object, logging the parse error
     * in the second case.
     */
    public static ApiToken createTokenFromJSON(String tokenJSON) {
        ApiToken token = null;
        if (tokenJSON != null) {
            try {
                JSONObject tokenObj = new JSONObject(tokenJSON);
                token = new ApiToken(tokenObj);
            } catch (JSONException e) {
                Log.e(LOG_TAG, PARSE_ERROR, e);
            }
        }
        return token;
    }

    public ApiToken(int snid, String appId, String zid, String fbId, String fbToken) {
        JSONObjectBuilder jsonBuilder = new JSONObjectBuilder();
        jsonBuilder.put(ApiTokenJson.AppId, appId);
        jsonBuilder.put(ApiTokenJson.SocialNetworkId, snid);
        jsonBuilder.put(ApiTokenJson.Zid, zid);

        mSnid = snid;
        mAppId = appId;
        // fbToken becomes the value of the Authorization header whatever the network.
        mAuthToken = fbToken;

        // For Facebook the session is an object holding the user id and access token. For any
        // other network the session is the token string alone, and fbId is not stored.
        if (snid == SocialNetworkId.Facebook) {
            // add facebook token
            JSONObjectBuilder session = new JSONObjectBuilder();
            session.put(ApiTokenJson.FacebookUserId, fbId);
            session.put(ApiTokenJson.FacebookAccessToken, fbToken);
            jsonBuilder.put(ApiTokenJson.Session, session.getJSONObject());
        } else {
            jsonBuilder.put(ApiTokenJson.Session, fbToken);
        }

        mToken = jsonBuilder.getJSONObject();
    }

    public ApiToken(JSONObject tokenJSON) {
        mToken = tokenJSON;
    }

    public JSONObject getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return String.valueOf(mToken);
    }

    public int getSnid() {
        return mSnid;
    }

    public void setSnid(int mSnid) {
        this.mSnid = mSnid;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String mAuthToken) {
        this.mAuthToken = mAuthToken;
    }

    interface ApiTokenJson {
        String AppId = "a";
        String SocialNetworkId = "n";

        String Session = "s";
        String Zid = "u";

        String FacebookUserId = "user_id";
        String FacebookAccessToken = "access_token";
    }

    public interface SocialNetworkId {
        int Facebook = 1;

        int Meldelix = 18;
        int Anonymous = 24;

        int Gwf = 22;
        int ZLive = 104;
    }

}
