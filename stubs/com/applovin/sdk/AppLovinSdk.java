// Stand-in for AppLovin MAX SDK: the SDK entry point. Initialized with an SDK key; ads load for any ad unit once it is, an unknown (empty) one fails.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;

public final class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized;
    private int mediationDebuggerShown;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        initialized = !TextUtils.isEmpty(configuration.getSdkKey());
        MAIN.post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry())));
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void showMediationDebugger() {
        mediationDebuggerShown++;
    }

    /** The error of a load for an ad unit: null when it loads. */
    public static String loadError(String adUnitId) {
        if (instance == null || !instance.initialized) {
            return "SDK not initialized";
        }
        return TextUtils.isEmpty(adUnitId) ? "unknown ad unit" : null;
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
