package com.meldelix.messaging.notifications;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FirebaseHelper {

    /***
     * Checks if Google play services is available.
     * @param context
     * @return true if Google play services is available.
     */
    public static boolean checkPlayServices(Context context) {
        // A null context counts as unavailable instead of being passed to the Play services check.
        if(context==null) {
            return false;
        }

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS counts as unavailable, including ones the user could
        // resolve.
        if(resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }
}
