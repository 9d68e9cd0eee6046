/*
 * Base for one POST call to a JSON web API: a subclass supplies the JSON parameters and turns the
 * HTTP response into its result type. execute creates the request on the calling thread and
 * returns it at once. On the executor it then builds the UTF-8 body and headers, sends the request
 * synchronously and turns any failure into an error response. Finally it calls createResult and
 * postExecute and returns the result from the AsyncExecutionBlock built around the completion.
 * Token, override app id and timeout are read inside that task, not when execute is called.
 */
package com.meldelix.sdk.mobileads.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCall<Result extends ApiResult> {

    private static final String LOG_TAG = ApiCall.class.getSimpleName();

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String HTTP_METHOD = "POST";

    private static final String MELDELIX_API_URL = "https://api.meldelix.com/";

    /**
     * This default is shared by all calls. Each instance copies it into mURL when constructed, so
     * setDefaultURL affects only calls created afterwards.
     */
    private static String DEFAULT_URL = MELDELIX_API_URL;

    private final String mPlugin;
    private final String mMethod;
    private final String mVersion;

    private ApiToken mToken;
    private String mOverrideAppId;

    private String mURL = DEFAULT_URL;

    private int mConnectionTimeoutOverride;

    public ApiCall(String plugin, String method) {
        this(plugin, method, null);
    }

    /**
     * The URL is DEFAULT_URL followed by plugin, optional version and method, joined by slashes.
     * For example, plugin "ads", version "v2" and method "track" give DEFAULT_URL +
     * "ads/v2/track", and without a version DEFAULT_URL + "ads/track". DEFAULT_URL is prepended
     * unchanged, so it needs its trailing slash.
     */
    public ApiCall(String plugin, String method, String version) {
        mPlugin = plugin;
        mMethod = method;
        mVersion = version;
        mURL += plugin;
        if (version != null) {
            mURL += "/" + version;
        }
        mURL += "/" + method;
    }

    public String getPlugin() {
        return mPlugin;
    }

    public String getMethod() {
        return mMethod;
    }

    public ApiToken getToken() {
        return mToken;
    }

    public void setToken(ApiToken token) {
        mToken = token;
    }

    public void setOverrideAppId(String appId) {
        mOverrideAppId = appId;
    }

    public abstract JSONObject getParameters() throws JSONException;

    public String getURL() {
        return mURL;
    }

    /**
     * Replaces the whole composed URL. It only takes effect if called before execute, which reads
     * mURL when it creates the request.
     */
    public void setURL(String url) {
        mURL = url;
    }

    public static String getDefaultURL() {
        return DEFAULT_URL;
    }

    /**
     * Null or empty values are ignored and the current default is kept.
     */
    public static void setDefaultURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            DEFAULT_URL = url;
        }
    }

    /**
     * A zero or negative value leaves the request's own timeout in place.
     */
    public void setConnectionTimeout(int override) {
        mConnectionTimeoutOverride = override;
    }

    public SimpleHttpRequest execute(CompletionBlock<Result> completion) {
        return execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completion);
    }

    public SimpleHttpRequest execute(Executor executor, CompletionBlock<Result> completion) {
        // The request exists before the task runs, so the caller receives it while the body and
        // headers are still being filled in on the executor thread.
        final SimpleHttpRequest httpRequest = new SimpleHttpRequest(mURL, HTTP_METHOD);

        executor.execute(new AsyncExecutionBlock<Result>(completion) {
            @Override
            protected Result execute() {

                SimpleHttpResponse response;
                try {
                    byte[] body = buildRequestBody();
                    httpRequest.setBody(body);

                    // set header
                    Map<String, String> headerMap = buildRequetHeader();
                    httpRequest.setHeaderMap(headerMap);

                    if (mConnectionTimeoutOverride > 0) {
                        httpRequest.setConnectionTimeout(mConnectionTimeoutOverride);
                    }
                    response = httpRequest.executeSynchronously();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception creating httpRequest for call " + mPlugin + "." + mMethod, e);
                    response = new SimpleHttpResponse(e);
                }

                Result result = createResult(response);

                postExecute(result);

                return result;
            }
        });

        return httpRequest;
    }

    protected byte[] buildRequestBody() throws JSONException, UnsupportedEncodingException {
        JSONObject parameters = getParameters();

        String bodyStr;
        if (parameters != null) {
            bodyStr = parameters.toString();
        } else {
            // A subclass returning null parameters still sends an empty JSON object.
            bodyStr = "{}";
        }
        return bodyStr.getBytes("UTF-8");
    }

    /*
      Accept-Encoding: gzip
      Content-Type: application/json; charset=utf-8

      Authorization: {Session}
      App-Id: {AppId}
      Network-Id: {SocialNetworkId}
     */
    protected Map buildRequetHeader() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(Header.Accept_Encoding, "gzip");
        headerMap.put(Header.Content_Type, CONTENT_TYPE);

        if (mToken != null) {  // calls without a token send no authentication headers
            headerMap.put(Header.Authorization, mToken.getAuthToken());

            String overrideId;
            // When set, the override app id replaces the token's app id in the App-Id header. The
            // network id is the token's snid written as decimal text.
            if (mOverrideAppId != null) {
                overrideId = mOverrideAppId;
            } else {
                overrideId = mToken.getAppId();
            }
            headerMap.put(Header.App_Id, overrideId);
            String snid = String.valueOf(mToken.getSnid());
            headerMap.put(Header.Network_Id, snid);
        }
        return headerMap;
    }

    /**
     * Hook that runs on the worker thread after createResult and before the result is returned; by
     * default it does nothing.
     */
    protected void postExecute(Result result){}

    public abstract Result createResult(SimpleHttpResponse response);

    interface Header {
        String Accept_Encoding = "Accept-Encoding";
        String Content_Type = "Content-Type";
        String Authorization = "Authorization";
        String App_Id = "App-Id";
        String Network_Id = "Network-Id";
    }
}
