package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

public class DevelopmentModeController {
    private static final String LOG_TAG = DevelopmentModeController.class.getSimpleName();

    public static void start() {
        // Currently, the only thing needed to enable Development Mode is to enable debug logging
        AdLog.setEnabled(true);
        // Logged only after logging is enabled, so this message is not suppressed.
        AdLog.d(LOG_TAG, "Development Mode started");
    }
}
