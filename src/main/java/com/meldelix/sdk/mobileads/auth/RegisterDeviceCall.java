/*
 * Builds the auth plug-in's registerDevice request. It sends only the device id as a parameter and
 * wraps the HTTP response as a RegisterDeviceResult.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceCall extends ApiCall<RegisterDeviceResult> {

    private static final String PLUGIN = "auth";
    private static final String METHOD = "registerDevice";

    private final String mDeviceId;

    public RegisterDeviceCall(String deviceId) {
        super(PLUGIN, METHOD);

        mDeviceId = deviceId;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // Built from scratch, so the parameters are exactly one key, for example {"deviceId":
        // "abc"}.
        JSONObject params = new JSONObject();
        params.put(RegisterDeviceCallParameter.DeviceId, mDeviceId);
        return params;
    }

    @Override
    public RegisterDeviceResult createResult(SimpleHttpResponse response) {
        return new RegisterDeviceResult(response);
    }

    /**
     * Holds the JSON key names that getParameters uses.
     */
    interface RegisterDeviceCallParameter {
        String DeviceId = "deviceId";
    }

}
