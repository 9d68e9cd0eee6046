// Stand-in for Google Play services' GoogleApiAvailability. Play services are on every device here
// except Amazon's (Fire devices ship without them and use Amazon Device Messaging instead).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            source.setResult(null);
        } else {
            source.setException(new IllegalStateException("Google Play services are missing"));
        }
        return source.getTask();
    }
}
