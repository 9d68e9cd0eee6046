package com.meldelix.sdk.mobileads.auth;

/**
 * AnonymousSessionResult is a model class for returning
 * AnonymousSession information.
 */
public class AnonymousSessionResult {

    private final AnonymousSession mSession;
    private final String mErrorMessage;
    
    /**
     * AnonymousSessionResult constructor
     * 
     * @param session
     *      The anonymous session information from the result
     * @param errorMessage
     *      The error message (if one occurred)
     */
    public AnonymousSessionResult(AnonymousSession session, String errorMessage) {
        mSession = session;
        mErrorMessage = errorMessage;
    }
    
    /**
     * Get the auth session
     * 
     * @return
     *      The anonymous session, or null if failed
     */
    public AnonymousSession getSession() {
        // AuthHandler treats a null session as failure and reads the error message only in that
        // case.
        return mSession;
    }
    
    /**
     * If the session was null, this returns the error message
     * 
     * @return
     *      The error message explaining why the auth session was null
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
}
