/*
 * Sets up the AppLovin MAX SDK as the ad mediator. It reads the SDK key from the mediator context
 * JSON and applies mediation parameters, the user identifier, consent and privacy flags, and a
 * list of adapters to disable. Only then does it start SDK initialization. The asynchronous
 * completion callback notifies the ads delegate, replaces the network info and records the country
 * code in a static field shared by all instances. Disabled networks arrive as names, are mapped
 * through an enum to adapter class names, and are joined into one extra settings parameter.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinMediationParameters;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinMediator extends BaseMediator {
    final private static String LOG_TAG = AppLovinMediator.class.getSimpleName();

    /**
     * Key of the SDK key inside the AppLovin entry of the mediator context.
     */
    private static final String SDK_KEY = "sdk_key";

    /**
     * List of networks to be disabled when calling AppLovin's SDK initialize.
     * This is read from EOS.
     */
    final private static Set<String> networkDisableList = new HashSet<>();

    private static final String MAX_MEDIATION_ADAPTERS_PACKAGE_NAME = "com.applovin.mediation.adapters";
    private static final String MAX_NIK_EXTRA_PARAMETER_NAME = "x4R1e";
    /**
     * Adapter class names are joined with this delimiter into a single value of the extra
     * parameter named above.
     */
    private static final String MAX_NIK_EXTRA_PARAMETER_DELIMITER = ",";

    /**
     * Maps each network key to its MAX adapter class, built at construction as package plus class
     * name. For example, VUNGLE becomes "com.applovin.mediation.adapters.VungleMediationAdapter".
     */
    private enum MediationAdapter {
        APS(EOSNetworkInitNetworkKey.APS, "AmazonAdMarketplaceMediationAdapter"),
        BIDMACHINE(EOSNetworkInitNetworkKey.BIDMACHINE, "BidMachineMediationAdapter"),
        CHARTBOOST(EOSNetworkInitNetworkKey.CHARTBOOST, "ChartboostMediationAdapter"),
        META(EOSNetworkInitNetworkKey.META, "FacebookMediationAdapter"),
        FYBER(EOSNetworkInitNetworkKey.FYBER, "InneractiveMediationAdapter"),
        GAM(EOSNetworkInitNetworkKey.GAM, "GoogleAdManagerMediationAdapter"),
        GOOGLE(EOSNetworkInitNetworkKey.GOOGLE, "GoogleMediationAdapter"),
        INMOBI(EOSNetworkInitNetworkKey.INMOBI, "InMobiMediationAdapter"),
        IRONSOURCE(EOSNetworkInitNetworkKey.IRONSOURCE, "IronSourceMediationAdapter"),
        MINTEGRAL(EOSNetworkInitNetworkKey.MINTEGRAL, "MintegralMediationAdapter"),
        UNITYADS(EOSNetworkInitNetworkKey.UNITYADS, "UnityAdsMediationAdapter"),
        VUNGLE(EOSNetworkInitNetworkKey.VUNGLE, "VungleMediationAdapter");

        private final EOSNetworkInitNetworkKey eosValue;
        private final String fullyQualifiedClassName;

        MediationAdapter(EOSNetworkInitNetworkKey eosValue, String className) {
            this.eosValue = eosValue;
            this.fullyQualifiedClassName = String.format("%s.%s", MAX_MEDIATION_ADAPTERS_PACKAGE_NAME, className);
        }

        public String fullyQualifiedClassName() {
            return fullyQualifiedClassName;
        }

        public EOSNetworkInitNetworkKey eosValue() {
            return eosValue;
        }

        /**
         * Linear, case-insensitive match on the network name. An unknown name, or null, matches
         * nothing and returns null, which callers skip.
         */
        public static MediationAdapter findByEosValue(String eosValue) {

            for (MediationAdapter entry : MediationAdapter.values()) {
                if (entry.eosValue.getNetworkName().equalsIgnoreCase(eosValue)) {
                    return entry;
                }
            }

            return null;
        }
    }

    private String sdkKey;
    /**
     * Static, written by the initialization callback and read by getCountryCode. It is shared
     * across instances and holds null until the first initialization completes.
     */
    private static String countryCode;

    /**
     * The set is cleared on every call, so a null or empty list leaves nothing disabled. Unknown
     * names are dropped, and duplicates collapse in the HashSet.
     */
    private static void setNetworkDisableList(List<String> disabledNetworkList) {
        networkDisableList.clear();
        if (disabledNetworkList == null) {
            return;
        }
        if (disabledNetworkList.isEmpty()) {
            return;
        }
        for (String eosValue : disabledNetworkList) {
            final MediationAdapter mediationAdapter = MediationAdapter.findByEosValue(eosValue);
            if (mediationAdapter != null) {
                networkDisableList.add(mediationAdapter.fullyQualifiedClassName());
            }
        }
    }

    @Override
    public void initializeSdkIfNecessary() {
        // Must run before the builder, which reads this.sdkKey. If parsing fails, the key keeps
        // its previous value, which is null on first use.
        setSdkKey();
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(this.sdkKey, context)
                .setMediationProvider("max")
                .build();

        // Ingest the mediation parameters.
        AppLovinMediationParameters.ingest(
                MeldelixAdsManager.getInstance().getMediationParameters(),
                MeldelixAdsManager.getInstance().isMediationParametersEnabled()
        );

        // set the user identifier
        setPlayerIdentifier(MeldelixAdsManager.getInstance().getAlternatePlayerId());
        // Consent starts false here, and the setGDPRConsent overloads can later change it. Privacy
        // and network settings are all applied before initialize is called.
        setHasUserConsent(false);
        setDoNotSell();
        setIsAgeRestrictedUser();
        setNetworkInitializationParameters();

        // Completes asynchronously. The delegate is notified, adsNetworkInfo is replaced by one
        // holding only the mediator type, and the country code becomes available to
        // getCountryCode.
        AppLovinSdk.getInstance(context).initialize(initConfig, result -> {
            AdLog.d(LOG_TAG, "AppLovin SDK Initialized.");
            if (adsDelegate != null) {
                adsDelegate.mediatorSdkInitializationFinished(MediatorType.APPLOVIN.toString(), "Mediator initialized.");
            }
            adsNetworkInfo = new AdsNetworkInfo(MediatorType.APPLOVIN);
            AppLovinMediator.countryCode = result.getCountryCode();
        });

    }

    private void setNetworkInitializationParameters() {
        AppLovinMediator.setNetworkDisableList(MeldelixAdsManager.INSTANCE.getNetworkDisableList());
        if(AppLovinMediator.networkDisableList.size() == 0) {
            AdLog.d(LOG_TAG, "setNetworkInitializationParameters: No networks have been configured to be disabled");
            return;
        }

        AppLovinSdkSettings appLovinSdkSettings = AppLovinSdk.getInstance(context).getSettings();
        if(appLovinSdkSettings == null) {
            AdLog.d(LOG_TAG, "setNetworkInitializationParameters: AppLovinSdkSettings is null, skipping network disabling");
            return;
        }
        // For example, disabled names matching VUNGLE and GOOGLE give two fully qualified class
        // names joined by a comma. HashSet iteration means their order is not fixed.
        String disabledAdapters = TextUtils.join(MAX_NIK_EXTRA_PARAMETER_DELIMITER, AppLovinMediator.networkDisableList);
        appLovinSdkSettings.setExtraParameter(MAX_NIK_EXTRA_PARAMETER_NAME, disabledAdapters);
        AdLog.d(LOG_TAG, "setNetworkInitializationParameters: Disabled the following Mediation Adapters -- " + disabledAdapters);
    }

    @Override
    public void setGDPRConsent() {
        setHasUserConsent(true);
    }

    @Override
    public void setGDPRConsent(Map<String, Boolean> gdprConsent, boolean isGdprApplicable) {
        // Only the "applovin_max_mediation" entry matters, and a missing or null entry counts as
        // no consent. isGdprApplicable is not used.
        setHasUserConsent(Boolean.TRUE.equals(gdprConsent.get("applovin_max_mediation")));
    }

    private void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
        AdLog.d(LOG_TAG, "setHasUserConsent: " + hasUserConsent);
    }

    private void setDoNotSell() {
        // Do-not-sell is the inverse of the player's CCPA consent.
        boolean doNotSell = !PrivacyConsent.getInstance().isPlayerCCPAConsent();
        AppLovinPrivacySettings.setDoNotSell(doNotSell, context);
        AdLog.d(LOG_TAG, "setDoNotSell: " + doNotSell);
    }

    private void setIsAgeRestrictedUser() {
        //user is never age restricted
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        AdLog.d(LOG_TAG, "setIsAgeRestrictedUser: false");
    }

    @Override
    public void setPlayerIdentifier(String playerIdentifier) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(playerIdentifier);
    }

    @Override
    public boolean showMediationDebugger() {
        AppLovinSdk.getInstance(context).showMediationDebugger();
        // Reports true after asking the SDK to show its debugger.
        return true;
    }

    /**
     * Get the country code from the AppLovin SDK configuration, or null before initialization.
     */
    public static String getCountryCode() {
        return AppLovinMediator.countryCode;
    }

    private void setSdkKey() {
        try {
            JSONObject jsonMediatorContext = mediatorContext.getContextJSONObject();
            // A null context logs an error and returns, leaving sdkKey unchanged.
            if (jsonMediatorContext == null){
                AdLog.e(LOG_TAG, "Empty AppLovin context json string");
                return;
            }

            // getString throws JSONException when the APPLOVIN key is absent, which the catch
            // below handles. An entry equal to "{}", compared ignoring case, is skipped, so sdkKey
            // stays unchanged.
            String contextString = jsonMediatorContext.getString(MediatorType.APPLOVIN.toString());
            if (contextString != null && !contextString.equalsIgnoreCase("{}")) {
                JSONObject context = new JSONObject(contextString);
                this.sdkKey = context.getString(SDK_KEY);
            }

        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "AppLovin context json parsing error: " + e.getLocalizedMessage(), e);
        }

    }
}
