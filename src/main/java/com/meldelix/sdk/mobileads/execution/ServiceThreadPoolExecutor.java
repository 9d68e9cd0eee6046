/*
 * Gives one lazily created ThreadPoolExecutor, shared across the process through
 * getSharedThreadPool, for background work such as completion callbacks. A nested factory names
 * every thread it starts ServiceThread. There are no core threads, so idle threads end after one
 * second.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static ServiceThreadPoolExecutor SHARED_THREAD_POOL = null;

    private static final int DEFAULT_CORE_THREADS = 0;
    private static final int DEFAULT_MAX_THREADS = 5;
    private static final int DEFAULT_THREAD_KEEP_ALIVE = 1;
    private static final TimeUnit DEFAULT_THREAD_KEEP_ALIVE_UNITS = TimeUnit.SECONDS;

    /**
     * Synchronized so concurrent first calls still create only one pool.
     */
    public static synchronized ServiceThreadPoolExecutor getSharedThreadPool() {
        if (null == SHARED_THREAD_POOL) {
            SHARED_THREAD_POOL = new ServiceThreadPoolExecutor();
        }
        return SHARED_THREAD_POOL;
    }

    public ServiceThreadPoolExecutor()
    {
        super(DEFAULT_CORE_THREADS, DEFAULT_MAX_THREADS, DEFAULT_THREAD_KEEP_ALIVE,
                DEFAULT_THREAD_KEEP_ALIVE_UNITS, new LinkedBlockingQueue<Runnable>());

        // Replaces the default factory, so threads started by this pool carry the ServiceThread
        // name.
        setThreadFactory(new ServiceThreadPoolExecutorFactory());
    }

    static class ServiceThreadPoolExecutorFactory implements ThreadFactory {
        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, "ServiceThread");
        }
    }
}
