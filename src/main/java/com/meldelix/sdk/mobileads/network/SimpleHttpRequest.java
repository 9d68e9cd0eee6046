package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This class provides basic networking access. It is not a full featured
 * networking class but can be used for basic HTTP I/O.
 */
public class SimpleHttpRequest {

    private static final String LOG_TAG = "SimpleHttpRequest";

    public interface HttpMethod {
        public static final String DELETE = "DELETE";
        public static final String GET = "GET";
        public static final String POST = "POST";
        public static final String PUT = "PUT";
    }

    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;

    private String mMethod;
    private String mURL;
    private byte[] mBody;
    private String mContentType;
    private Map<String, String> mHeaderMap;

    private boolean mIsCancelled = false;
    private boolean mIsStarted = false;

    /**
     * Creates a new {@link SimpleHttpRequest} with the url and {@link HttpMethod}s specified.
     */
    public SimpleHttpRequest(String url, String method) {
        this(url, method, null, null);
    }

    /**
     * Creates a new {@link SimpleHttpRequest} with the url, {@link HttpMethod}s, body, and contentType specified.
     */
    public SimpleHttpRequest(String url, String method, byte[] body, String contentType) {
        mURL = url;
        mMethod = method;
        mBody = body;
        mContentType = contentType;
    }

    public SimpleHttpRequest(String url, String method, byte[] body, String contentType, Map<String, String> headerMap) {
        this(url, method, body, contentType);
        this.mHeaderMap = headerMap;
    }

    /**
     * Start the request. This will run on the default thread pool.
     *
     * @param completionBlock
     *            The completion block to execute upon completion. Must not be
     *            null. Note: these can be null, but there is no way to receive
     *            any error message if the call failed.
     */
    public void execute(CompletionBlock<SimpleHttpResponse> completionBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }

    /**
     * Start the request. This will run on the specified Executor
     *
     * @param executor
     *            The Executor to run this request. Must not be null.
     * @param completionBlock
     *            The completion block to execute upon completion. Must not be
     *            null. Note: these can be null, but there is no way to receive
     *            any error message if the call failed.
     */
    public void execute(Executor executor, CompletionBlock<SimpleHttpResponse> completionBlock) {
        executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {

            @Override
            protected SimpleHttpResponse execute() {
                return SimpleHttpRequest.this.executeSynchronously();
            }
        });
    }

    /**
     * Cancel the request if it is started.
     */
    public synchronized void cancel() {
        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void setHeaderMap(Map<String, String> map) {
        this.mHeaderMap = map;
    }

    public Map<String, String> getHeaderMap() {
        return this.mHeaderMap;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(byte[] body) {
        mBody = body;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String url) {
        mURL = url;
    }

    /**
     * Returns the connection timeout value in milliseconds.
     */
    public int getConnectionTimeout() {
        return mConnectionTimeout;

    }

    /**
     * Sets the connection timeout value in milliseconds to be used for new
     * connections.
     */
    public void setConnectionTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mConnectionTimeout = timeoutMillis;
    }

    /**
     * Returns the read timeout value in milliseconds.
     */
    public int getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * Sets the read timeout value in milliseconds to be used for new
     * connections.
     */
    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mReadTimeout = timeoutMillis;
    }

    public SimpleHttpResponse executeSynchronously() {

        synchronized (this) {
            if (mIsCancelled) {
                return createCancelledResponse();
            }
            if (mIsStarted) {
                return new SimpleHttpResponse("AlreadyStarted");
            }

            mIsStarted = true;
        }

        boolean hasBody = mBody != null;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (!mIsCancelled) {
                urlConnection.setDoOutput(hasBody);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod(mMethod);
                urlConnection.setConnectTimeout(mConnectionTimeout);
                urlConnection.setReadTimeout(mReadTimeout);

                if (hasBody) {
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(mBody.length));
                    if (!TextUtils.isEmpty(mContentType)) {
                        urlConnection.setRequestProperty("Content-Type", mContentType);

                    }
                }
                updateRequestPropertiesFromHeader(urlConnection);
            } else {
                return createCancelledResponse();
            }

            urlConnection.connect();

            if (mIsCancelled) {
                return createCancelledResponse();
            }

            if (hasBody) {
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                try {
                    outputStream.write(mBody);
                } finally {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Exception closing HTTP Output Stream to: " + mURL, e);
                    }
                }
            }

            if (!mIsCancelled) {
                return SimpleHttpResponse.readResponse(urlConnection);
            } else {
                return createCancelledResponse();
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Exception executing HTTP request to: " + mURL, ex);
            if (urlConnection != null) {
                String errorCategory = urlConnection.getHeaderField("error-category");
                String errorMessage = urlConnection.getHeaderField("error-message");

                if (!TextUtils.isEmpty(errorCategory)) {
                    Log.w(LOG_TAG, "Error category obtained from the response header (\"error-category\"): " + errorCategory);
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    Log.w(LOG_TAG, "Error message obtained from the response header (\"error-message\"): " + errorMessage);
                }
            }
            return new SimpleHttpResponse(ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    protected static SimpleHttpResponse createCancelledResponse() {
        return new SimpleHttpResponse("Cancelled");
    }

    private void updateRequestPropertiesFromHeader(HttpURLConnection connection) {
        if (mHeaderMap != null) {
            for (Map.Entry<String, String> entry : mHeaderMap.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public static boolean isDataNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

}
