/*
 * Receives calls from Unity and routes them to a web view controller or an age-range controller.
 * Each result is wrapped with the callback id into a JSON string and sent back through
 * AgeGateInterface.SendData. Activities are resolved through UnityPlayer.currentActivity at the
 * moment they are needed.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ComplianceUnityAdapter {
	private static final String TAG = "ComplianceUnityAdapter";
	private final String mGameObjectName;
	private final String mCallbackId;
	private AgeGateInterface mAgeGateInterface;
	private ComplianceViewController mComplianceViewController;
	private AgeRangeController mAgeRangeController;

	public ComplianceUnityAdapter(String callbackGameObjectName, String callbackId, AgeGateInterface ageGateController) {
		this.mGameObjectName = callbackGameObjectName;
        this.mCallbackId = callbackId;
        mAgeGateInterface = ageGateController;
		this.mAgeRangeController = null;
		mComplianceViewController = new ComplianceViewController(new ComplianceUnityActivityDelegate(), new CompliancePluginCallbackListener());
	}

	public void DisplayWebView(String url, String payload) {
		Log.d(TAG, "Display Web View with url: " + url);
		// A fresh controller is made on every display, so nativeToJavascript and dispose always
		// act through the one from the latest display call.
		mComplianceViewController = new ComplianceViewController(new ComplianceUnityActivityDelegate(), new CompliancePluginCallbackListener());
        mComplianceViewController.DisplayWebView(url, payload);
	}

	public void nativeToJavascript(String payload) {
        mComplianceViewController.NativeToJavascript(payload);
	}

	public void nativeVerifyAge(int[] isTest, int isPod) {
		Log.d(TAG, "Verify the age using Google Play Age Signals");
		// Created once and then shared by the Google and Amazon paths, so both reuse the same
		// delegate and listener.
		if (mAgeRangeController == null) {
			mAgeRangeController = new AgeRangeController(new AgeRangeUnityActivityDelegate(), new AgeRangeCallbackListener());
		}
        mAgeRangeController.NativeVerifyAge(isTest, isPod);
	}

	public void nativeVerifyAgeAmazon(int[] isTest, int isPod) {
		Log.d(TAG, "Verify the age using Amazon GetUserAgeData API");
		if (mAgeRangeController == null) {
			mAgeRangeController = new AgeRangeController(new AgeRangeUnityActivityDelegate(), new AgeRangeCallbackListener());
		}
        mAgeRangeController.NativeVerifyAgeAmazon(isTest, isPod);
	}

	/**
	 * Set Amazon testing option from Unity (accepts string)
	 * @param testOption Test option as string (1-11)
	 */
	public void setAmazonTestOption(String testOption) {
		Log.d(TAG, "Setting Amazon test option to: " + testOption);
		// The option is stored only if Amazon testing mode is already on; otherwise the client
		// logs a warning.
		AmazonUserDataClient.setTestOption(testOption);
	}

	/**
	 * Set Amazon testing option from Unity (accepts integer)
	 * @param testOption Test option as integer (1-11)
	 */
	public void setAmazonTestOption(int testOption) {
		Log.d(TAG, "Setting Amazon test option to: " + testOption);
		AmazonUserDataClient.setTestOption(testOption);
	}

	public void dispose() {
		// Dismisses the web view fragment and then finishes the web view activity, even when no
		// fragment is found.
		mComplianceViewController.DismissWebViewFragment();
	}

	private class ComplianceUnityActivityDelegate implements ComplianceViewController.IComplianceActivityDelegate {
		@Override
		public Activity getActivity() {
			// Read on each call rather than cached, so the current Unity activity is used.
			return UnityPlayer.currentActivity;
		}
	}

	private class CompliancePluginCallbackListener implements IComplianceGateListener {
		@Override
		public void onResponseReceived(ComplianceGateResult result) {
			Log.d(TAG, "Callback from Fragment with result");
			// The result has the shape
			// {"callbackId":id,"data":{"status":code,"response":body},"error":error}, so error
			// sits beside data, not inside it.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("status", result.mStatusCode);
			data.put("response", result.mResponse);

			Map<String, Object> message = new HashMap<String, Object>();
			message.put("callbackId", mCallbackId);
			message.put("data", data);
			message.put("error", result.mError);

			String jsonString = new JSONObject(message).toString();
            mAgeGateInterface.SendData(jsonString);
		}

		@Override
		public void onResponseReceived(String result) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("callbackId", mCallbackId);
			// The string is stored as a JSON string value, so data arrives escaped and the
			// receiver must parse it a second time.
			message.put("data", result);

			String jsonString = new JSONObject(message).toString();
            mAgeGateInterface.SendData(jsonString);
		}
	}

	private class AgeRangeUnityActivityDelegate implements AgeRangeController.IAgeRangeActivityDelegate {
		@Override
		public Activity getActivity() {
			return UnityPlayer.currentActivity;
		}
	}

	private class AgeRangeCallbackListener implements IAgeRangeListener {
		@Override
		public void onResponseReceived(String result) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("callbackId", mCallbackId);
			// Same envelope as the string case above: the age-range JSON from AgeRangeBase arrives
			// as an escaped string under data.
			message.put("data", result);

			String jsonString = new JSONObject(message).toString();
            mAgeGateInterface.SendData(jsonString);
		}
	}
}
