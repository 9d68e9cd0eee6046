/*
 * Runs anonymous-session refreshes one message at a time on the handler's looper thread. Callers
 * post refresh requests, now or delayed, each carrying an optional callback. handleMessage
 * refreshes only when the refresh is forced, no session exists yet, or the session has expired;
 * otherwise it reports the cached session. A refresh asks the provider to authenticate, then
 * blocks the looper thread on a latch. The listener's onComplete stores the new session, notifies
 * the callback and releases that latch. A shutdown message drops all pending requests.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

public class AuthHandler extends Handler {

    private static final String LOG_TAG = AuthHandler.class.getSimpleName();
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_TOKEN = 1;

    private final Context mContext;

    private AnonymousAuthorizationProvider mProvider;
    /**
     * Null until the first successful refresh; it is written by the listener's onComplete, which
     * may run on whatever thread the provider completes on.
     */
    private AnonymousSession mUserSession = null;

    public AuthHandler(Context context, AnonymousAuthorizationProvider authProvider, Looper looper) {
        super(looper);

        // The application context is kept so the handler does not hold on to a shorter-lived
        // context such as an activity.
        mContext = context.getApplicationContext();
        mProvider = authProvider;
    }

    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    public boolean refreshNow(AbstractAuthCallback callback) {
        return sendMessage(obtainMessage(MSG_REFRESH_TOKEN, callback));
    }

    public boolean refreshLater(AbstractAuthCallback callback, long delayInMillis) {
        return sendMessageDelayed(obtainMessage(MSG_REFRESH_TOKEN, callback), delayInMillis);
    }

    public boolean shutdown() {
        return sendEmptyMessage(MSG_SHUTDOWN);
    }

    protected boolean refreshSessionAndNotifyListener(AbstractAuthCallback callback) {
        // The null check comes before hasExpired, so the first refresh never calls into a missing
        // session.
        if ( (callback != null && callback.shouldForceRefresh() ) || (mUserSession == null) || mUserSession.hasExpired() ) {
            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Refreshing session...");

            AnonymousAuthListener listener = new AnonymousAuthListener(callback);
            authenticateUser(listener);
            // This blocks the looper thread, so later queued messages, shutdown included, wait
            // until the provider completes.
            return waitForResults(listener);

        } else {
            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Session already available");

            if (callback != null) {
                callback.onSuccess(mUserSession);
            }

            return true;
        }
    }

    protected void authenticateUser(AnonymousAuthListener listener) {
        if (mProvider == null) {
            // Completing synchronously counts the latch down before waitForResults runs, so the
            // await returns at once with false.
            listener.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
            return;
        }

        mProvider.authenticateAnonymousUser(mContext, listener);
    }

    protected boolean waitForResults(AnonymousAuthListener listener) {
        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        if (listener.waitForResult()) {
            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Session refresh succeeded");
            return true;
        } else {
            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Session refresh failed");
            return false;
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
           case MSG_REFRESH_TOKEN:
               refreshSessionAndNotifyListener(extractAuthCallback(message));
               break;
           case MSG_SHUTDOWN:
               if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Received shutdown message");
               // Removes every queued message, including delayed refreshes, but does not quit the
               // looper, so messages posted afterwards are still handled.
               removeCallbacksAndMessages(null);
               break;
           default:
        }
    }

    protected AbstractAuthCallback extractAuthCallback(Message message) {
        // A missing or non-callback obj yields null, which the refresh path treats as a caller
        // with no force flag and nothing to notify.
        if (message.obj != null && message.obj instanceof AbstractAuthCallback) {
           return (AbstractAuthCallback) message.obj;
        } else {
           return null;
        }
    }

    protected class AnonymousAuthListener implements CompletionBlock<AnonymousSessionResult> {

        private boolean mResult;
        private CountDownLatch mDoneSignal;
        private AbstractAuthCallback mAuthCallback;

        public AnonymousAuthListener(AbstractAuthCallback callback) {
            mAuthCallback = callback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        public boolean waitForResult() {
            try {
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) AdLog.w(LOG_TAG, "Done signal interrupted: " + e);
            }

            return mResult;
        }

        @Override
        public void onComplete(AnonymousSessionResult result) {

            AnonymousSession session = result.getSession();
            if (session != null) {
                mResult = true;
                // Only a non-null session replaces the cached one, so a failed refresh leaves any
                // previous session in place.
                mUserSession = session;
            } else {
                mResult = false;
            }

            // The finally block releases the latch even if the callback throws; without it,
            // waitForResult would block the looper thread forever.
            try {
                if (mAuthCallback != null) {
                    if (session == null)
                        mAuthCallback.onError(result.getErrorMessage());
                    else
                        mAuthCallback.onSuccess(session);
                }
            } finally {
                mDoneSignal.countDown();
            }
        }
    }
}
