package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * An interface to get an anonymous user session.
 */
public interface AnonymousAuthorizationProvider {
    /**
     * An interface which provides support for anonymous user authorization.
     *
     * @param context An application context
     * @param block A callback block on the main thread. See {@link com.meldelix.sdk.mobileads.execution.MainThreadExecutor}
     */
    void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> block);
}
