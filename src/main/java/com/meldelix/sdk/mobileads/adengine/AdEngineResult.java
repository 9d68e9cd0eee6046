package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AdEngineResult is a subclass of ApiResult which also parses and
 * retains the clientStorage delta that comes from the response.
 */
public class AdEngineResult extends ApiResult {

    /**
     * Keys read from the response data object.
     */
    interface AdEngineResultKey {
        public static final String ClientStorage = "clientStorage";
        public static final String Errors = "errors";
    }

    /**
     * Null when the data is not a JSON object or has no "errors" array.
     */
    private JSONArray mErrors;
    private final JSONObject mClientStorageUpdates;
    private final boolean mIsSuccess;

    /**
     * This is the constructor typically called by subclasses, and may be called if the HTTP request failed but we
     * still need to surface success/failed & errorcode/errormessage info from results
     *
     * @param httpResult Result from the HTTP call
     */
    public AdEngineResult(SimpleHttpResponse httpResult) {
        super(httpResult);
        Object data = getData();
        JSONObject clientStorageUpdates = null;
        // Success means only that the data is a JSON object. It stays true even when an "errors"
        // array is present.
        mIsSuccess = data instanceof JSONObject;
        if (mIsSuccess) {
            JSONObject dataObject = (JSONObject) data;
            clientStorageUpdates = readClientStorageUpdates(dataObject);
            mErrors = dataObject.optJSONArray(AdEngineResultKey.Errors);
        }
        mClientStorageUpdates = clientStorageUpdates;
    }

    /**
     * Alternative constructor for populating the result of an API call when the result data and the original
     * error info is still available (user defined)
     *
     * @param data
     * @param errorCode
     * @param errorMessage
     */
    public AdEngineResult(final Object data, final String errorCode, final String errorMessage) {
        // Applies the same parsing rules as the HTTP constructor to caller-supplied data. Null
        // data yields isSuccess false and no updates.
        super(data, errorCode, errorMessage);
        JSONObject clientStorageUpdates = null;
        mIsSuccess = data instanceof JSONObject;
        if (mIsSuccess) {
            JSONObject dataObject = (JSONObject) data;
            clientStorageUpdates = readClientStorageUpdates(dataObject);
            mErrors = dataObject.optJSONArray(AdEngineResultKey.Errors);
        }
        mClientStorageUpdates = clientStorageUpdates;
    }

    /**
     * @return the JSONObject representation of the clientStorage portion of the response.
     *         Will be null if no clientStorage was present in the response.
     */
    public JSONObject getClientStorageUpdates() {
        return mClientStorageUpdates;
    }

    /**
     * @return whether the operation was successful.
     */
    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * Reads the value of the "clientStorage" key from the provided
     * object and returns it.
     *
     * @param response the object to parse the key from
     * @return a JSONObject representing the parsed clientStorage section, or null if not present.
     */
    public static JSONObject readClientStorageUpdates(final JSONObject response) {
        // Returns null when the key is missing or its value is not a JSON object.
        return response.optJSONObject(AdEngineResultKey.ClientStorage);
    }

    public JSONArray getErrors() {
        return mErrors;
    }
}
