/*
 * Opens the compliance web view activity, then later reaches its fragment to forward payloads or
 * to dismiss it. The activity instance is held in a static field set through
 * SetComplianceWebViewActivity, so NativeToJavascript and DismissWebViewFragment work only after
 * that call. Both run their work on the UI thread. Any exception there comes back to the listener
 * as a failed result with code -1.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class ComplianceViewController {
	private static final String TAG = "ComplianceViewControl";
	private ComplianceViewController mComplianceViewController;
	private IComplianceActivityDelegate mDelegate;
	public static ComplianceWebViewActivity mWebViewActivity;
	private IComplianceGateListener mListener;

	public interface IComplianceActivityDelegate {
		public Activity getActivity();
	}

	public ComplianceViewController(IComplianceActivityDelegate delegate, IComplianceGateListener listener) {
		mDelegate = delegate;
		mListener = listener;
	}

	public void DisplayWebView(String url, String payload) {
        // The listener is registered statically before the start, so the next launched activity
        // reports to this controller's listener.
        ComplianceWebViewActivity.setComplianceGateListener(mListener);
        Intent intent = new Intent(mDelegate.getActivity(), ComplianceWebViewActivity.class);
        intent.putExtra("extraUrl", url);
        intent.putExtra("extraPayload", payload);
        mDelegate.getActivity().startActivity(intent);
    }

	public void NativeToJavascript(final String jString) {
		mDelegate.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try{
					Fragment thisFragment = mWebViewActivity
			            .getSupportFragmentManager()
			            .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
					// With no fragment under the tag, the payload is dropped without any callback.
					if (thisFragment != null) {
			            // Forward the payload to the web view fragment
			            final ComplianceWebViewFragment WebviewFragment = (ComplianceWebViewFragment) thisFragment;
			            Log.w(TAG, "Handle A JS callback");
						WebviewFragment.nativeToJavascript(mListener, jString);
					}
				} catch (Exception e) {
					ComplianceGateResult result = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in NativeToJavascript: " + e.getMessage());
					mListener.onResponseReceived(result);
				}
			}
		});
	}

	public void DismissWebViewFragment() {
		mDelegate.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try{
					Fragment thisFragment = mWebViewActivity
			            .getSupportFragmentManager()
			            .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
					if (thisFragment != null) {
			            final ComplianceWebViewFragment WebviewFragment = (ComplianceWebViewFragment) thisFragment;
			            Log.w(TAG, "Dismiss the fragment");
						WebviewFragment.dismiss();
					}
				} catch (Exception e) {
					ComplianceGateResult result = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in RemoveComplianceWebView: " + e.getMessage());
					mListener.onResponseReceived(result);
				}
				finally {
					// This runs even when the lookup threw, so the activity is finished whether or
					// not a fragment was dismissed.
					if (mWebViewActivity != null) mWebViewActivity.finish();
				}
			}
		});
	}

	/**
	 * The field is shared by every controller, so a new controller made by DisplayWebView still
	 * reaches the same activity.
	 */
	public static void SetComplianceWebViewActivity(ComplianceWebViewActivity activity) {
		mWebViewActivity = activity;
	}
}
