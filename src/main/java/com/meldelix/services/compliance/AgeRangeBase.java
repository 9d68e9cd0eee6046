/*
 * Runs a Play age-signals check and turns its outcome into a flat JSON string that goes to one
 * static listener. The manager and request must be set, by a subclass constructor or by onCreate,
 * before check runs. setAgeRangeListener must come first too, because every path ends in
 * mListener.onResponseReceived. A success result carries the keys status, guardian, lower and
 * upper, with -1 for any field the result did not fill. An error carries status -100 together with
 * error, message and retry.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AgeRangeBase {
	private static final String TAG = "AgeRangeBase";

    protected Activity mActivity;
    protected AgeSignalsManager ageSignalsManager;
    protected AgeSignalsRequest request;
    /**
     * This field is static, so one listener receives the results from every instance, and the
     * latest setAgeRangeListener call wins.
     */
    protected static IAgeRangeListener mListener;
    protected static final int NIL = -1;

    /**
     * The small codes are reused across meanings: SHARED and GUARDIAN_DECLARED are both 0, and
     * DECLINED equals SELF_DECLARED. A value is therefore read by the JSON key it appears under.
     */
    protected static final int SHARED = 0;
    protected static final int SELF_DECLARED = 1;
    protected static final int FAILED = 2;
    protected static final int GUARDIAN_DECLARED = 0;
    protected static final int DECLINED = 1;
    protected static final int PRECONDITION = 3;
    protected static final int INVALID_REQUEST = 4;
    protected static final int UNAVAILABLE = 5;
    protected static final int UNSUPPORTED = 6;
    protected static final int PLATFORM_ERROR = -100;
    /**
     * User statuses are placed at 100 and above, apart from the smaller error and guardian codes.
     */
    protected static final int VERIFIED = 100;
    protected static final int SUPERVISED = 101;
    protected static final int SUPERVISED_APPROVAL_PENDING = 102;
    protected static final int SUPERVISED_APPROVAL_DENIED = 103;
    protected static final int UNKNOWN = 104;
    protected static final int RETRY = 7;

    /**
     * Rebinds the manager and a default request to the given activity, the same setup AgeRange
     * does in its constructor. If creation throws, it logs and the previous values stay in place.
     */
    public void onCreate(Activity activity) {
        try {
            this.ageSignalsManager = AgeSignalsManagerFactory.create(activity);
            this.request = AgeSignalsRequest.builder().build();
        } catch (Exception e) {
            Log.e(TAG, "Error getting ageSignalsManager from the AgeSignalsManagerFactor: " + e.getMessage());
        }
    }

    /**
     * For example, sendError(6, "x", false) yields
     * {"status":-100,"error":6,"message":"x","retry":0}. Key order in the string is not fixed
     * because a HashMap backs it.
     */
    public void sendError(int error, String message, boolean retry) {
        Map<String, Object> responseData = new HashMap<>();
        responseData.put("status", PLATFORM_ERROR);
        responseData.put("error", error);
        responseData.put("message", message);
        responseData.put("retry", retry ? 1 : 0);
        String jsonString = new JSONObject(responseData).toString();
        mListener.onResponseReceived(jsonString);
    }

    /**
     * Two listeners handle the task. The complete listener builds the success response and returns
     * early on failure, while the failure listener builds the error response, so each check
     * produces one response.
     */
    public void check() {
        this.ageSignalsManager.checkAgeSignals(request)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // failures are reported by the failure listener
                        return;
                    }
                    int status = NIL;
                    int guardian = NIL;
                    int lower = NIL;
                    int upper = NIL;
                    if (task.isSuccessful()) {
                        AgeSignalsResult result = task.getResult();
                        // user status codes: 0 verified, 1 supervised, 2 approval pending, 3 approval denied
                        if (result.userStatus().equals(0)) {
                            status = VERIFIED;
                            guardian = DECLINED;
                        } else if (result.userStatus().equals(1)) {
                            status = SUPERVISED;
                            guardian = GUARDIAN_DECLARED;
                            lower = result.ageLower();
                            upper = result.ageUpper();
                        } else if (result.userStatus().equals(2)) {
                            status = SUPERVISED_APPROVAL_PENDING;
                        } else if (result.userStatus().equals(3)) {
                            status = SUPERVISED_APPROVAL_DENIED;
                        } else {
                            // Any other status code reports 104, with -1 for the remaining fields.
                            status = UNKNOWN;
                        }
                    } else {
                        Exception exception = task.getException();
                        if (exception instanceof UnsupportedOperationException) {
                            sendError(UNSUPPORTED, exception.getMessage(), false);
                            return;
                        } else if (exception instanceof AgeSignalsException) {
                            AgeSignalsException ase = (AgeSignalsException) exception;
                            int errorCode = ase.getErrorCode();
                            sendError(errorCode, ase.getMessage(),
                                    errorCode != PLATFORM_ERROR && errorCode != -9);
                            return;
                        }
                    }

                    Map<String, Integer> responseData = new HashMap<>();
                    responseData.put("status", status);
                    responseData.put("guardian", guardian);
                    responseData.put("lower", lower);
                    responseData.put("upper", upper);
                    String jsonString = new JSONObject(responseData).toString();
                    mListener.onResponseReceived(jsonString);
                })
                .addOnFailureListener(e -> {
                    if (e instanceof UnsupportedOperationException) {
                        sendError(UNSUPPORTED, e.getMessage(), false);
                    } else if (e instanceof AgeSignalsException) {
                        AgeSignalsException ase = (AgeSignalsException) e;
                        // Service error codes pass through unchanged, and retry is 1 for every
                        // code except -100 and -9.
                        int errorCode = ase.getErrorCode();
                        sendError(errorCode, ase.getMessage(),
                                errorCode != PLATFORM_ERROR && errorCode != -9);
                    } else {
                        // Any other exception reports code 104 with a fixed message and no retry;
                        // the original message goes only to the log.
                        Log.e(TAG, "Error during age signals check: " + e.getMessage());
                        sendError(UNKNOWN, "Unknown error during age signals check", false);
                    }
                });
    }

    /**
     * Call this before check, since both the success and error paths call the listener without a
     * null check.
     */
    public static void setAgeRangeListener(com.meldelix.services.compliance.IAgeRangeListener listener) {
        mListener = listener;
    }
}
