// Stand-in for AppLovin MAX SDK: the SDK settings (user identifier, extra parameters).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private String userIdentifier;

    /** Extra parameters tune the real SDK; the stand-in has nothing they change. */
    public void setExtraParameter(String key, String value) {
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
