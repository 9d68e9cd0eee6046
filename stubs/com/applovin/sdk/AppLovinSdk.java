// Stand-in for AppLovin MAX SDK: the SDK entry point. Initialized with an SDK key; ads then load for the app's ad units (addAdUnit, as on
// the MAX dashboard) at their price; an unknown one fails. The mediation debugger is recorded as shown.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static final Map<String, Double> AD_UNITS = new ConcurrentHashMap<>();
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

    public int getMediationDebuggerShownCount() {
        return mediationDebuggerShown;
    }

    /** Sets up an ad unit of the app, filled at this price (CPM, USD). */
    public static void addAdUnit(String adUnitId, double price) {
        AD_UNITS.put(adUnitId, price);
    }

    /** The revenue of one impression of the ad unit (USD). */
    public static double revenue(String adUnitId) {
        return AD_UNITS.getOrDefault(adUnitId, 0.0) / 1000;
    }

    /** The error of a load for an ad unit: null when it loads. */
    public static String loadError(String adUnitId) {
        if (instance == null || !instance.initialized) {
            return "SDK not initialized";
        }
        return adUnitId == null || !AD_UNITS.containsKey(adUnitId) ? "unknown ad unit" : null;
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
