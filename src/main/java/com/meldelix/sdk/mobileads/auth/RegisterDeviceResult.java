package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a value object class used to hold the information returned
 * by the RegisterDeviceCall.
 *
 */
public class RegisterDeviceResult extends ApiResult {

    private static final String LOG_TAG = RegisterDeviceResult.class.getSimpleName();

    private final String mUserId;

    /**
     * RegisterDeviceResult constructor
     *
     * @param response
     *        RegisterDeviceResult will attempt to parse the parameters in the response
     *        which will return an error if available.
     */
    public RegisterDeviceResult(SimpleHttpResponse response) {
        super(response);
        // A null user id signals failure; ZapAnonymousAuthorization then reports getErrorMessage()
        // instead.
        mUserId = readUserId(getData());
    }

    /**
     * The userId returned by the RegisterDeviceCall.
     *
     * @return
     *      User Id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Static method for attempting to parse an userId
     * from the Meldelix register device reponse.
     *
     * @param data
     *      Data returned from the API call
     *
     * @return
     *      The userId returned by the API call
     */
    public static String readUserId(Object data) {
        // Data that is not a JSON object, including null, gives a null user id.
        if (data instanceof JSONObject) {
            return readUserIdFromJSON((JSONObject) data);
        } else {
            return null;
        }
    }

    public static String readUserIdFromJSON(JSONObject json) {
        try {
            // getString throws when the key is absent, so a missing userId is logged and returned
            // as null.
            return json.getString(RegisterDeviceResultKey.UserId);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing RegisterDeviceResult", e);
            return null;
        }
    }

    interface RegisterDeviceResultKey {
        String UserId = "userId";
    }

}
