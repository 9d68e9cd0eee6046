/*
 * Runs execute() on whatever thread calls run(), then hands the result to the CompletionBlock. The
 * callback goes to the shared service pool or to MainThreadExecutor.postResult, as the block
 * itself chooses.
 */
package com.meldelix.sdk.mobileads.execution;

public abstract class AsyncExecutionBlock<Result> implements Runnable {
    private final CompletionBlock<Result> mCompletionBlock;

    public AsyncExecutionBlock(CompletionBlock<Result> resultCompletionBlock) {
        mCompletionBlock = resultCompletionBlock;
    }

    public void run() {
        final Result result = execute();
        // Only the callback is redirected; execute() has already finished on the calling thread.
        if (mCompletionBlock.runOnBackgroundThread()) {
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mCompletionBlock.onComplete(result);
                }
            });
        }
        else {
            MainThreadExecutor.postResult(result, mCompletionBlock);
        }
    }

    protected abstract Result execute();
}
