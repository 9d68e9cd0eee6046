/*
 * Obtains an anonymous session from the auth service through a singleton bound to one app ID. Each
 * caller's completion block is queued, and the first caller with no request in flight starts the
 * chain: register the device for an anonymous user ID if storage holds none, then issue a token
 * with that ID as user and the device ID as password. When the chain ends, onResult hands the same
 * result to every queued block and reopens for new requests. The last token result is kept so the
 * static getters can build IDs and tokens from it.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {

    private static final String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();

    private static ZapAnonymousAuthorization sSharedInstance;
    private final String mAppId;

    /**
     * Blocks queued while one request is in flight, all answered by its single result; this list
     * and mRequestInProgress are only touched under this instance's lock.
     */
    private final List<CompletionBlock<AnonymousSessionResult>> mCompletionBlocks = new ArrayList<CompletionBlock<AnonymousSessionResult>>();
    private boolean mRequestInProgress = false;

    /**
     * Set from each issue-token result, to null when that call fails; read by the static getters
     * below.
     */
    private AnonymousSession session;

    private static ZapAnonymousAuthorizationStorage sStorage;

    private ZapAnonymousAuthorization(String appId) {
        mAppId = appId;
    }

    /**
     * Get the singleton instance of the ZapAnonymousAuthorization class.
     */
    public synchronized static ZapAnonymousAuthorization getSharedInstance(String appId) {
        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return null;
        }

        if (sSharedInstance == null) {
            sSharedInstance = new ZapAnonymousAuthorization(appId);
        }

        // The first non-empty app ID fixes the singleton; a later call with another ID gets null
        // rather than a second instance, so calls with A then B return null for B.
        if (!appId.equals(sSharedInstance.mAppId)) {
            Log.e(LOG_TAG, "Cannot change ZapAnonymousAuthorization appId from " + sSharedInstance.mAppId + " to " +
                    appId + ". Returning null instead.");
            return null;
        }

        return sSharedInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> completionBlock) {
        authenticateAnonymousUser(ServiceThreadPoolExecutor.getSharedThreadPool(), context, completionBlock);
    }

    /**
     * Runs the authentication calls on the given executor. Normally
     * authenticateAnonymousUser(Context, CompletionBlock) should be used.
     */
    public synchronized void authenticateAnonymousUser(Executor executor, Context context, CompletionBlock<AnonymousSessionResult> completionBlock) {
        mCompletionBlocks.add(completionBlock);

        // Joins the request already in flight; its onResult will serve this block too.
        if (mRequestInProgress) {
            return;
        }

        mRequestInProgress = true;
        final ZapAnonymousAuthorizationStorage storage = getStorage(context);

        final String deviceId = storage.getDeviceId();
        // A stored anonymous user ID skips device registration; otherwise RegisterDeviceCall
        // supplies one and it is stored for later runs.
        String anonymousUserId = storage.getAnonymousUserId();
        if (anonymousUserId != null) {
            callIssueToken(executor, anonymousUserId, deviceId);
        } else {
            callRegisterDevice(executor, deviceId, storage);
        }
    }

    void callRegisterDevice(final Executor executor, final String deviceId, final ZapAnonymousAuthorizationStorage storage) {
        RegisterDeviceCall registerDeviceCall = new RegisterDeviceCall(deviceId);
        registerDeviceCall.execute(executor, new CompletionBlock<RegisterDeviceResult>() {
            @Override
            public void onComplete(RegisterDeviceResult result) {
                String anonymousUserId = result.getUserId();
                if (anonymousUserId != null) { // Successfully registered device
                    // Stored before the token call, so a later run skips registration even if this
                    // token call fails.
                    storage.setAnonymousUserId(anonymousUserId);
                    callIssueToken(executor, anonymousUserId, deviceId);
                } else {
                    // Registration failure ends the chain here but still goes through onResult, so
                    // queued blocks get the error and mRequestInProgress is reset.
                    onResult(new AnonymousSessionResult(null, result.getErrorMessage()));
                }
            }
        });
    }

    void callIssueToken(Executor executor, String anonymousUserId, String password) {
        IssueTokenCall issueTokenCall = new IssueTokenCall(mAppId, anonymousUserId, password);
        if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "ZADE: starting Issue token call");

        issueTokenCall.execute(executor, new CompletionBlock<IssueTokenResult>() {
            @Override
            public void onComplete(IssueTokenResult result) {
                AnonymousSessionResult authResult = new AnonymousSessionResult(result.getSession(), result.getErrorMessage());
                onResult(authResult);
                session = authResult.getSession();
            }
        });
    }

    /**
     * Each queued block gets the same result through MainThreadExecutor; clearing the list and the
     * flag afterwards lets the next authenticateAnonymousUser call start a fresh request.
     */
    synchronized void onResult(AnonymousSessionResult result) {
        for (int i = 0; i < mCompletionBlocks.size(); i++) {
            MainThreadExecutor.postResult(result, mCompletionBlocks.get(i));
        }
        mCompletionBlocks.clear();
        mRequestInProgress = false;
    }

    // Lazily creates the shared storage.
    static synchronized ZapAnonymousAuthorizationStorage getStorage(Context context) {
        // Built from the first context passed; contexts given to later calls are ignored.
        if (sStorage == null) {
            sStorage = new ZapAnonymousAuthorizationStorage(context);
        }
        return sStorage;
    }

    public synchronized static String getAnonymousZid() {
        if (sSharedInstance != null && sSharedInstance.session != null) {
            int snid = sSharedInstance.session.getSnid();
            String zid = sSharedInstance.session.getZid();
            // Formatted as the session's snid, a colon, then the zid; an empty string means no
            // session has been issued yet.
            return new StringBuilder(Integer.toString(snid)).append(":").append(zid).toString();
        }

        return "";
    }

    public synchronized static String getZid() {
        if (sSharedInstance != null && sSharedInstance.session != null) {
            return sSharedInstance.session.getZid();
        }

        return "";
    }

    /**
     * For AdEngine tracking.  This function checks AdEngine's client
     * storage to see if a player ID exists.  If it does, it's returned.
     * Otherwise, it returns the anonymous zid.
     *
     * @param context
     *           The application context for accessing the client storage
     * @return
     *           A string containing the snid and the player ID (zid for anon)
     */
    public synchronized static String getPlayerId(Context context) {
        if (sSharedInstance != null && sSharedInstance.session != null) {
            return sSharedInstance.session.getPlayerIdFromClientStorage(context);
        }

        return "";
    }

    public static ApiToken getApiToken() {
        if (sSharedInstance != null && sSharedInstance.session != null) {
            return sSharedInstance.session.getApiToken();
        }

        // Returns null, not an empty string like the other getters, when no session is held.
        return null;
    }

}
