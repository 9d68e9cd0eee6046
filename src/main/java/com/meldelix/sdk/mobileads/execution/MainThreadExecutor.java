/*
 * Hands a result to a completion callback on the Android main thread, posting it through one
 * shared main-looper handler, so callers on any thread can report back.
 */
package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static <Type> void postResult(final Type result, final CompletionBlock<Type> block) {
        // With a null block nothing is posted and the result is dropped.
        if (null != block) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    block.onComplete(result);
                }
            });
        }
    }
}
