package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

/**
 * Message handler for performing periodic updates of the anonymous auth token.  Runs on the thread of the provided Looper.
 */
public class DapiAnonAuthHandler extends Handler {
    private static final String LOG_TAG = DapiAnonAuthHandler.class.getSimpleName();

    /**
     * NOW and LATER are handled the same way. Rescheduling only ever removes LATER, so it never
     * cancels an immediate request.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_ANON_TOKEN_NOW = 1;
    private static final int MSG_REFRESH_ANON_TOKEN_LATER = 2;

    /**
     * 5 minutes, 1000 ms in a second, 60 secs in a minute
     */
    private static final long ANON_AUTH_RETRY_DELAY_MILLIS = 5 * 60 * 1000;

    /**
     * 1 hour, 60 minutes, 60 seconds, 1000 ms in a second
     */
    private static final long ANON_AUTH_RENEW_DELAY_MILLIS = 60 * 60 * 1000;

    private AnonymousAuthorizationProvider mProvider;
    /**
     * Null until the first successful authentication. A failed refresh keeps the previous session.
     */
    private AnonymousSession mUserSession = null;
    private DapiAnonAuthHandler.SessionCallback mSessionCallback;
    private final Context mContext;

    /**
     * Creates a new instance of the {@link DapiAnonAuthHandler} associated with the provided {@link Looper}.  The application
     * context of the provided Context is cached internally.  The {@link Looper} provided is used to decide on which thread we run.
     * @param context Context to use for handling anonymous auth requests.
     * @param looper Looper to use
     */
    public DapiAnonAuthHandler(Context context, AnonymousAuthorizationProvider authProvider, Looper looper, SessionCallback callback) {
        super(looper);
        // Keeps only the application context, so a handler that outlives an Activity does not hold
        // on to it.
        mContext = context.getApplicationContext();
        mProvider = authProvider;
        mSessionCallback = callback;
    }

    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    /**
     * Posts a request to refresh the anonymous auth session now on the refresh handler thread.
     * @return True if the message was posted to the queue, false otherwise
     */
    public boolean refreshNow() {
        // Carries no callback, so it is not forced: it authenticates only when no session exists
        // yet.
        return this.sendEmptyMessage(MSG_REFRESH_ANON_TOKEN_NOW);
    }

    /**
     * Posts a request to refresh the anonymous auth session now on the refresh handler thread.
     * Results regarding whether the token was successfully updated or not will be posted back to the
     * provided callback.
     * @param callback AnonAuthCallback
     * @return True if the message was posted to the queue, false otherwise
     */
    public boolean refreshNow(AnonAuthCallback callback) {
        return this.sendMessage(this.obtainMessage(MSG_REFRESH_ANON_TOKEN_NOW, callback));
    }

    /**
     * Posts a request to shutdown the handler.
     * @return True if the message was posted to the queue, false otherwise
     */
    public boolean shutdown() {
        // Queued behind messages already due, so earlier refreshes still run before the shutdown
        // clears the queue.
        return this.sendEmptyMessage(MSG_SHUTDOWN);
    }

    ////////////////////////////////////////////////////////////////////
    // Methods to be invoked on the message handler thread below
    ////////////////////////////////////////////////////////////////////

    /**
     * Refreshes the session information if necessary.
     * @return true if a session is available after the call, false if the refresh failed
     */
    protected boolean refreshSessionAndNotifyListener(AnonAuthCallback listener) {
        boolean success;
        // A null listener counts as not forced. With a session cached, the listener gets it at
        // once with no network call.
        if ((listener != null && listener.isForcedRefresh()) || mUserSession == null) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }
            final AnonymousAuthListenerImpl authListener = new AnonymousAuthListenerImpl(listener);
            authenticateAnonUser(authListener);

            // Blocks this handler's thread until onComplete opens the latch. The provider must
            // eventually call onComplete without needing this Looper, because the await has no
            // timeout.
            success = this.waitForResults(authListener);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session already available");
            }
            if (listener != null) {
                listener.onSuccess(mUserSession);
            }
            success = true;
        }

        return success;
    }

    protected void authenticateAnonUser(AnonymousAuthListenerImpl authListener) {
        if (mProvider == null) {
            // Fails synchronously, so the wait returns false at once and the 5-minute retry delay
            // applies.
            authListener.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
        } else {
            mProvider.authenticateAnonymousUser(mContext, authListener);
        }
    }

    /**
     * Waits for the result to be passed to the AnonymousAuthListenerImpl result to come
     * back
     * @param authListener AnonymousAuthListenerImpl to result listen on
     * @return True, if the anonymous user was successfully authenticated
     */
    protected boolean waitForResults(final AnonymousAuthListenerImpl authListener) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }
        boolean success;
        if (authListener.waitForResult()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }
            success = true;
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh failed");
            }
            success = false;
        }

        return success;
    }

    ////////////////////////////////////////////////////////////////////
    // Overrides below:
    ////////////////////////////////////////////////////////////////////

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_ANON_TOKEN_NOW:
            case MSG_REFRESH_ANON_TOKEN_LATER: {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received refresh message");
                }
                boolean success = refreshSessionAndNotifyListener(extractAuthCallback(msg));
                // A queued immediate request reschedules when it runs, so the timer is skipped
                // here. Success waits 3,600,000 ms (1 hour) and failure 300,000 ms (5 minutes). A
                // cached-session success also restarts the full hour.
                if (!hasMessages(MSG_REFRESH_ANON_TOKEN_NOW)) {
                    scheduleSessionRefresh(success ? ANON_AUTH_RENEW_DELAY_MILLIS : ANON_AUTH_RETRY_DELAY_MILLIS);
                } else if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Not scheduling delayed refresh since an immediate is already queued");
                }
                break;
            }
            case MSG_SHUTDOWN: {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received shutdown message");
                }
                // Clears every pending message, including the delayed refresh, which stops the
                // cycle. A later refreshNow is not blocked and restarts it.
                removeCallbacksAndMessages(null);
                break;
            }
        }
    }

    /**
     * Shutdown any pending messages for refreshing the anon auth token and then
     * schedule a message to be sent to this handler.
     * @param delay Milliseconds before sending the message
     */
    private void scheduleSessionRefresh(long delay) {
        // Keeps at most one delayed refresh pending.
        removeMessages(MSG_REFRESH_ANON_TOKEN_LATER);

        // A shutdown already in the queue wins, so no new timer is started behind it.
        if (!hasMessages(MSG_SHUTDOWN)) {
            sendEmptyMessageDelayed(MSG_REFRESH_ANON_TOKEN_LATER, delay);

            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh scheduled after " + delay + " ms");
            }
        } else if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Session refresh not scheduled due to pending shutdown");
        }
    }

    protected AnonAuthCallback extractAuthCallback(Message msg) {
        AnonAuthCallback callback = null;
        // Empty messages, including the delayed refresh, carry no obj and yield null: not forced,
        // and no listener.
        if (msg.obj != null && msg.obj instanceof AnonAuthCallback) {
            callback = (AnonAuthCallback) msg.obj;
        }
        return callback;
    }

    ////////////////////////////////////////////////////////////////////
    // Inner class(es) below:
    ////////////////////////////////////////////////////////////////////

    protected class AnonymousAuthListenerImpl implements CompletionBlock<AnonymousSessionResult> {
        /**
         * Written on the thread that calls onComplete and read after await. The latch's
         * countDown/await pairing makes the write visible to the waiting thread.
         */
        private boolean mResult;
        private CountDownLatch mDoneSignal;
        private AnonAuthCallback mAuthCallback;

        /**
         * One-shot latch: each refresh request needs a new listener.
         */
        public AnonymousAuthListenerImpl(AnonAuthCallback authCallback) {
            mAuthCallback = authCallback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        /**
         * Will wait for a result from the callback and also provide a convenience
         * method for obtaining the result
         * @return True, if the authentication worked, false otherwise
         */
        public boolean waitForResult() {
            // An interrupt ends the wait early. The result is then false unless onComplete has
            // already set it.
            try {
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, "Done signal interruped: " + e);
                }
            }
            return mResult;
        }

        /**
         * Called on completion by the AnonymousAuthorizationProvider
         */
        @Override
        public void onComplete(AnonymousSessionResult result) {
            // The result must be non-null. Only a non-null session counts as success, and the
            // error message is read only on failure.
            AnonymousSession session = result.getSession();
            if (session != null) {
                mResult = true;
                mUserSession = session;
                // Called without a null check, so the handler must be constructed with a non-null
                // SessionCallback. It runs before the per-request callback.
                mSessionCallback.onComplete();
            } else {
                mResult = false;
            }

            try {
                if (mAuthCallback != null) {
                    if (session == null) {
                        mAuthCallback.onError(result.getErrorMessage());
                    } else {
                        mAuthCallback.onSuccess(session);
                    }
                }
            } finally {
                // In finally so the waiting thread is released even if the callback throws.
                mDoneSignal.countDown();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Nested classes below
    ////////////////////////////////////////////////////////////////////

    /**
     * Callback used to determine what happens after an anonymous session has been requested.
     */
    public static abstract class AnonAuthCallback {
        private boolean mForceRefresh;

        /**
         * Constructs a new instance of the callback.
         * @param forceRefresh true to force a refresh of the session, false if we should only go to the server
         *                     if the session info is not currently loaded
         */
        public AnonAuthCallback(boolean forceRefresh) {
            mForceRefresh = forceRefresh;
        }

        public boolean isForcedRefresh() {
            return mForceRefresh;
        }

        /**
         * Called if there is an error retrieving the AnonymousSession
         * @param errorMessage Error message
         */
        public abstract void onError(String errorMessage);
        /**
         * Called on completion by the AnonymousAuthorizationProvider
         * @param session AnonymousSession
         */
        public abstract void onSuccess(AnonymousSession session);
    }
    /**
     * Notified on every successful authentication, on the thread that calls onComplete, whether or
     * not the request had its own callback.
     */
    public static abstract class SessionCallback {
        public abstract void onComplete();
    }
}
