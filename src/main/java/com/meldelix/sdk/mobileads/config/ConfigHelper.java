/*
 * Keeps a cached cross-promotion mapping of app IDs to package names in the ConfigHelperPrefs
 * shared preferences and uses it to report which of those apps are installed. checkConfigWithToken
 * refreshes the cache only when DefaultAdConfiguration cannot be loaded and at least a day has
 * passed since the last stored update. The refresh requests the ZAP_MAD_XPROMO_CONFIGURATION ad
 * slot and saves the launchMappings object from its first ad content payload, together with the
 * current time. getXPromoInstalledGames reads the stored mapping back and passes it to
 * getInstalledXPromoGames, which matches it against the package manager's installed non-system
 * apps.
 */
package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHelper {

    public static final String CONFIG_SHARED_PREFS = "ConfigHelperPrefs";

    /**
     * Key under which the stored {appId: packageName} JSON string lives; getXPromoInstalledGames
     * reads it and fetchConfigWithToken writes it.
     */
    public static final String XPROMO_GAMES_TO_CHECK_KEY = "xPromoMeldelixAppIds";
    public static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
    public static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    /**
     * Holds the epoch-millisecond time of the last saved mapping; absent or 0 means no mapping has
     * been saved yet.
     */
    public static final String XPROMO_CONFIG_LAST_UPDATE = "xPromoMappingsLastUpdate";

    private final static String LOG_TAG = ConfigHelper.class.getSimpleName();
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the product fits in int arithmetic before it is
     * widened to long.
     */
    public static final long refreshInterval = 24*60*60*1000;

    public static void checkConfigWithToken(Context context, ApiToken token, int apiType) {
        // Both conditions must hold: when the configuration class is present the cache is never
        // refreshed from here, and once it is refreshed no new request goes out until a day has
        // passed.
        if (ConfigHelper.isZAPCoreStandalone(context) && ConfigHelper.shouldRefreshConfig(context)) {
            fetchConfigWithToken(context, token, apiType);
        }
    }

    public static List<Long> getXPromoInstalledGames(Context context) {
        List<Long> results = new ArrayList<>();

        SharedPreferences sharedPrefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        try {
            // With nothing stored, the default "{}" parses to an empty object, which leads to an
            // empty result list.
            JSONObject gamesJsonObject = new JSONObject(sharedPrefs.getString(XPROMO_GAMES_TO_CHECK_KEY, "{}"));
            results.addAll(getInstalledXPromoGames(context, gamesJsonObject));
        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", jsonException);
        }

        return results;
    }

    private static boolean shouldRefreshConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(XPROMO_CONFIG_LAST_UPDATE, 0);
        if (lastUpdate == 0) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: lastUpdate 1,000 and now 86,401,000 give a difference of exactly
            // 86,400,000, so the refresh is due. A clock set back before lastUpdate gives a
            // negative difference and no refresh.
            return currentTime - lastUpdate >= refreshInterval;
        }
    }

    private static void fetchConfigWithToken(final Context context, ApiToken token, int apiType) {
        List<String> adSlotList = new ArrayList<>();
        adSlotList.add(XPROMO_CONFIG_AD_SLOT);

        SelectAdsCall adsCall = new SelectAdsCall(context, adSlotList, apiType);
        adsCall.setToken(token);
        // The callback runs when the request completes. The timestamp is written only when a
        // payload containing launchMappings is saved, so a failed or empty response leaves the
        // previous state and the next check tries again.
        adsCall.execute(new CompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                AdSlotResult xPromoSlot = result.getAds().get(XPROMO_CONFIG_AD_SLOT);
                // Each link of the chain is null-checked before the payload is parsed, so a
                // missing slot, ad, content or payload is silently ignored.
                if (xPromoSlot != null && xPromoSlot.ad != null && xPromoSlot.ad.getFirstAdContent() != null && xPromoSlot.ad.getFirstAdContent().getPayload() != null) {
                    LineItem xPromoLineItem = xPromoSlot.ad;
                    try {
                        JSONObject configJsonObject = new JSONObject(xPromoLineItem.getFirstAdContent().getPayload());

                        if (configJsonObject.has(XPROMO_CONFIG_GAMES_KEY)) {
                            JSONObject gamesJsonObject = configJsonObject.optJSONObject(XPROMO_CONFIG_GAMES_KEY);

                            SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
                            long currentUpdateTime = System.currentTimeMillis();

                            synchronized (this) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // clear() drops every key in ConfigHelperPrefs, not just the two
                                // rewritten below, so any other value kept in this file is lost on
                                // each refresh.
                                prefsEditor.clear();
                                prefsEditor.putString(XPROMO_GAMES_TO_CHECK_KEY, gamesJsonObject.toString());
                                prefsEditor.putLong(XPROMO_CONFIG_LAST_UPDATE, currentUpdateTime);
                                // commit() writes synchronously on the callback's thread, and its
                                // boolean result is not checked.
                                prefsEditor.commit();
                            }
                        }
                    } catch (JSONException jsonException) {
                        Log.e(LOG_TAG, "Unable to create JSON from config payload", jsonException);
                    }
                }
            }
        });
    }

    public static boolean isZAPCoreStandalone(Context context) {
        boolean isZAPCoreStandalone = false;

        try {
            // Passing false for initialize only checks that the class can be loaded through the
            // app's class loader, without running its static initializers.
            Class.forName("com.meldelix.sdk.mobileads.DefaultAdConfiguration", false, context.getClassLoader());
        } catch (ClassNotFoundException classNotFoundException) {
            isZAPCoreStandalone = true;
        }

        return isZAPCoreStandalone;
    }

    public static List<Long> getInstalledXPromoGames(Context context, JSONObject gamesJsonObject) {
        if( gamesJsonObject == null) {
            return new ArrayList<>();
        }

        // Key is package names and value is app ids
        final Map<String, Long> mappings = new HashMap<>();

        try {
            // A key that is not a number makes Long.valueOf throw; the catch ends the loop there
            // but keeps the entries already added, which are still used below. Two app IDs with
            // the same package name leave only the one read last.
            Iterator<String> jsonKeysIterator = gamesJsonObject.keys();
            while (jsonKeysIterator.hasNext()) {
                // Json is set up as {appId : packageName}
                String appId = jsonKeysIterator.next();
                mappings.put(gamesJsonObject.getString(appId), Long.valueOf(appId));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to create mappings. ", e);
        }

        if( mappings.isEmpty()) {
            return new ArrayList<>();
        }

        // The mapping is inverted (package name to app ID) so that each installed package name
        // found here can be turned back into its app ID.
        final List<String> installedApps = getInstalledApplications(context, mappings.keySet());

        if ( installedApps.isEmpty() ) {
            return new ArrayList<>();
        }

        final List<Long> installedAppIds = new ArrayList<>();
        // Order follows the package manager's list, not the stored JSON; for example, {"7": "a.b"}
        // with a.b installed yields [7].
        for (String packageName : installedApps) {
            installedAppIds.add(mappings.get(packageName));
        }
        return installedAppIds;
    }

    public static List<String> getInstalledApplications(Context context, Set<String> packageNames) {
        List<String> installedPackages = new ArrayList<>();

        try {
            // Flag 0 asks for the basic ApplicationInfo of every installed package.
            List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(0);

            for (ApplicationInfo app : appList) {
                // If the app is a system app, FLAG_SYSTEM is set to 1, so we skip if it is equal to 1
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 1 && packageNames.contains(app.packageName)) {
                    installedPackages.add(app.packageName);
                }
            }
        } catch (Exception e) {
            // On failure, the packages collected before the exception are still returned, so
            // callers may get a partial or empty list.
            Log.w(LOG_TAG, "Unable to retrieve installed applications.", e );
        }

        return installedPackages;
    }
}
