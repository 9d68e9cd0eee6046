/*
 * Describes the auth plugin's issueToken call: getParameters sends the app ID, user ID and
 * password given at construction as JSON, and createResult turns the response into an
 * IssueTokenResult that parses the session.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueTokenCall extends ApiCall<IssueTokenResult> {

    private static final String PLUGIN = "auth";
    private static final String METHOD = "issueToken";

    private final String mAppId;
    private final String mUserId;
    private final String mPassword;
    
    public IssueTokenCall(String appId, String userId, String password) {
        super(PLUGIN, METHOD);
        
        mAppId = appId;
        mUserId = userId;
        mPassword = password;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();
        params.put(IssueTokenCallParameter.AppId, mAppId);
        params.put(IssueTokenCallParameter.UserId, mUserId);
        params.put(IssueTokenCallParameter.Password, mPassword);
        return params;
    }

    @Override
    public IssueTokenResult createResult(SimpleHttpResponse response) {
        // Passes mAppId on because the response is read only for zid, token and expires, while the
        // session's ApiToken also needs the app ID.
        return new IssueTokenResult(response, mAppId);
    }
    
    interface IssueTokenCallParameter {
        String AppId = "appId";
        String UserId = "userId";
        String Password = "password";
    }

}
