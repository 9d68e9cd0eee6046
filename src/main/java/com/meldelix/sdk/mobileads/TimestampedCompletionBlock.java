package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Abstract subclass of CompletionBlock with fields for performance logging.
 */
abstract class TimestampedCompletionBlock<Result> implements CompletionBlock<Result> {
    /**
     * Timing fields default to 0 until the caller records a measurement.
     */
    public long authMs = 0;
    public long callMs = 0;
}
