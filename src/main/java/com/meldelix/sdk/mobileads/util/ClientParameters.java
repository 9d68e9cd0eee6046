/*
 * Holds the app id, app version, Unity version and numeric client id passed to the constructor,
 * and returns each unchanged through its getter; the class has no setters, so the values stay as
 * constructed.
 */
package com.meldelix.sdk.mobileads.util;

/**
 * Parameters supplied by the client when initializing the module.
 */
public class ClientParameters {
    
    private String mAppId;
    private String mAppVersion;
    private String mUnityVersion;
    private int mClientId;
    
    public ClientParameters(final String appId, final String appVersion, final String unityVersion, final int clientId) {
        mAppId = appId;
        mAppVersion = appVersion;
        mUnityVersion = unityVersion;
        mClientId = clientId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getUnityVersion() {
        return mUnityVersion;
    }

    public String getAppId() {
        return mAppId;
    }

    public int getClientId() {
        return mClientId;
    }
    
}
