/*
 * Starts an age-range check for native callers. Each entry point registers the listener with
 * AgeRangeBase before the check starts, and uses whatever activity the delegate returns at that
 * moment. The Amazon path also turns AmazonUserDataClient testing on or off first.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

public class AgeRangeController {
	private static final String TAG = "AgeRangeController";
	private IAgeRangeActivityDelegate mDelegate;
	private IAgeRangeListener mListener;

	public interface IAgeRangeActivityDelegate {
		public Activity getActivity();
	}

	public AgeRangeController(IAgeRangeActivityDelegate delegate, IAgeRangeListener listener) {
		mDelegate = delegate;
		mListener = listener;
	}

	public void NativeVerifyAge(int[] isTest, int isPod) {
		Log.d(TAG, "NativeVerifyAge");
		AgeRangeBase.setAgeRangeListener(mListener);
		new AgeRange(mDelegate.getActivity()).check();
	}

	// Blocks the calling thread until the Amazon app store answers (10 seconds at most)
	public void NativeVerifyAgeAmazon(int[] isTest, int isPod) {
		Log.d(TAG, "NativeVerifyAgeAmazon");
		AgeRangeBase.setAgeRangeListener(mListener);
		// Testing is on only when isTest has a nonzero first element; a null or empty array turns
		// it off.
		if (isTest != null && isTest.length > 0 && isTest[0] != 0) {
			AmazonUserDataClient.enableTesting();
		} else {
			AmazonUserDataClient.disableTesting();
		}
		new AmazonAgeRange(mDelegate.getActivity()).check();
	}
}
