package com.meldelix.sdk.mobileads.auth;

/**
 * Callback for the retrieval of an AnonymousSession.
 */
public abstract class AbstractAuthCallback {
    private final boolean mForceRefresh;

    /**
     * @param forceRefresh true to force a refresh of the session, false if we should only go to the server
     *                     if the session info is not currently loaded or has expired
     */
    public AbstractAuthCallback(boolean forceRefresh) {
        mForceRefresh = forceRefresh;
    }

    public boolean shouldForceRefresh() {
        return mForceRefresh;
    }

    public abstract void onError(String errorMessage);

    public abstract void onSuccess(AnonymousSession session);
}
