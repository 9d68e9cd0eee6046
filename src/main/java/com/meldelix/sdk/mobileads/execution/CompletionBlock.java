/*
 * Result callback; the default false sends delivery through MainThreadExecutor.
 */
package com.meldelix.sdk.mobileads.execution;

public interface CompletionBlock<Result> {
    void onComplete(Result result);
    
    default boolean runOnBackgroundThread() { return false; }
}
