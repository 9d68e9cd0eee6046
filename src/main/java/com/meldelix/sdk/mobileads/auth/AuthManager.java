/*
 * Owns a worker HandlerThread and the AuthHandler bound to its looper: start creates both on first
 * use and queues a refresh, initializeUserSession hands out a cached unexpired session or queues a
 * refresh, and shutdown stops the handler and quits the thread.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.HandlerThread;

public class AuthManager implements AuthProvider {

    protected AuthHandler mAuthHandler;
    protected HandlerThread mAuthWorkerThread;
    /**
     * Delay in milliseconds for start with delay true: 5000 ms is five seconds.
     */
    protected long RETRY_DELAY_IN_MILLIS = 5000;

    protected AnonymousAuthorizationProvider mAuthProvider;

    public AuthManager(AnonymousAuthorizationProvider authProvider) {
        mAuthProvider = authProvider;
    }

    public void start(Context context, boolean delay, AbstractAuthCallback callback) {
        // Later start calls reuse the existing thread and handler and only queue another refresh.
        if (mAuthWorkerThread == null) {
            mAuthWorkerThread = new HandlerThread("AuthWorkerThread");
            mAuthWorkerThread.start();
            mAuthHandler = new AuthHandler(
                        context, mAuthProvider, mAuthWorkerThread.getLooper());
        }

        if (delay) {
            mAuthHandler.refreshLater(callback, RETRY_DELAY_IN_MILLIS);
        } else {
            mAuthHandler.refreshNow(callback);
        }
    }

    public void shutdown() {
        if (mAuthHandler != null) {
            mAuthHandler.shutdown();
            // After this, initializeUserSession reports an error and getUserSession returns null.
            mAuthHandler = null;
        }

        mAuthWorkerThread.quit();
        mAuthWorkerThread = null;
    }

    @Override
    public void initializeUserSession(AbstractAuthCallback callback) {
        if (mAuthHandler == null) {
            callback.onError("AuthWorker unavailable");
            return;
        }

        AnonymousSession session = mAuthHandler.getUserSession();
        // An expired session is handled like a missing one: a refresh is queued instead of
        // returning it.
        if (session != null && session.hasExpired()) {
            session = null;
        }

        if (session != null) {
            callback.onSuccess(session);
        } else if (session == null){
            mAuthHandler.refreshNow(callback);
        }
    }

    @Override
    public AnonymousSession getUserSession() {
        if (mAuthHandler != null) {
            return mAuthHandler.getUserSession();
        } else {
            return null;
        }
    }
}
