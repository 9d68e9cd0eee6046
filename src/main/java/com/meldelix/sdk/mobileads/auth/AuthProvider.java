package com.meldelix.sdk.mobileads.auth;

/**
 * Provides the anonymous session used to authorize the calls to the ad server.
 */
public interface AuthProvider {

    void initializeUserSession(AbstractAuthCallback callback);

    AnonymousSession getUserSession();
}
