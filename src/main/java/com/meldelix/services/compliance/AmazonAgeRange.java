/*
 * Gets age data from the Amazon appstore through AmazonUserDataClient and reports it in the same
 * JSON shapes as the Play check, so the listener sees one format for both stores. A SUCCESS
 * response is mapped to status, guardian and age fields. Any other response status becomes an
 * error with a mapped code, and exceptions become FAILED.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmazonAgeRange extends AgeRangeBase {
    private static final String TAG = "AmazonAgeRange";

    public AmazonAgeRange(Activity activity) {
        this.mActivity = activity;
        Log.d(TAG, "AmazonAgeRange initialized");
    }

    /**
     * This runs synchronously: getMyData blocks the calling thread for up to ten seconds before a
     * timeout reaches the catch below.
     */
    @Override
    public void check() {
        Log.d(TAG, "Starting Amazon GetUserAgeData API check");

        try {
            AmazonUserDataClient client = new AmazonUserDataClient(mActivity);
            UserData userData = client.getMyData(mActivity);
            
            if ("SUCCESS".equals(userData.getResponseStatus())) {
                processSuccessResponse(userData);
            } else {
                handleErrorResponse(userData.getResponseStatus());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during Amazon GetUserAgeData API call", e);
            // Timeouts, query failures and a null response status (which makes the switch in
            // mapAmazonErrorToGoogleError throw) all end here as error 2 with no retry.
            sendError(FAILED, "Exception: " + e.getMessage(), false);
        }
    }

    private void processSuccessResponse(UserData userData) {
        // Every branch of the switch below replaces this value.
        int status = PLATFORM_ERROR;
        int guardian = NIL;
        int lower = NIL;
        int upper = NIL;

        String userStatus = userData.getUserStatus();
        if (userStatus == null) {
            // A missing status becomes the empty string, so the switch cannot throw on null and
            // falls through to UNKNOWN.
            userStatus = "";
        }

        switch (userStatus) {
            case "VERIFIED":
                status = VERIFIED;
                guardian = DECLINED;
                break;
            case "SUPERVISED":
                status = SUPERVISED;
                guardian = GUARDIAN_DECLARED;
                // Ages are unboxed only when present, and a null age becomes -1. For example,
                // SUPERVISED with ageLower 13 and no ageUpper gives lower 13 and upper -1.
                lower = userData.getAgeLower() != null ? userData.getAgeLower() : NIL;
                upper = userData.getAgeUpper() != null ? userData.getAgeUpper() : NIL;
                break;
            case "CONSENT_NOT_GRANTED":
                // Consent not granted is reported as declined, with the age range when present
                status = DECLINED;
                lower = userData.getAgeLower() != null ? userData.getAgeLower() : NIL;
                upper = userData.getAgeUpper() != null ? userData.getAgeUpper() : NIL;
                break;
            case "UNKNOWN":
            case "":
            default:
                status = UNKNOWN;
                break;
        }

        Map<String, Integer> responseData = new HashMap<>();
        responseData.put("status", status);
        responseData.put("guardian", guardian);
        responseData.put("lower", lower);
        responseData.put("upper", upper);
        String jsonString = new JSONObject(responseData).toString();
        mListener.onResponseReceived(jsonString);
    }

    private void handleErrorResponse(String responseStatus) {
        // Map Amazon error codes to Google Play Age Signals equivalent
        int errorCode = mapAmazonErrorToGoogleError(responseStatus);
        // Only the transient error is retryable. It maps to code 7, and every unlisted status maps
        // to 2.
        boolean retry = "INTERNAL_TRANSIENT_ERROR".equals(responseStatus);
        
        String message = "Amazon GetUserAgeData API error: " + responseStatus;
        sendError(errorCode, message, retry);
    }

    private int mapAmazonErrorToGoogleError(String amazonError) {
        switch (amazonError) {
            case "PRECONDITION_NOT_MET":
                return PRECONDITION;
            case "INVALID_REQUEST":
                return INVALID_REQUEST;
            case "APP_NOT_OWNED":
                return UNAVAILABLE;
            case "FEATURE_NOT_SUPPORTED":
                return UNSUPPORTED;
            case "INTERNAL_TRANSIENT_ERROR":
                return RETRY;
            default:
                return FAILED;
        }
    }
}
