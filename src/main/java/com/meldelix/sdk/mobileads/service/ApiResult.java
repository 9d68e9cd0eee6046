/*
 * Holds the outcome of one API call, either the parsed JSON body as data or an error type and
 * message. The response constructor parses the body; when there is no body it reads error details
 * from the response headers. The second constructor builds a result directly and creates a
 * matching response. Both constructors turn the error type into the auth-exception and
 * session-expired flags once, at construction.
 */
package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult {

    private final boolean mAuthException;
    private final boolean mSessionExpired;

    private final SimpleHttpResponse mHttpResponse;
    private String mErrorType;
    private String mErrorMessage;
    private Object mData;

    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";
    static final String OK_STATUS_MESSAGE = "OK";


    public ApiResult(SimpleHttpResponse response) {
        mHttpResponse = response;

        try {
            // Parse errors are caught below and recorded with the exception's simple class name as
            // the error type, leaving data null.
            JSONObject dataObject = response.getBodyAsJSONObject("UTF-8");
            if (dataObject == null) {
                handleNoData();   // try get error from headers
            } else {
                mData = dataObject;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            mErrorType = e.getClass().getSimpleName();
            mErrorMessage = e.getMessage();
        }

        // These run after every path has set mErrorType. A null error type gives false for both
        // flags, because equalsIgnoreCase against null is false.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
    }

    public ApiResult(Object data, String errorType, String errorMessage) {
        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;

        mAuthException = isCoreAuthException(errorType);
        mSessionExpired = isAuthSessionExpired(errorType);

        // A result with data gets a 200 OK response with null headers and body; a result without
        // data gets a response built from the error type.
        if (data != null) {
            mHttpResponse = new SimpleHttpResponse(HttpURLConnection.HTTP_OK, OK_STATUS_MESSAGE, null, null);
        } else {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Object getData() {
        return mData;
    }

    public boolean hasData() {
        return mData != null;
    }

    public boolean hasCoreAuthExceptionError() {
        return mAuthException;
    }

    public boolean hasAuthSessionExpiredError() {
        return mSessionExpired;
    }

    // helper
    public static boolean isCoreAuthException(String errorType) {
        // The comparison ignores case, so "Core.AuthException" also matches.
        return ApiError.CoreAuthException.equalsIgnoreCase(errorType);
    }

    public static boolean isAuthSessionExpired(String errorType) {
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errorType);
    }

    protected void handleNoData() {
        mErrorType = getHeaderValue("Error-Category");
        mErrorMessage = getHeaderValue("Error-Message");

        // Either header on its own is enough to skip this. Only when both are missing does the
        // status line become the message, for example "HttpResponse 500 Internal Server Error".
        if (mErrorType == null && mErrorMessage == null) {
            mErrorType = NO_RESPONSE_ERROR_TYPE;
            mErrorMessage = "HttpResponse " + mHttpResponse.getStatusCode() + " " + mHttpResponse.getStatusMessage();
        }
    }

    private String getHeaderValue(String key) {
        // Only the first value of a repeated header is used; an absent or empty list gives null.
        List<String> list = mHttpResponse.getHeaderField(key);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    interface ApiError {
        String CoreAuthException = "core.authException";
        String AuthSessionExpired = "auth.sessionExpired";
    }
}
