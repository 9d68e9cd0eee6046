package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Storage used by the MRAIDBridge for its cache commands.
 */

public interface MRAIDCache {

    /**
     * The value is passed to the completion block rather than returned by this method.
     */
    void cacheGet(Context context, String key, CompletionBlock<String> completionBlock);

    void cacheSet(Context context, String key, String value);

    void cacheRemove(Context context, String key);

    void clear(Context context);
}
