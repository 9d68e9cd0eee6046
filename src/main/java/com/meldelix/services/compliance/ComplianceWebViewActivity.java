/*
 * Hosts the compliance web page in a full-screen dialog fragment and relays its outcome to one
 * static listener. onCreate reads the URL and payload from the launching Intent, registers this
 * activity with ComplianceViewController, and gives a ComplianceWebViewClient and a
 * ComplianceGateJavascriptHandler to a new ComplianceWebViewFragment before showing it. The page
 * calls back through the JavaScript bridge, whose methods forward strings to the listener. The
 * client injects a script after the first finished page, and turns most load, HTTP and SSL errors
 * into a failed result followed by dismissal. setComplianceGateListener has to be called before
 * launch, because every callback path calls the listener.
 */
package com.meldelix.services.compliance;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplianceWebViewActivity extends FragmentActivity {

    /**
     * Intent extra keys read in onCreate; the launcher has to put the page URL and payload under
     * these names.
     */
    public static final String EXTRA_URL = "extraUrl";
    public static final String EXTRA_PAYLOAD = "extraPayload";
    private static final String TAG = "ComplianceWebViewActvty";
    /**
     * Path suffix used to ignore failed favicon requests, so a missing icon does not end the
     * session.
     */
    private final String FavIconEnding = "/favicon.ico"
            ;
    private final String LoaderScript = "Android.loadEvent('loaded');";
    /**
     * Loaded as a javascript: URL after the first finished page. It tells the bridge that the page
     * loaded, and defines a global executeNative that forwards a payload to
     * window.nativeToJavascript. If that throws, executeNative returns a string starting with
     * 'Error', which the fragment's nativeToJavascript checks for.
     */
    private final String InjectionScript = "javascript:{"
            + " Android.loadEvent('loaded');"
            + "executeNative = function(payload) { try { window.nativeToJavascript(payload); } catch (error) { return 'Error:  '+error; } } }";

    /**
     * Static, so it is shared by every instance and outlives recreation of the activity; each
     * callback path calls it without a null check.
     */
    private static IComplianceGateListener mListener;

    /**
     * Assigned on the first onPageFinished call, so it stays null until a page has loaded once.
     */
    private WebView mWebView;

    private ComplianceWebViewFragment mComplianceWebViewFragment;

    public static void setComplianceGateListener(IComplianceGateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty defaults apply only when there is no Intent; with an Intent, a missing extra
        // gives null.
        String url = "";
        String payload = "";

        // Get the data from the Intent
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(EXTRA_URL);
            payload = intent.getStringExtra(EXTRA_PAYLOAD);
        }

        try {

            ComplianceViewController.SetComplianceWebViewActivity(this);

            mComplianceWebViewFragment = ComplianceWebViewFragment.newInstance(url, payload);
            // Client and handler are set before show because the fragment applies them to its
            // WebView in onViewCreated, which runs after show commits.
            mComplianceWebViewFragment.setWebViewClient(new ComplianceWebViewClient());
            mComplianceWebViewFragment.setJavascriptHandler(new ComplianceGateJavascriptHandler());

            mComplianceWebViewFragment.show(getSupportFragmentManager(), ComplianceWebViewFragment.WEBVIEW_TAG);

        } catch (Exception ex) {
            Log.w(TAG,  "DisplayWebView exception" + ex.getMessage());
            // Code -1 marks a setup failure, apart from the -2 that FinishWithNetworkError uses
            // for network errors.
            ComplianceGateResult ret = ComplianceGateResult.CreateFailedComplianceGateResult(-1,"Exception in DisplayWebView: " + ex.getMessage());
            mListener.onResponseReceived(ret);
            DismissWebView();
        }
    }

    /**
     * Closes the dialog first and then finishes the host activity, so both go away together.
     */
    private void DismissWebView() {
        mComplianceWebViewFragment.dismiss();
        finish();
    }

    // supports chaining javascript back to native
    public class ComplianceGateJavascriptHandler {
        /**
         * Called from page script as Android.loadEvent. The argument is ignored, and the listener
         * always gets the fixed JSON {"action":"Loaded"}. Exceptions are logged and not rethrown,
         * so they never propagate back into the page's script call.
         */
        @JavascriptInterface
        public void loadEvent(String payload) {
            try {
                Map<String, String> complianceGateMap = new HashMap<>();
                complianceGateMap.put("action", "Loaded");
                JSONObject jsonObject = new JSONObject(complianceGateMap);
                String loadedJson = jsonObject.toString();

                mListener.onResponseReceived(loadedJson);
            } catch (Exception ex) {
                Log.e(TAG, "loadEvent Exception", ex);
            }
        }

        /**
         * Passes the page's string to the listener unchanged; any exception is only logged.
         */
        @JavascriptInterface
        public void javascriptToNative(String payload) {
            try {
                mListener.onResponseReceived(payload);
            } catch (Exception ex) {
                Log.e(TAG, "javascriptToNative Exception", ex);
            }
        }
    }

    // supports loading of web content and advanced logic for responding to many navigation events
    public class ComplianceWebViewClient extends WebViewClient {
        private static final String TAG = "ComplianceViewClient";
        /**
         * Makes the injection script run once per client, even though onPageFinished fires for
         * every finished page.
         */
        private boolean hasInitialized = false;
        /**
         * Set once a network error has ended the session, after which the script is no longer
         * injected.
         */
        private boolean blockResponses = false;

        /**
         * Returning true tells the WebView this navigation was handled elsewhere. If no app can
         * take the ACTION_VIEW intent, the error is only logged and the URL is not loaded in this
         * view either.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Urls without the "ex path" marker go to the external browser;
            // the others are loaded in the WebView.
            if (!url.contains("ex path")) {
                Log.w(TAG, "Loading the Url: " + url + " in external Browser");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app found to handle this action. Unable to open external links");
                    Log.e(TAG, "ActivityNotFoundException: " + e.getMessage(), e);
                }
                return true;
            }
            else {
                view.loadUrl(url);
                return false; // then it is not handled by default action
            }
        }

        /**
         * Older error callback: a failure on any URL except a favicon ends the session. A null
         * failingUrl throws inside the try, and the catch ends the session as well.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.w(TAG, "OnReceivedError " + errorCode + " description " + description);
            try {
                if (!failingUrl.endsWith(FavIconEnding)) {
                    FinishWithNetworkError();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FinishWithNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int statuscode = errorResponse.getStatusCode();
            String errorReason = errorResponse.getReasonPhrase();
            
            // Null safety checks
            if (request == null || request.getUrl() == null) {
                Log.w(TAG, "onReceivedHttpError: request or URL is null");
                FinishWithNetworkError();
                return;
            }
            
            // Path and host are tested separately: the path for the favicon suffix and the age
            // endpoint, the host for the portal's own domain.
            String failingUrl = request.getUrl().getPath();
            String domain = request.getUrl().getHost();
            Log.w(TAG, "onReceivedHttpError " + "HTTP Error: " + statuscode + " - " + errorReason);

            // Order matters. Favicon errors are dropped first, then errors the portal handles
            // itself, and only the rest end the session. Example: a 404 on /vendor/age/check
            // returns at the second test, while a 500 on /api/start reaches
            // FinishWithNetworkError.
            try {
                if (failingUrl != null && failingUrl.endsWith(FavIconEnding)) {
                    return; // Silently ignore favicon errors
                }
                
                // Let the portal handle HTTP errors from the compliance API
                if ((failingUrl != null && failingUrl.contains("/vendor/age")) || 
                    (domain != null && domain.contains("incodesmile.com"))) {
                    Log.d(TAG, "Allowing portal to handle HTTP error for compliance API: " + domain);
                    return;
                }
                
                // For other HTTP errors, treat as critical
                FinishWithNetworkError();
            } catch (Exception e) {
                Log.e(TAG, "Exception in onReceivedHttpError: " + e.getMessage(), e);
                // Don't call FinishWithNetworkError for unexpected exceptions
                e.printStackTrace();
            }
        }

        /**
         * Every certificate error is reported to the listener as a network failure, and the dialog
         * is closed.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w(TAG, "onReceivedSslError");
            FinishWithNetworkError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Injects on the first finished page only, and not at all once a network error has set
            // blockResponses; the view is kept in mWebView at that point.
            if (!blockResponses && !hasInitialized) {
                mWebView = view;
                mWebView.loadUrl(InjectionScript);
                hasInitialized = true;
            }
        }

        /**
         * blockResponses is set before the listener is notified, so a page finish arriving after
         * the failure cannot inject the script. Code -2 tells the listener this was a network
         * error.
         */
        private void FinishWithNetworkError() {
            ComplianceGateResult ret = ComplianceGateResult.CreateFailedComplianceGateResult(-2, "Compliance Gate encountered a network connectivity error.");
            blockResponses = true;
            mListener.onResponseReceived(ret);
            DismissWebView();
        }

        private void DummyResponseForTesting() {
            ComplianceGateResult ret = ComplianceGateResult.CreateCompleteComplianceGateResult("{\"status\": \"success\",\"data\": {\"id\": 1,\"name\": \"Alice\",\"email\": \"alice@example.com\"}}");
            mListener.onResponseReceived(ret);
        }
    }
}
