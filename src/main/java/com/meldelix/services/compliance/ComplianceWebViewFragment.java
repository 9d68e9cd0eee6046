/*
 * Shows a full-screen dialog that cannot be cancelled and hosts a WebView, which loads the URL
 * passed to newInstance. Page script can reach a caller-supplied object under the name "Android".
 * Page requests for camera or microphone are bridged to Android runtime permissions: missing
 * permissions are asked for first, and the web request is held in a field until the result
 * arrives. Native code calls the page's executeNative function through nativeToJavascript, and
 * script errors go back to the listener as JSON. Call setWebViewClient and setJavascriptHandler
 * before the view is created, because onViewCreated reads both fields.
 */
package com.meldelix.services.compliance;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldelix.services.compliance.complianceviewcontroller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ComplianceWebViewFragment extends DialogFragment {

    private static final String TAG = "ComplianceWebViewFrgmnt";

    public static final String WEBVIEW_TAG = ComplianceWebViewFragment.class.getName();

    /**
     * Name under which mJavascriptHandler is bound, so page script reaches it as window.Android.
     */
    public static final String COMPLIANCE_GATE_JAVASCRIPT_TAG = "Android";

    /**
     * Set only when Android permissions are still missing, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private PermissionRequest pendingWebPermissionRequest;

    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private Object mJavascriptHandler;

    /**
     * The URL and payload go into the arguments Bundle, so they survive when the framework
     * recreates the fragment.
     */
    public static ComplianceWebViewFragment newInstance(String url, String payload) {
        Log.d(TAG,  "newInstance triggered");

        ComplianceWebViewFragment complianceWebViewFragment = new ComplianceWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("payload", payload);

        complianceWebViewFragment.setArguments(bundle);

        return complianceWebViewFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG,  "onCreateView triggered");

        return inflater.inflate(R.layout.fragment_compliance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,  "onViewCreated triggered");

        // Arguments exist only when the fragment is built through newInstance.
        String url = getArguments().getString("url");
        String payload = getArguments().getString("payload");

        mWebView = view.findViewById(R.id.webview_compliance);
        // Together with overview mode and a wide viewport, the smallest initial scale makes a wide
        // page start zoomed out to fit the screen width.
        mWebView.setInitialScale(1);

        // Removing the name before adding it leaves only the current handler bound under it.
        mWebView.removeJavascriptInterface(COMPLIANCE_GATE_JAVASCRIPT_TAG);
        mWebView.addJavascriptInterface(mJavascriptHandler, COMPLIANCE_GATE_JAVASCRIPT_TAG);
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        // Lets page media, such as a camera preview, play without a tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Enable Web Debugging for WebViews in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // A page request names web resources, which are mapped to Android permissions. Video
        // capture maps to CAMERA, audio capture maps to RECORD_AUDIO, and other resources are
        // ignored here. For example, a request for video and audio with CAMERA already granted
        // asks only for RECORD_AUDIO.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG,  "onPermissionRequest triggered");
                String[] requestedResources = request.getResources();
                FragmentActivity activity = getActivity();

                List<String> permissionsToRequest = new ArrayList<>();
                for (String mediaResource : requestedResources) {
                    switch (mediaResource) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToRequest.add(Manifest.permission.CAMERA);
                            }
                            break;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // When nothing is missing, every requested resource is granted at once, including
                // ones that map to no Android permission.
                if (permissionsToRequest.isEmpty()) {
                    // Native permissions were already granted or no permission needed
                    request.grant(requestedResources);
                } else {
                    // Request missing native permissions before granting web resources
                    requestPermissions(permissionsToRequest.toArray(new String[0]), 1001);
                    pendingWebPermissionRequest = request; // Keep the request until the permission result arrives
                }
            }
        });

        Log.w(TAG, "calling loadUrl " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,  "onCreate triggered");

        // The style must be set before super.onCreate builds the dialog. The full-screen theme is
        // applied without a title bar.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog);

        // The back button and touches outside the dialog do not dismiss it.
        setCancelable(false);
        // The fragment object outlives configuration changes, so the handler, the client and any
        // pending web request survive with it.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog window exists by onStart, and the layout is widened here so the dialog
            // fills the screen.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG,  "onDestroyView triggered");

        // For a retained fragment, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down. The WebView is not destroyed in that case.
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed along with its view
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        } else {
            // Here the WebView is detached, emptied and destroyed. Setting mWebView to null means
            // nativeToJavascript must not be called afterwards.
            if (mWebView != null) {
                // Tear down the WebView manually to release its resources.
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                if (parent != null) {
                    parent.removeView(mWebView);
                }
                // With false, only the in-memory cache is cleared and disk cache files are kept.
                mWebView.clearCache(false);
                mWebView.loadUrl("about:blank");
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Log.d(TAG,  "onCancel triggered");

        super.onCancel(dialog);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG,  "onRequestPermissionsResult triggered");

        // 1001 is the request code used in onPermissionRequest. Results for other codes are
        // ignored.
        if (requestCode == 1001 && pendingWebPermissionRequest != null) {
            boolean allGranted = true;
            // One denial denies the whole web request. With an empty grantResults array, the loop
            // never runs and allGranted stays true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
            } else {
                pendingWebPermissionRequest.deny();
            }
            // Clearing the field keeps a later result from acting on a request that was already
            // answered.
            pendingWebPermissionRequest = null;
        }
    }

    /**
     * Must be called before onViewCreated, which installs this client on the WebView.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;
    }

    /**
     * Must be called before onViewCreated, which binds this object as "Android".
     */
    public void setJavascriptHandler(Object javascriptHandler) {
        mJavascriptHandler = javascriptHandler;
    }

      /**
       * Wraps the message as JSON, for example
       * {"action":"javascript_exception","error_data":{"message":"Error: x"}}, and hands it to the
       * listener. The order of keys is not fixed, because HashMap is used.
       */
      public void javascriptException(IComplianceGateListener callback, String errorMessage) {
        Map<String, Object> complianceGateMap = new HashMap<>();
        Map<String, String> errorGateMap = new HashMap<>();
        errorGateMap.put("message", errorMessage);
        complianceGateMap.put("action", "javascript_exception");
        complianceGateMap.put("error_data", errorGateMap);

        String json = new JSONObject(complianceGateMap).toString();
        callback.onResponseReceived(json);
    }

    public void nativeToJavascript(IComplianceGateListener callback, String payload) {
        Log.v(TAG,  "nativeToJavascript(" + payload + ")");

        // Posting runs the call on the WebView's own thread, so this method can be called from
        // other threads.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // JSONObject.quote turns the payload into a quoted JavaScript string, so
                    // executeNative receives it as text. For example, {"a":1} becomes "{\"a\":1}".
                    mWebView.evaluateJavascript("javascript:executeNative(" + JSONObject.quote(payload) + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value != null) {
                                // The result arrives JSON-encoded, so a returned string such as
                                // "Error: x" comes in with quotes. Removing every double quote
                                // leaves Error: x, which matches the prefix check.
                                value = value.replaceAll("\"", "");
                                if (value.startsWith("Error")) {
                                    javascriptException(callback, value);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Exceptions thrown while starting the evaluation are reported to the listener
                    // in the same JSON form.
                    javascriptException(callback, ex.getMessage());
                }
            }
        });
    }
}
