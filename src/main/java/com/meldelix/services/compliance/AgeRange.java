/*
 * Builds the Google Play age-signals backend. The constructor keeps the activity and prepares the
 * manager and a default request, which the inherited check uses.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;

public class AgeRange extends AgeRangeBase {
	private static final String TAG = "AgeRange";

	public AgeRange(Activity activity) {
		mActivity = activity;
        try {
            this.ageSignalsManager = AgeSignalsManagerFactory.create(activity);
            this.request = AgeSignalsRequest.builder().build();
        } catch (Exception e) {
            // A failure is only logged, and the manager and request stay null.
            Log.e(TAG, "Error getting ageSignalsManager from the AgeSignalsManagerFactor: " + e.getMessage());
        }
	}
}
