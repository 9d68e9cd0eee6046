/*
 * Checks that code runs on an expected thread by comparing the current thread with a given one, or
 * with MAIN_THREAD for the main-thread and UI-thread checks. On a mismatch, the two static flags
 * decide whether an error is logged, thrown, both or neither. Both flags start as false, so a
 * mismatch is silent until they are enabled.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

class ThreadChecker {

    private static final String LOG_TAG = ThreadChecker.class.getSimpleName();

    /**
     * Stays null until assigned. While it is null, assertOnMainThread always fails, because the
     * current thread is never null.
     */
    public static Thread MAIN_THREAD;

    public static boolean enableThreadErrors;
    public static boolean enableThreadLogs;

    public static class IllegalThreadError extends Error {

        private static final long serialVersionUID = 3965061260233210476L;

        /**
         * The message names the thread that constructs the error and the expected thread, printing
         * "null" when none is given.
         */
        public IllegalThreadError(Thread onThread) {
            super("Wrong Thread : " + Thread.currentThread().getName() +
                    " Expected : " + (onThread == null ? "null" : onThread.getName()));
        }
    }

    public static void assertOnThread(Thread onThread) {

        final Thread currentThread = Thread.currentThread();
        if (currentThread != onThread) {
            StringBuilder tag = new StringBuilder("onThread ");
            tag.append(onThread == null ? "null" : onThread.getName());
            assertFailed(new IllegalThreadError(onThread), tag.toString());
        }
    }

    public static void assertOnUiThread() {

        assertOnMainThread();
    }

    public static void assertOnMainThread() {

        assertOnThread(MAIN_THREAD);
    }

    private static void assertFailed(Error error, String tag) {

        // Only IllegalThreadError is acted on; any other Error passed here is ignored.
        final boolean isThreadError = (error instanceof IllegalThreadError);

        if (isThreadError && enableThreadLogs) {
            AdLog.e(LOG_TAG, "ASSERT: " + tag, error);
        }

        // With both flags on, the error is logged first and then thrown.
        if (isThreadError && enableThreadErrors) {
            throw (error);
        }
    }
}
