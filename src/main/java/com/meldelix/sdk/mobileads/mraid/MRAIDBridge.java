package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.mraid.util.Dips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the javascript bridge interface for redirecting MRAID commands and events.
 */
public class MRAIDBridge {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "MRAIDBridge";

    /**
     * MRAID web view that owns and creates this bridge.
     */
    private final MRAIDWebView mWebView;

    /**
     * True if the mraid_ext command extension is enabled.
     */
    private boolean mExtensionEnabled = false;

    /**
     * True if the mraid_internal command extension is enabled.
     */
    private boolean mInternalEnabled = false;

    /**
     * True if this bridge is ready; false otherwise.
     */
    private boolean mIsReady = false;

    /**
     * URI scheme names for different bridge commands.
     */
    interface MRAIDBridgeScheme {
        /**
         * Official MRAID commands.
         */
        String Mraid = "mraid";

        /**
         * Experimental MRAID extension commands.
         */
        String MraidExtension = "mraidext";

        /**
         * Non-MRAID internal commands.
         */
        String MraidInternal = "mraidinternal";
    }

    /**
     * Enum of known outbound commands.
     */
    interface MRAIDBridgeOutboundCommand {

        /**
         * Fire a change event.
         */
        String FireChangeEvent = "fireChangeEvent";

        /**
         * Fire an error event.
         */
        String FireErrorEvent = "fireErrorEvent";

        /**
         * Fire a generic event with data.
         */
        String FireEvent = "fireEvent";

        /**
         * Fire the ready event.
         */
        String FireReadyEvent = "fireReadyEvent";

        /**
         * Fire event indicating the playback has completed, with error string or null.
         */
        String FireVideoCompletedEvent = "fireVideoCompletedEvent";

        /**
         * Signal the javascript that a native method call has completed.
         */
        String NativeCallComplete = "nativeCallComplete";

        /**
         * Set the current position of the ad container.
         */
        String SetCurrentPosition = "setCurrentPosition";

        /**
         * Set the size of the expanded container.
         */
        String SetExpandedProperties = "setExpandProperties";

        /**
         * Set the maximum size container.
         */
        String SetMaxSize = "setMaxSize";

        /**
         * Set the screen size.
         */
        String SetScreenSize = "setScreenSize";
    }

    /**
     * Enum of known inbound commands.
     */
    interface MRAIDBridgeInboundCommand {

        /**
         * Close or collapse the advertising frame.
         */
        String Close = "close";

        /**
         * Signal the user has been credited.
         */
        String Credit = "credit";

        /**
         * Expand the advertising frame to the current screen size.
         */
        String Expand = "expand";

        /**
         * Signal the javascript failed to start
         */
        String FailedToStart = "failedtostart";

        /**
         * Signal the javascript is finished.
         */
        String Finish = "finish";

        /**
         * Show the fullscreen ad or open a URL.
         */
        String Open = "open";

        /**
         * Display a native feature video player.
         */
        String PlayVideo = "playvideo";

        /**
         * Signal the javascript has processed its user loop data and is ready to close.
         */
        String Proceed = "proceed";

        /**
         * Report an event with parameters.
         */
        String Report = "report";

        /**
         * Resize the advertising frame.
         */
        String Resize = "resize";

        /**
         * Set the orientation properties.
         */
        String SetOrientationProperties = "setOrientationProperties";

        /**
         * Get a value from the cache.
         */
        String CacheGet = "cacheGet";

        /**
         * Remove a value from the cache.
         */
        String CacheRemove = "cacheRemove";

        /**
         * Set a value in the cache.
         */
        String CacheSet = "cacheSet";

        /**
         * Show the facebook request dialog.
         */
        String ShowFacebookRequestDialog= "showfacebookrequestdialog";

        /**
         * Signal the javascript has started.
         */
        String Start = "start";

        /**
         * Display a toast pop-up.
         */
        String Toast = "toast";

        /**
         * Set the shouldUseCustomClose property.
         */
        String UseCustomClose = "usecustomclose";
    }

    /**
     * Bridge send data to js actions.
     */
    interface MRAIDBridgeSendDataAction {
        /**
         * Callback for the cache get value.
         */
        String CacheGetCompleted = "cacheGetCompletedEvent";

        /**
         * Callback for show facebook request dialog.
         */
        String ShowFacebookRequestDialogCompleted = "showFacebookRequestDialogCompleted";
    }

    /**
     * These are query parameter and JSON key names matched against what the ad's script sends.
     * Renaming one stops that parameter from being read.
     */
    interface MRAIDBridgeParameter {
        String To = "to";
        String Type = "type";
        String RequestId = "request";
        String Message = "message";
        String Error = "error";
        String Value = "value";
        String OrientationParams = "orientationParams";
        String Duration = "duration";
        String Key = "key";
        String URL = "url";
        String Payload = "payload";
        String Signature = "signature";
        String Params = "params";
        String CallbackId = "callbackId";
        String Data = "data";
        String Resize = "resizeParams";
        String ShouldUseCustomClose = "shouldUseCustomClose";
    }

    /**
     * Constructor
     * @param webView The owner web view.
     */
    MRAIDBridge(MRAIDWebView webView) {
        mWebView = webView;
    }

    /**
     * Accessor for determining if this bridge handles the mraid_ext interface.
     * @return True if this bridge handles the mraid_ext interface.
     */
    boolean isExtensionEnabled() {
        return mExtensionEnabled;
    }

    /**
     * Mutator for changing whether this bridge handles the mraid_ext interface.
     */
    void setExtensionEnabled(boolean enabled) {
        mExtensionEnabled = enabled;
    }

    /**
     * Accessor for determining if this bridge handles the mraid_internal interface.
     * @return True if this bridge handles the mraid_internal interface.
     */
    boolean isInternalEnabled() {
        return mInternalEnabled;
    }

    /**
     * Mutator for changing whether this bridge handles the mraid_internal interface.
     */
    void setInternalEnabled(boolean enabled) {
        mInternalEnabled = enabled;
    }

    /**
     * Change the ready state of this bridge.
     * This should be set to true after the bridge has initialized and is ready for event firings.
     */
    void setReady(boolean isReady) {
        // While this is false, sendCommand drops every outbound command without queueing it.
        // Anything sent before the bridge becomes ready is lost.
        mIsReady = isReady;
    }

    /**
     * Handle a javascript URL from the ad.
     * This method interprets the URL into MRAID method calls and executes them.
     * @param url The javascript URL.
     * @return True if this method handles the URL and no further action is necessary.
     */
    boolean overrideUrlLoading(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // The handlers are tried in turn. Each returns false as soon as the scheme differs, so at
        // most one of them acts on a URL.
        boolean handled = handleCommand(scheme, host, uri);
        if (!handled) {
            handled = handleExtensionCommand(scheme, host, uri);
        }
        if (!handled) {
            handled = handleInternalCommand(scheme, host, uri);
        }
        // Every handled URL is acknowledged with nativeCallComplete. This includes unknown hosts
        // and schemes whose extension is disabled. The acknowledgement goes through sendCommand,
        // so it is dropped while the bridge is not ready.
        if (handled) {
            sendCommand(MRAIDBridgeOutboundCommand.NativeCallComplete);
        }
        return handled;
    }

    /**
     * Send the expanded properties to the MRAID code.
     */
    void sendExpandedProperties(Context context) {
        // Unlike setMaxSize, these sizes are raw pixels, not dips, and the order is height then
        // width. The third argument is always the literal 'false'.
        sendCommand(MRAIDBridgeOutboundCommand.SetExpandedProperties,
                "'" + (context.getResources().getDisplayMetrics().heightPixels) + "'",
                "'" + (context.getResources().getDisplayMetrics().widthPixels) + "'",
                "'false'");
    }

    /**
     * Send the max screen size to the MRAID code.
     */
    void setMaxSize(Context context) {
        context.getResources();
        // Grab reference to default display
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Calculate max screen size
        float height = ((float) metrics.heightPixels) / metrics.density;
        float width = ((float) metrics.widthPixels) / metrics.density;
        String heightString = "'" + Float.toString(height) + "'";
        String widthString = "'" + Float.toString(width) + "'";
        // setMaxSize sends height before width, while setScreenSize sends width before height.
        sendCommand(MRAIDBridgeOutboundCommand.SetMaxSize, heightString, widthString);

    }

    /**
     * Send the screen size to the MRAID code.
     */
    void setScreenSize(Context context) {
        // getScreenSize always returns width at index 0 and height at index 1.
        ArrayList<Float> screenSize = getScreenSize(context);
        float width = screenSize.get(0);
        float height = screenSize.get(1);
        String heightString = "'" + Float.toString(height) + "'";
        String widthString = "'" + Float.toString(width) + "'";
        // The order here is width then height, the reverse of setMaxSize.
        sendCommand(MRAIDBridgeOutboundCommand.SetScreenSize, widthString, heightString);
    }

    /**
     * @param webView Webview to get size of
     * @return If the size change event was sent
     */
    public boolean fireSizeChangeEvent(MRAIDWebView webView) {
        // The size is sent through the bridge of the given view, which need not be this bridge. A
        // view without a bridge sends nothing.
        MRAIDBridge bridge = webView.getBridge();

        if (bridge == null) {
            return false;
        }
        // Sizes are in dips. A view that has not been laid out yet has zero width or height, so no
        // event is fired and false is returned.
        float width = Dips.pixelsToFloatDips(webView.getWidth(), webView.getContext());
        float height = Dips.pixelsToFloatDips(webView.getHeight(), webView.getContext());
        if (webView != null && width > 0 && height > 0) {
            bridge.sendChangeEvent(createJsonForSizechange(width, height).toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param width Width of the webview
     * @param height Height of the webview
     * @return JSONObject json of the webview size
     */
    public JSONObject createJsonForSizechange(float width, float height) {
        JSONObject sizeChangeObj = new JSONObject();
        JSONObject event = new JSONObject();

        try {
            sizeChangeObj.put("width", width);
            sizeChangeObj.put("height", height);
            // The width and height object is stored as a string, not as a nested object. The
            // script must parse the sizeChange value a second time.
            event.put("sizeChange", sizeChangeObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * @param context The context of the application
     * @return ArrayList of the screen size
     */
    ArrayList<Float> getScreenSize(Context context) {
        ArrayList<Float> values = new ArrayList<Float>();
        context.getResources();
        // Grab reference to default display
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Calculate max screen size
        float height = ((float) metrics.heightPixels) / metrics.density;
        float width = ((float) metrics.widthPixels) / metrics.density;
        values.add(width);
        values.add(height);
        return values;
    }

    /**
     * Send a change event to the MRAID code.
     */
    public void sendChangeEvent(String event) {
        // The event string is placed in the call unquoted, so it must already be a javascript
        // expression such as a JSON object or a quoted string.
        sendCommand(MRAIDBridgeOutboundCommand.FireChangeEvent, event);
    }

    /**
     * Send a error event to the MRAID code.
     */
    public void sendErrorEvent(String event) {
        // Callers pass a string that has already been quoted with
        // encodeAndQuoteAsJavascriptParameter.
        sendCommand(MRAIDBridgeOutboundCommand.FireErrorEvent, event);
    }

    /**
     * Send an event to the web view.
     */
    void sendData(String action, String data, String callbackId) {
        // Only the action name is quoted. The callbackId and data travel inside a JSON object
        // literal, which is passed to fireEvent as the second argument.
        String encodedAction = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder eventData = new JSONObjectBuilder();
        eventData.put(MRAIDBridgeParameter.CallbackId, callbackId);
        eventData.put(MRAIDBridgeParameter.Data, data);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, encodedAction, eventData.toString());
    }

    /**
     * Send an event to the web view, putting the JSONObject in the params.
     */
    void sendData(String action, JSONObject params, String callbackId) {
        String encodedAction = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder eventData = new JSONObjectBuilder();
        eventData.put(MRAIDBridgeParameter.CallbackId, callbackId);
        eventData.put(MRAIDBridgeParameter.Data, params);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, encodedAction, eventData.toString());
    }

    /**
     * Send a commands with no parameters to the web view.
     */
    void sendCommand(String command) {
        // This null reaches the varargs overload as a null array, and that overload sends it as an
        // empty argument list "()".
        sendCommand(command, null);
    }

    /**
     * Sends a command to the webview.
     * Does not send the command if the bridge is not ready.
     * @param method javascript method name i.e. setMaxSize
     * @param params Must already be properly quoted and escaped arguments.
     */
    private void sendCommand(String method, String ... params) {
        // Commands are discarded, not buffered, while the bridge is not ready.
        if (!mIsReady) {
            return;
        }
        // Example: method "setMaxSize" with params "'640.0'" and "'360.0'" becomes
        // "javascript:window.mraidbridge.setMaxSize('640.0','360.0')". Params are joined as given,
        // so each one must already be a valid javascript expression.
        StringBuilder command = new StringBuilder().append("javascript:")
                .append("window.mraidbridge.").append(method);
        String paramString = params == null || params.length == 0 ? "" : TextUtils.join(",", params);
        command.append("(").append(paramString).append(")");
        mWebView.loadUrl(command.toString());
    }

    /**
     * Internal accessor for the mWebView delegate.
     * @return The delegate.
     */
    private MRAIDDelegate getDelegate() {
        return mWebView.getDelegate();
    }

    /**
     * Handle a command from the MRAID scheme.
     * @param scheme The URL scheme.
     * @param host The URL host.
     * @param uri The complete uri.
     * @return True if the scheme is mraid and has been handled.
     */
    private boolean handleCommand(String scheme, String host, Uri uri) {
        // Any URL with the mraid scheme counts as handled, even with an unknown host, so the web
        // view never loads it.
        if (!MRAIDBridgeScheme.Mraid.equals(scheme)) {
            return false;
        }
        if (MRAIDBridgeInboundCommand.Close.equals(host)) {
            // An expanded ad collapses back to Default. In any other state the delegate is asked
            // to close the ad.
            if (mWebView.getViewState() == MRAIDWebView.ViewState.Expanded) {
                getDelegate().collapse(mWebView);
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
            } else {
                getDelegate().close(mWebView);
            }
            // A resized ad is closed through the delegate above and is then returned to Default.
            if (mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
            }
        }
        // This chain is separate from the Close check above. A Close host matches none of its
        // branches.
        if (MRAIDBridgeInboundCommand.SetOrientationProperties.equals(host)) {
            String parameters = uri.getQueryParameter(MRAIDBridgeParameter.OrientationParams);
            if (!TextUtils.isEmpty(parameters)) {
                try {
                    mWebView.orientationProperties = new JSONObject(parameters);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing mraid.setOrientationProperties parameters " + parameters, e);
                }
            } else {
                String err = "mraid_ext.setOrientationProperties called empty type";
                Log.e(LOG_TAG, err);
                sendErrorEvent(encodeAndQuoteAsJavascriptParameter(err));
            }
        } else if (MRAIDBridgeInboundCommand.Expand.equals(host)) {
            // Only an inline ad in the default state can expand
            if ((mWebView.getPlacementType() == MRAIDWebView.PlacementType.Inline)
                    && (mWebView.getViewState() == MRAIDWebView.ViewState.Default)) {
                // A two-part expand does not change the view state here; only a successful
                // one-part expand sets Expanded. Expand requests in other placements or states are
                // ignored without an error event.
                String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
                // One part expand: there is no URL to open
                if (TextUtils.isEmpty(url)) {
                    boolean handled = getDelegate().expand(mWebView);
                    if (handled) {
                        mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
                    } else {
                        Log.w(LOG_TAG, "mraid.expand (1-part) not handled by delegate");
                    }
                    // Two part expand: the delegate opens the given URL
                } else {
                    getDelegate().openMRAID(mWebView, url);
                }
            }
        } else if (MRAIDBridgeInboundCommand.Resize.equals(host)) {
            String parameters = uri.getQueryParameter(MRAIDBridgeParameter.Resize);
            if (!TextUtils.isEmpty(parameters)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(parameters);
                } catch (JSONException e) {
                    String err = "Exception parsing mraid_ext.Resize parameters" + parameters;
                    Log.e(LOG_TAG, err, e);
                    sendErrorEvent(encodeAndQuoteAsJavascriptParameter(err));
                }
                // The view state becomes Resized only when the delegate reports that it handled
                // the request.
                boolean handled = getDelegate().resize(mWebView, json, this);
                if (handled) {
                    mWebView.setViewState(MRAIDWebView.ViewState.Resized);
                }
            } else {
                Log.e(LOG_TAG, "mraid_ext.Resize called empty type");
            }
        } else if (MRAIDBridgeInboundCommand.Open.equals(host)) {
            // A fullscreen ad takes priority. The url parameter is opened only when the delegate
            // does not show one.
            boolean handled = getDelegate().showFullscreenAd(mWebView);
            if (!handled) {
                String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
                if (!TextUtils.isEmpty(url)) {
                    getDelegate().openURL(mWebView, url);
                } else {
                    Log.e(LOG_TAG, "mraid.open called with empty url");
                }
            }
        } else if (MRAIDBridgeInboundCommand.UseCustomClose.equals(host)) {
            // A missing parameter, or any value other than "true" in any letter case, means false.
            boolean custom = Boolean.parseBoolean(uri.getQueryParameter(MRAIDBridgeParameter.ShouldUseCustomClose));
            getDelegate().useCustomClose(mWebView, custom);
        } else if (MRAIDBridgeInboundCommand.PlayVideo.equals(host)) {
            String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
            // The callback is used to allow the
            // delegate to return asynchronously.
            MRAIDBridgePlayVideoCallback callback = new MRAIDBridgePlayVideoCallback();
            // Every path here ends in exactly one completion: either immediately with an error, or
            // later from the delegate through the callback.
            if (TextUtils.isEmpty(url)) {
                Log.w(LOG_TAG, "mraid.playVideo called with invalid url " + url);
                // Immediately notify the javascript that video playback is complete
                // even though it was not actually requested.
                // The callback should only be used to signal the end of a requested playback.
                callback.onComplete(false, "URL was empty");
            } else {
                boolean handled = getDelegate().playVideo(mWebView, url, callback);
                if (!handled) {
                    Log.w(LOG_TAG, "Delegate did not handle mraid.playVideo " + url);
                    // Immediately notify the javascript that video playback is complete
                    // even though it was not actually requested.
                    // The callback should only be used to signal the end of a requested playback.
                    callback.onComplete(false, "Delegate did not playVideo");
                }
            }
        }
        return true;
    }

    /**
     * Set the current position of the javascript.
     * @param x The x position.
     * @param y The y position.
     * @param width The width.
     * @param height The height.
     */
    public void setCurrentPosition(String x, String y, String width, String height) {
        // The four values are inserted without quoting, so callers must pass numbers or quoted
        // strings.
        sendCommand(MRAIDBridgeOutboundCommand.SetCurrentPosition, x, y, width, height);
    }

    /**
     * Handle a command from the MRAID extension scheme.
     * @param scheme The URL scheme.
     * @param host The URL host.
     * @param uri The complete uri.
     * @return True if the scheme is mraidext and has been handled.
     */
    private boolean handleExtensionCommand(String scheme, String host, Uri uri) {
        if (!MRAIDBridgeScheme.MraidExtension.equals(scheme)) {
            return false;
        }
        // The URL is still reported as handled, so a disabled extension swallows its commands
        // instead of letting the web view load them.
        if (!mExtensionEnabled) {
            // Extensions are not enabled for this web view.
            return true;
        }
        if (MRAIDBridgeInboundCommand.Start.equals(host)) {
            mWebView.onStart();
        } else if (MRAIDBridgeInboundCommand.FailedToStart.equals(host)) {
            mWebView.onFailedToStart();
        } else if (MRAIDBridgeInboundCommand.Credit.equals(host)) {
            String payload = uri.getQueryParameter(MRAIDBridgeParameter.Payload);
            String signature = uri.getQueryParameter(MRAIDBridgeParameter.Signature);
            getDelegate().credit(mWebView, payload, signature);
        } else if (MRAIDBridgeInboundCommand.Finish.equals(host)) {
            getDelegate().close(mWebView);
        } else if (MRAIDBridgeInboundCommand.Toast.equals(host)) {
            String message = uri.getQueryParameter(MRAIDBridgeParameter.Message);
            String duration = uri.getQueryParameter(MRAIDBridgeParameter.Duration);
            // A missing or non-numeric duration parses to 0, which the check below rejects.
            int intDuration = parseIntSafe(duration);
            if (TextUtils.isEmpty(message) || intDuration <= 0) {
                Log.e(LOG_TAG, "mraid_ext.toast called invalid message " + message + " or duration " + intDuration);
            } else {
                getDelegate().toast(mWebView, message, intDuration);
            }
        } else if (MRAIDBridgeInboundCommand.Report.equals(host)) {
            String reportType = uri.getQueryParameter(MRAIDBridgeParameter.Type);
            if (!TextUtils.isEmpty(reportType)) {
                String params = uri.getQueryParameter(MRAIDBridgeParameter.Params);
                JSONObject jsonParams = null;
                if (!TextUtils.isEmpty(params)) {
                    try {
                        jsonParams = new JSONObject(params);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid_ext.report parameters " + params, e);
                    }
                }
                // A report with missing or unparsable params is still sent, with an empty object.
                if (jsonParams == null) {
                    jsonParams = new JSONObject();
                }
                // A privacy consent report goes to reportAdConsent instead of report.
                if (reportType.toLowerCase().equals(EXT_PRIVACY_REPORT_TYPE)) {
                    try {
                        // A missing or non-numeric version throws here, so neither the consent
                        // update nor the consent report happens. For example, version 2 adds
                        // versionString "2" and action "optin", and version 0 adds action
                        // "optout".
                        Long version = jsonParams.getLong("version");
                        jsonParams.put("versionString", String.valueOf(version));
                        jsonParams.put(EXT_PRIVACY_REPORT_ACTION_KEY,
                                       version > 0 ? EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN : EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT);
                        // The stored consent version is updated before the delegate is notified.
                        PrivacyConsent.getInstance().updateVersion(version);
                        getDelegate().reportAdConsent(jsonParams);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid_ext.report 'EXT_PRIVACY_REPORT_TYPE' parameters "
                                       + params, e);
                    }
                } else {
                    getDelegate().report(mWebView, reportType, jsonParams);
                }
            } else {
                Log.e(LOG_TAG, "mraid_ext.report called empty type");
            }
        } else if (MRAIDBridgeInboundCommand.Proceed.equals(host)) {
            getDelegate().proceed(mWebView);
        }
        return true;
    }

    /**
     * Handle a command from the MRAID internal scheme.
     * @param scheme The URL scheme.
     * @param host The URL host.
     * @param uri The complete uri.
     * @return True if the scheme is mraidinternal and has been handled.
     */
    private boolean handleInternalCommand(String scheme, String host, Uri uri) {
        if (!MRAIDBridgeScheme.MraidInternal.equals(scheme)) {
            return false;
        }
        // As with extensions, disabled internal commands are swallowed and still reported as
        // handled.
        if (!mInternalEnabled) {
            // Internal commands not enabled for this web view.
            return true;
        }
        if (MRAIDBridgeInboundCommand.CacheGet.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(callbackId)) {
                MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                cache.cacheGet(mWebView.getContext(), key, callback);
            } else {
                // When a callbackId is present, the script always gets an answer, a null value
                // here, so its pending callback is not left open. Without a callbackId no reply
                // can be routed, so the request is only logged.
                if (!TextUtils.isEmpty(callbackId)) {
                    if (cache == null) {
                        Log.w(LOG_TAG, "mraid_internal.cacheGet called but the cache is null");
                    } else {
                        Log.w(LOG_TAG, "mraid_internal.cacheGet called with invalid key " + key);
                    }
                    MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                    callback.onComplete(null);
                } else {
                    Log.e(LOG_TAG, "mraid_internal.cacheGet called with no callbackId");
                }
            }
        } else if (MRAIDBridgeInboundCommand.CacheSet.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            String value = uri.getQueryParameter(MRAIDBridgeParameter.Value);
            // An empty value is rejected, so an empty string can never be stored; cacheRemove
            // clears a key instead.
            if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                cache.cacheSet(mWebView.getContext(), key, value);
            } else {
                if (cache == null) {
                    Log.w(LOG_TAG, "mraid_internal.cacheSet called but the cache is null");
                } else {
                    Log.w(LOG_TAG, "mraid_internal.cacheSet called with invalid key " + key + " or value " + value);
                }
            }
        } else if (MRAIDBridgeInboundCommand.CacheRemove.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            if (cache != null && !TextUtils.isEmpty(key)) {
                cache.cacheRemove(mWebView.getContext(), key);
            } else {
                if (cache == null) {
                    Log.w(LOG_TAG, "mraid_internal.cacheRemove called but the cache is null");
                } else {
                    Log.w(LOG_TAG, "mraid_internal.cacheRemove called with invalid key " + key);
                }
            }
        } else if (MRAIDBridgeInboundCommand.ShowFacebookRequestDialog.equals(host)) {
            String params = uri.getQueryParameter(MRAIDBridgeParameter.Params);
            Map<String, String> requestParams = null;
            try {
                // A missing params value parses as an empty string. That throws, so requestParams
                // stays null and the delegate is not asked to show the dialog.
                JSONObject json = new JSONObject(params == null ? "" : params);
                requestParams = new HashMap<String, String>();
                Iterator iter = json.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // Each value is stored in its string form, so a nested object or array arrives
                    // as JSON text.
                    String value = json.optString(key);
                    if (value != null) {
                        requestParams.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception parsing mraid.showFacebookRequestDialog parameters " + params, e);
            }
            String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            MRAIDDelegate.FacebookRequestDialogCallback callback = new MRAIDBridgeFacebookRequestDialogCallback(callbackId);
            if (TextUtils.isEmpty(callbackId)) {
                Log.e(LOG_TAG, "mraid_internal.showFacebookRequestDialog called with no callbackId");
            } else if (requestParams != null && !getDelegate().showFacebookRequestDialog(requestParams, callback)) {
                callback.onComplete(null, null, "MRAIDDelegate does not support facebook requests");
            } else {
                Log.e(LOG_TAG, "Unable to showFacebookRequestDialog for parameters " + requestParams);
            }
        }
        return true;
    }

    /**
     * Returns 0 for null or for text that Integer.parseInt rejects, including text with
     * surrounding spaces. For example, "12" gives 12, while " 12" and "abc" give 0.
     */
    static int parseIntSafe(String s) {
        int result = 0;
        if (s == null) {
            return result;
        }
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Exception parsing integer " + s, e);
        }
        return result;
    }

    /**
     * Escapes quotes, backslashes and control characters, then wraps the result in single quotes.
     * For example, a'b becomes 'a\'b'. The input must not be null, because the StringBuilder
     * constructor throws on null.
     */
    public static String encodeAndQuoteAsJavascriptParameter(String s) {
        String replace[] = { "\"", "\\", "\n", "\r", "\t", "\b", "\f", "'" };
        String with[] = { "\\\"", "\\\\", "\\n", "\\r", "\\t", "\\b", "\\f", "\\'" };
        StringBuilder result = new StringBuilder(s);
        result = new StringBuilder(TextUtils.replace(result.toString(), replace, with));
        result.insert(0, "'");
        result.append("'");
        return result.toString();
    }

    private static final String EXT_PRIVACY_REPORT_ACTION_KEY = "action";
    private static final String EXT_PRIVACY_REPORT_TYPE = "gdpr_consent";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN = "optin";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT = "optout";

    /**
     * Runnable that calls sendData() with the given action, data and callbackId.
     */
    private class SendDataRunnable implements Runnable {
        private String mAction;
        private JSONObject mData;
        private String mCallbackId;

        /**
         * Basic constructor for the runnable. Pass in the action/data/callback for sendData().
         */
        SendDataRunnable(String action, JSONObject data, String callbackId) {
            mAction = action;
            mData = data;
            mCallbackId = callbackId;
        }

        @Override
        public void run() {
            sendData(mAction, mData, mCallbackId);
        }
    }

    /**
     * A class wrapper for MRAIDDelegate callbacks.
     */
    class MRAIDBridgePlayVideoCallback implements MRAIDDelegate.PlayVideoCallback {

        /**
         *{@inheritDoc}
         */
        @Override
        public void onComplete(boolean success, String errorMessage) {
            // A success fires the completed event with no argument. A failure passes a quoted
            // error message, with a default used when the message is null.
            if (success) {
                sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent);
            } else {
                String err = encodeAndQuoteAsJavascriptParameter(errorMessage == null ? "Unknown failure" : errorMessage);
                sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent, err);
            }
        }
    }

    /**
     * A MRAIDBridgeCacheGetCallback attaches the callbackId to the cacheGet request.
     * It is passed to the MRAIDCache so it can return the data to the correct web view request.
     */
    class MRAIDBridgeCacheGetCallback implements CompletionBlock<String> {

        /**
         * A callbackId is passed to every cacheGet request.
         */
        private final String mCallbackId;

        /**
         * Constructor
         * @param callbackId A unique identifier for the cacheGet request.
         */
        public MRAIDBridgeCacheGetCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onComplete(String result) {
            // The result may be null, which reaches the script as the data of the
            // cacheGetCompletedEvent. The callbackId lets the script match it to its request.
            sendData(MRAIDBridgeSendDataAction.CacheGetCompleted, result, mCallbackId);
        }
    }

    /**
     * A MRAIDBridgeFacebookRequestDialogCallback attaches the callbackId to the
     * showFacebookRequestDialog request.
     * It is compatible with MRAIDDelegate.FacebookRequestDialogCallback.
     */
    class MRAIDBridgeFacebookRequestDialogCallback implements MRAIDDelegate.FacebookRequestDialogCallback {
        /**
         * Unique identifier for the request.
         */
        private final String mCallbackId;

        /**
         * Constructor
         * @param callbackId A unique identifier for the showFacebookRequestDialog request.
         */
        public MRAIDBridgeFacebookRequestDialogCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onComplete(String requestId, List<String> to, String error) {
            JSONObjectBuilder data = new JSONObjectBuilder();
            // An error takes precedence over a requestId. A response with neither is reported as
            // the error "No requestId", so the script always receives either an error or a
            // requestId with its recipients.
            if (error != null) {
                data.put(MRAIDBridgeParameter.Error, error);
            } else if (requestId != null) {
                data.put(MRAIDBridgeParameter.RequestId, requestId);
                data.put(MRAIDBridgeParameter.To, new JSONArray(to));
            } else {
                data.put(MRAIDBridgeParameter.Error, "No requestId");
            }
            sendData(MRAIDBridgeSendDataAction.ShowFacebookRequestDialogCompleted, data.getJSONObject(), mCallbackId);
        }
    }
}
