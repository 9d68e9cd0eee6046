/*
 * Starts the Helium mediation SDK with credentials parsed from the mediator context JSON, and
 * turns the SDK's per-partner initialization results into reports and network info.
 * initializeSdkIfNecessary parses the credentials, rebuilds the shared static disable list and
 * applies GDPR consent before calling initializeSdk. Once the SDK has started, initializeSdk's
 * listener creates adsNetworkInfo, subscribes to partner results, applies CCPA consent and the
 * player id, and notifies the delegate. The results observer stores the payload in initResults,
 * which retrieveNetworksInitMetrics reads per event type to build a count plus an entry string.
 * The Partner enum translates between the ads manager's network names and Helium partner names.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.chartboost.heliumsdk.HeliumInitializationOptions;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.PartnerInitializationResultsData;
import com.chartboost.heliumsdk.PartnerInitializationResultsObserver;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeliumMediator extends BaseMediator {

    private static final String LOG_TAG = HeliumMediator.class.getSimpleName();
    private static final String COLON_DELIMITER = ":";
    private static final String SEMI_COLON_DELIMITER = ";";
    private static final String MILLISECOND = "ms";
    private static final String DURATION_KEY = "duration";
    private static final String START_KEY = "start";
    private static final String END_KEY = "end";
    private static final String HELIUM_SESSION_ID_KEY = "session_id";
    private static final String PARTNER_KEY = "partner";
    private static final String HELIUM_ERROR_CODE_KEY = "helium_error_code";
    private static final String ERROR_MESSAGE_KEY = "error_message";
    private static final String APP_ID = "app_id";
    private static final String APP_SIGNATURE = "app_signature";

    private String appId = null;
    private String appSignature = null;

    /**
     * Static, so it is shared by every instance; it is rebuilt on each setNetworkDisableList call
     * and passed to the SDK as start options.
     */
    private static final Set<String> networkDisableList = new HashSet<String>();

    /**
     * Set only inside the results observer and read by retrieveNetworksInitMetrics, so it is null
     * until that callback runs.
     */
    private JSONObject initResults;

    /**
     * Each constant's string is the key of the matching JSON array in the partner results payload.
     */
    private enum InitEventType {
        SUCCESS("success"),
        FAILURE("failure"),
        IN_PROGRESS("in_progress"),
        SKIPPED("skipped");

        private final String eventType;
        InitEventType(String value) {
            this.eventType = value;
        }
    }

    /**
     * Maps each disabled name to its Helium partner name, and drops names that have no matching
     * Partner. Clearing first means a null or empty list re-enables every partner rather than
     * keeping an earlier list.
     */
    private static void setNetworkDisableList(List<String> eosDisabledNetworks) {
        networkDisableList.clear();
        if (eosDisabledNetworks == null || eosDisabledNetworks.isEmpty()) {
            return;
        }

        for (String eosDisabledNetwork: eosDisabledNetworks) {
            Partner partner = Partner.findByEosValue(eosDisabledNetwork);
            if (partner != null) {
                networkDisableList.add(partner.heliumPartnerName());
            }
        }
    }

    /**
     * When the user is subject to GDPR, global consent is forced to false and the map replaces the
     * SDK's partner consents, so consent comes only from the map. When the user is not subject,
     * only the flag is set.
     */
    @Override
    public void setGDPRConsent(Map<String, Boolean> consentStatusMap, boolean subjectToGDPR) {
        HeliumSdk.setSubjectToGDPR(subjectToGDPR);
        AdLog.d(LOG_TAG, "setSubjectToGDPR: " + subjectToGDPR);
        if(!subjectToGDPR) {
            return;
        }
        HeliumSdk.setUserHasGivenConsent(false);
        AdLog.d(LOG_TAG, "setUserHasGivenConsent: false");
        if(consentStatusMap != null && !consentStatusMap.isEmpty()){
            HeliumSdk.getPartnerConsents(this.context).replacePartnerConsents(consentStatusMap);
            AdLog.d(LOG_TAG, "Successfully set GDPR consent for Helium partners");
        } else {
            AdLog.w(LOG_TAG, "Failed to set GDPR consent for Helium partners. The provided partner-consentStatus map is null or empty");
        }
    }

    /**
     * Reads both the GDPR flag and the user's consent from the settings manager; consent is pushed
     * only when the user is subject to GDPR.
     */
    @Override
    public void setGDPRConsent() {
        boolean subjectToGDPR = MeldelixMediationSettingsManager.getInstance().isSubjectToGDPR();
        HeliumSdk.setSubjectToGDPR(subjectToGDPR);
        AdLog.d(LOG_TAG, "setSubjectToGDPR: " + subjectToGDPR);
        if (subjectToGDPR) {
            boolean userConsent = MeldelixMediationSettingsManager.getInstance().getGDPRValueFromPrivacyConsent();
            HeliumSdk.setUserHasGivenConsent(userConsent);
            AdLog.d(LOG_TAG, "setUserHasGivenConsent: " + userConsent);
        }
    }

    @Override
    public void initializeSdkIfNecessary() {
        // Captured before parsing, so the reported duration runs from this call until the partner
        // results arrive.
        final long startTime = System.currentTimeMillis();
        setFieldsForHeliumSDK();
        // A null credential (missing key, an empty-object context, or a parse error) stops here
        // without starting the SDK or notifying the delegate.
        if (!areFieldsForHeliumSDKValid()) {
            AdLog.e(LOG_TAG, "Invalid appId or appSignature.");
            return;
        }
        try {
            List<String> eosDisabledNetworks = MeldelixAdsManager.INSTANCE.getNetworkDisableList();
            // Must run before initializeSdk, which builds its start options from the static
            // disable list.
            HeliumMediator.setNetworkDisableList(eosDisabledNetworks);
            MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());
            initializeSdk(startTime);
        } catch (final Exception e) {
            AdLog.e(LOG_TAG, "Helium SDK failed to initialize. Reason:" + e.getMessage(), e);
        }
    }

    private void initializeSdk(long startTime) {
        HeliumSdk.start(this.context, appId, appSignature,
                new HeliumInitializationOptions(networkDisableList),
                new HeliumSdk.HeliumSdkListener() {
                    @Override
                    public void didInitialize(Error error) {
                        // On error the method returns before adsNetworkInfo exists, before the
                        // observer subscribes and before CCPA or the player id are set, and the
                        // delegate is not notified.
                        if(error != null) {
                            AdLog.e(LOG_TAG, "Helium SDK failed to initialize. Error:" + error.getMessage());
                            return;
                        }

                        AdLog.d(LOG_TAG, "Helium SDK Initialized.");
                        // Created before subscribing because the results observer calls
                        // adsNetworkInfo.initialize.
                        adsNetworkInfo = new AdsNetworkInfo(MediatorType.HELIUM);

                        MeldelixAdapterHelper.disableHeliumApplovinLocationSharing();

                        HeliumSdk.subscribeInitializationResults(
                            new PartnerInitializationResultsObserver() {
                                @Override
                                public void onPartnerInitializationResultsReady(PartnerInitializationResultsData partnerInitializationData) {
                                    // Stored in the field because retrieveNetworksInitMetrics
                                    // reads initResults instead of taking the payload as an
                                    // argument.
                                    initResults = partnerInitializationData.getData();

                                    try {
                                        // A missing session id throws JSONException, which skips
                                        // all four reports.
                                        String sessionId = initResults.getString(HELIUM_SESSION_ID_KEY);

                                        // Each list is null for an empty array, empty when the key
                                        // is missing, or [count, entries] when built; that is why
                                        // the checks below test for size 2.
                                        List<Object> successNetworks = retrieveNetworksInitMetrics(InitEventType.SUCCESS);
                                        List<Object> failureNetworks = retrieveNetworksInitMetrics(InitEventType.FAILURE);
                                        List<Object> skipNetworks = retrieveNetworksInitMetrics(InitEventType.SKIPPED);
                                        List<Object> inProgressNetworks = retrieveNetworksInitMetrics(InitEventType.IN_PROGRESS);

                                        if (successNetworks != null && successNetworks.size() == 2) {
                                            Map<String, String> valuesMap = new HashMap<String, String>();
                                            long finishTime = System.currentTimeMillis();
                                            // Example: a startTime of 1000 and a finishTime of
                                            // 3500 report 2500 ms for the whole initialization.
                                            long duration = finishTime - startTime;
                                            String networkString = (String) successNetworks.get(1);
                                            valuesMap.put("networksInfo", networkString);
                                            reportService.reportNetworksInitialized(valuesMap, duration, MediatorType.HELIUM, sessionId);

                                            // Success entries look like partner;120ms, so
                                            // a;120ms:b;250ms becomes a map of a to 120ms and b to
                                            // 250ms.
                                            Map<String, String> heliumNetworksInitResult = parseHeliumNetworks(networkString);
                                            adsNetworkInfo.initialize(heliumNetworksInitResult, duration);
                                        }

                                        if (failureNetworks != null && failureNetworks.size() == 2) {
                                            // Index 0 holds the boxed array length, and index 1
                                            // holds the joined entry string.
                                            reportService.reportNetworksFailed((String) failureNetworks.get(1), (Integer) failureNetworks.get(0), MediatorType.HELIUM, sessionId);
                                        }

                                        if (skipNetworks != null && skipNetworks.size() == 2) {
                                            reportService.reportNetworksSkipped((String) skipNetworks.get(1), (Integer) skipNetworks.get(0), MediatorType.HELIUM, sessionId);
                                        }

                                        if (inProgressNetworks != null && inProgressNetworks.size() == 2) {
                                            reportService.reportNetworksIncomplete((String) inProgressNetworks.get(1), (Integer) inProgressNetworks.get(0), MediatorType.HELIUM, sessionId);
                                        }

                                    } catch (JSONException e) {
                                        Log.w(LOG_TAG, "Failed to get the session id from the Helium initialization results data: " + e.getLocalizedMessage());
                                    } catch (NullPointerException e) {
                                        Log.w(LOG_TAG, "Failed to get the network init result. Error: " + e.getLocalizedMessage());
                                    }
                                }
                            });


                        HeliumSdk.setCCPAConsent(PrivacyConsent.getInstance().isPlayerCCPAConsent());
                        AdLog.d(LOG_TAG, "setCCPAConsent: " + PrivacyConsent.getInstance().isPlayerCCPAConsent());

                        String alternatePlayerId = MeldelixAdsManager.getInstance().getAlternatePlayerId();
                        setPlayerIdentifier(alternatePlayerId);
                        AdLog.d(LOG_TAG, "setUserIdentifier: " + alternatePlayerId);

                        if (adsDelegate != null) {
                            adsDelegate.mediatorSdkInitializationFinished(MediatorType.HELIUM.toString(), "Mediator initialized.");
                        }
                    }
                });
    }

    // Eg: Chartboost;0:Facebook;0:Vungle;0
    Map<String, String> parseHeliumNetworks(String heliumNetworks) {
        // Splits the string into entries on colons, then splits each entry on semicolons, keeping
        // field one as the key and field two as the value. Entries with fewer than two fields are
        // skipped, a repeated key keeps its last value, and a null argument throws
        // NullPointerException.
        Map<String, String> heliumNetworkMap = new HashMap<>();
        String[] networks = heliumNetworks.split(COLON_DELIMITER);
        for (int i = 0; i < networks.length; i++) {
            String[] network = networks[i].split(SEMI_COLON_DELIMITER);
            if (network.length > 1) {
                heliumNetworkMap.put(network[0], network[1]);
            }
        }

        return heliumNetworkMap;
    }

    /**
     * Builds [count, entries] from initResults, with entries joined by colons and fields by
     * semicolons. Skipped entries are plain strings, success entries are partner;duration, failure
     * entries are partner;code;message;duration, and in-progress entries carry only the partner.
     * Example: {partner a, duration 120} and {partner b, start 1000, end 1250} give [2,
     * a;120ms:b;250ms].
     */
    private List<Object> retrieveNetworksInitMetrics(HeliumMediator.InitEventType eventType) {
        String networkString = "";
        List<Object> result = new ArrayList<Object>();
        try {
            JSONArray networks = initResults.getJSONArray(eventType.eventType);
            // Returning null here differs from the empty list returned when the key is missing and
            // getJSONArray throws.
            if (networks.length() == 0) {
                return null;
            } else {
                // The 0th index of the array value is the length of the networks array
                result.add(networks.length());
            }

            for (int i = 0; i < networks.length(); i++) {
                if (eventType == InitEventType.SKIPPED) {
                    networkString += networks.getString(i) + COLON_DELIMITER;
                } else {
                    JSONObject network = networks.getJSONObject(i);

                    networkString += retrieveValueFromNetworkInitMetrics(network, PARTNER_KEY);
                    switch (eventType) {
                        case SUCCESS:
                            networkString += retrieveDurationFromNetworkInitMetrics(network);
                            break;
                        case FAILURE:
                            networkString += retrieveValueFromNetworkInitMetrics(network, HELIUM_ERROR_CODE_KEY);
                            networkString += retrieveValueFromNetworkInitMetrics(network, ERROR_MESSAGE_KEY);
                            networkString += retrieveDurationFromNetworkInitMetrics(network);
                            break;
                    }
                    // networkString has a trailing semicolon which must be removed.
                    // Example: partner;duration;
                    networkString = networkString.substring(0, networkString.length() - 1) + COLON_DELIMITER;
                }
            }
        } catch (JSONException e) {
            // A failure partway through the loop keeps the count already added and any entries
            // built so far.
            AdLog.w(LOG_TAG, "Failed to retrieve the network info for " + eventType.eventType + ": " + e);
        }

        if (networkString != null && !networkString.isEmpty()) {
            result.add(networkString.substring(0, networkString.length() - 1));
        }
        return result;
    }

    /**
     * A duration field takes priority; otherwise end minus start is used, so a start of 1000 and
     * an end of 1250 give 250ms;. With neither field, or on a parse error, the empty string leaves
     * the entry without a duration.
     */
    private String retrieveDurationFromNetworkInitMetrics(JSONObject network) {
        try {
            if (network.has(DURATION_KEY)) {
                String duration = network.getString(DURATION_KEY);
                return duration + MILLISECOND + SEMI_COLON_DELIMITER;
            } else if(network.has(START_KEY) && network.has(END_KEY)) {
                long startLong = network.getLong(START_KEY);
                long endLong = network.getLong(END_KEY);
                return (endLong - startLong) + MILLISECOND + SEMI_COLON_DELIMITER;
            }
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to retrieve the duration, start or end from the network JSON object: " + e);
        }
        return "";
    }

    /**
     * A missing key yields an empty string, so that field is simply left out of the entry.
     */
    private String retrieveValueFromNetworkInitMetrics(JSONObject network, String key) {
        try {
            String value = network.getString(key);
            return value + SEMI_COLON_DELIMITER;
        } catch(JSONException e) {
            AdLog.w(LOG_TAG, String.format("Failed to retrieve `%s` from the network JSON object.", key));
        }
        return "";
    }

    /**
     * The HELIUM entry of the context holds a JSON string, which is parsed again for app_id and
     * app_signature. An empty-object string leaves both fields as they were. A missing key is
     * logged, and any field not yet assigned stays unchanged.
     */
    private void setFieldsForHeliumSDK() {
        try {
            JSONObject json = mediatorContext.getContextJSONObject();
            if (json == null){
                AdLog.e(LOG_TAG, "Empty Helium context json string");
                return;
            }

            String contextString = json.getString(MediatorType.HELIUM.toString());
            if(contextString != null && !contextString.equalsIgnoreCase("{}")) {
                JSONObject heliumJson = new JSONObject(contextString);
                appId = heliumJson.getString(APP_ID);
                appSignature = heliumJson.getString(APP_SIGNATURE);
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Helium context json parsing error: " + e.getLocalizedMessage(), e);
        }
    }

    private boolean areFieldsForHeliumSDKValid() {
        return appId != null && appSignature != null;
    }

    @Override
    public void setPlayerIdentifier(String playerIdentifier) {
        HeliumSdk.setUserIdentifier(playerIdentifier);
    }

    /**
     * Pairs each network key used elsewhere in the SDK with the partner name the Helium SDK
     * expects, for lookups in both directions.
     */
    public enum Partner {
        ADMOB(EOSNetworkInitNetworkKey.ADMOB, "admob"),
        APPLOVIN(EOSNetworkInitNetworkKey.APPLOVIN, "applovin"),
        APS(EOSNetworkInitNetworkKey.APS, "amazon_aps"),
        BIDMACHINE(EOSNetworkInitNetworkKey.BIDMACHINE, "bidmachine"),
        CHARTBOOST(EOSNetworkInitNetworkKey.CHARTBOOST, "chartboost"),
        FYBER(EOSNetworkInitNetworkKey.FYBER, "fyber"),
        GOOGLE_BIDDING(EOSNetworkInitNetworkKey.GOOGLE_BIDDING, "google_googlebidding"),
        INMOBI(EOSNetworkInitNetworkKey.INMOBI, "inmobi"),
        IRONSOURCE(EOSNetworkInitNetworkKey.IRONSOURCE, "ironsource"),
        META(EOSNetworkInitNetworkKey.META, "facebook"),
        MINTEGRAL(EOSNetworkInitNetworkKey.MINTEGRAL, "mintegral"),
        UNITYADS(EOSNetworkInitNetworkKey.UNITYADS, "unity"),
        VUNGLE(EOSNetworkInitNetworkKey.VUNGLE, "vungle");

        private final EOSNetworkInitNetworkKey eosValue;
        private final String heliumPartnerName;

        Partner(EOSNetworkInitNetworkKey eosValue, String heliumName) {
            this.eosValue = eosValue;
            this.heliumPartnerName = heliumName;
        }
        public String heliumPartnerName() {
            return this.heliumPartnerName;
        }
        public EOSNetworkInitNetworkKey eosValue() {
            return this.eosValue;
        }

        /**
         * A linear, case-insensitive match on the key's network name; null means no match, which
         * setNetworkDisableList skips.
         */
        public static Partner findByEosValue(String eosValue) {
            for(Partner partner: Partner.values()) {
                if(partner.eosValue.getNetworkName().equalsIgnoreCase(eosValue)) {
                    return partner;
                }
            }
            return null;
        }

        /**
         * A reverse lookup, also case-insensitive; it returns null for an unknown Helium name.
         */
        public static String getEosNameByHeliumValue(String heliumName){
            for(Partner partner: Partner.values()) {
                if(partner.heliumPartnerName.equalsIgnoreCase(heliumName)) {
                    return partner.eosValue.getNetworkName();
                }
            }
            return null;
        }
    }
}
