/*
 * Pings one or more tracking URLs with plain HTTP requests and discards the responses. The URL
 * list is fixed at construction. requestUrls hands a single task to the shared
 * ServiceThreadPoolExecutor pool, and that task visits the URLs one after another on its thread.
 * The call returns before any request is made.
 */
package com.meldelix.sdk.mobileads.util;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for requesting tracking URLs.
 */
public class TrackingUrlList {

    private final List<String> mUrls;

    private final String mLogTag;

    public TrackingUrlList(final String url, final String logTag) {
        mUrls = new ArrayList<String>(1);
        mUrls.add(url);
        mLogTag = logTag;
    }

    public TrackingUrlList(final List<String> urls, final String logTag) {
        // Copies the caller's list, so later changes to it do not affect the requests.
        mUrls = new ArrayList<String>(urls);
        mLogTag = logTag;
    }

    /**
     * Sends URL requests using a thread from the shared thread pool.
     */
    public void requestUrls() {
        disableConnectionReuseIfNecessary();

        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                for (String url : mUrls) {
                    HttpURLConnection conn = null;
                    BufferedInputStream bin = null;
                    // Each URL has its own try, so a malformed URL, a timeout or an HTTP error
                    // status is logged when logging is enabled, and the loop moves on to the next
                    // URL.
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        // Connecting waits up to 10 s and each read up to 5 s before throwing.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(5000);
                        conn.connect();

                        bin = new BufferedInputStream(conn.getInputStream());

                        // Dump the contents.
                        byte[] buffer = new byte[8192];
                        while (bin.read(buffer) != -1) {
                            bin.read(buffer);
                        }

                        // getURL reflects any followed redirect, so a differing final URL is
                        // appended to the log line after " --> ".
                        String finalUrl = conn.getURL().toString();
                        if (AdLog.isEnabled()) {
                            AdLog.v(mLogTag, "Pinged tracking URL " + url
                                    + (!finalUrl.equals(url) ? " --> " + finalUrl : ""));
                        }
                    } catch (Exception e) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(mLogTag, String.format("Could not ping tracking URL %s: %s", url, e.getMessage()));
                        }
                    } finally {
                        // Runs on success and failure alike, so the stream is closed and the
                        // connection disconnected before the next URL.
                        if (bin != null) {
                            try {
                                bin.close();
                            } catch (IOException e) {
                                // Nothing to do if closing fails.
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        });
    }

    private static void disableConnectionReuseIfNecessary() {
    }
}
