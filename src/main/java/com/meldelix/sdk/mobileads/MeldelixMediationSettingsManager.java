package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class to maintain common shared data across different flavours around
 * mediation settings such as GDPR consent.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MeldelixMediationSettingsManager {
    private static final String LOG_TAG = "MeldelixMediationSettingsManager";

    private static final String IRONSOURCE_CLASS_NAME = "com.ironsource.mediationsdk.IronSource";
    private static final String IRONSOURCE_PAUSE_METHOD_NAME = "onPause";
    private static final String IRONSOURCE_RESUME_METHOD_NAME = "onResume";

    public static final String APPLOVIN_MAX_MEDIATION = "applovin_max_mediation";

    // Created eagerly at class load, so getInstance() never returns null and needs no locking.
    private static final MeldelixMediationSettingsManager INSTANCE = new MeldelixMediationSettingsManager();
    
    /**
     * Gets the instance of {@code MeldelixMediationSettingsManager}.
     *
     * @return Current instance of {@code MeldelixMediationSettingsManager}.
     */
    public static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the manager.
     *
     * @param context to use
     */
    void initialize(final Context context) {
        // When the user's consent has been changed, update mediators accordingly.
        BroadcastReceiver consentChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This uses the context delivered with the broadcast, not the one passed to
                // initialize.
                MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());
            }
        };

        IntentFilter intentFilter = new IntentFilter(PrivacyConsent.CONSENT_CHANGED_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(consentChangedReceiver, intentFilter);
    }

    /**
     * Sets GDPR consent and returns the given object unchanged.
     * @param type unused param
     * @param ignore ignore
     * @param applicationContext {@code Context} for this application.
     */
    Object setGDPRConsent(Class<?> type, Object ignore, Context applicationContext) {
        // The type is ignored and the given object is returned as is, so only the consent side
        // effect matters.
        setGDPRConsent(applicationContext);
        return ignore;
    }

    /**
     * Sets GDPR consent.
     *
     * @param applicationContext {@code Context} for this application.
     */
    public void setGDPRConsent(@NonNull final Context applicationContext) {
        // No mediator is touched unless consent is managed by Meldelix.
        if (!ConsentManagementContext.isMeldelix()) {
            return;
        }

        // Helium is checked first, so it always gets the no-argument call. AppLovin gets it only
        // when the status is Unknown.
        if (MeldelixAdsManager.isHelium() ||
            (MeldelixAdsManager.getInstance().getMediatorType().isAppLovin() && !isSubjectToGDPR())) {
            // Helium, or AppLovin without GDPR applying, gets setGDPRConsent without any params.
            MeldelixAdsManager.getInstance().getMediator().setGDPRConsent();
            return;
        }

        // Pass the consent for AppLovin MAX as a <String, Boolean> map.
        MeldelixAdsManager.getInstance().getMediator().setGDPRConsent(
                Collections.singletonMap(APPLOVIN_MAX_MEDIATION, getGDPRValueFromPrivacyConsent()),
                isSubjectToGDPR()
        );
    }

    /**
     * @param applicationContext {@code Context} for this application.
     * @param consentStatusJSON JSON representation of user's consent status.
     *                          If it is null, Helium is updated with an empty consent map.
     * @param allowConsent true, the user allows consent.
     *                     false, the user has withdrawn their consent.
     */
    public void setGDPRConsent(@NonNull final Context applicationContext,
                               @Nullable final String consentStatusJSON,
                               final boolean allowConsent) {

        boolean isHelium = MeldelixAdsManager.isHelium();
        boolean isApplovin = MeldelixAdsManager.getInstance().getMediatorType().isAppLovin();


        // Withdrawn consent: Helium gets an empty map with false, AppLovin gets the no-argument
        // call, and other mediators get nothing.
        if (!allowConsent) {
            if (isHelium) {
                updateHeliumGDPRConsent(Collections.<String, Boolean>emptyMap(), false);
            } else if (isApplovin) {
                // AppLovin gets setGDPRConsent with no status when a player rejects ads
                MeldelixAdsManager.getInstance().getMediator().setGDPRConsent();
            }
        } else {
            // A null JSON with consent allowed gives Helium an empty map with true. It never
            // reaches the parsing below.
            if (consentStatusJSON == null) {
                AdLog.w(LOG_TAG, "Received null consent status JSON");

                if (isHelium) {
                    updateHeliumGDPRConsent(Collections.<String, Boolean>emptyMap(), true);
                }
                return;
            } else if (isApplovin) {
                // AppLovin is not updated from the consent status JSON.
                return;
            }

            // We can update Helium with complete consent status
            Map<String, Boolean> consentStatusMap = new HashMap<>();

            // A value that is not a boolean throws and ends the loop. Keys read before it stay in
            // the map, and Helium is still updated with that partial map.
            try {
                JSONObject consentStatus = new JSONObject(consentStatusJSON);
                Iterator<String> keys = consentStatus.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    boolean value = consentStatus.getBoolean(key);
                    consentStatusMap.put(key, value);
                }
            } catch (JSONException e) {
                AdLog.w(LOG_TAG, "Failed to parse consent status JSON: " + e.getLocalizedMessage());
            }

            // Only non-AppLovin mediators get here, and the call below does nothing unless the
            // mediator is Helium.
            updateHeliumGDPRConsent(consentStatusMap, true);
        }
    }

    /**
     * Updates Helium with GDPR information.
     *
     * @param consentStatusMap map representation of user's consent status.
     * @param allowConsent true, player allow ads
     *                     false, player does not allow ads
     */
    private void updateHeliumGDPRConsent(@NonNull final Map<String, Boolean> consentStatusMap, final boolean allowConsent) {
        if (!MeldelixAdsManager.isHelium()) {
            return;
        }

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Updating GDPR consent for Helium partners");
        }

        MeldelixAdsManager.getInstance().getMediator().setGDPRConsent(consentStatusMap, allowConsent);
    }

    /**
     * Returns whether or not the user is subject to GDPR.
     *
     * @return true if the user is subject to GDPR, false otherwise.
     */
    public boolean isSubjectToGDPR() {
        // Only Unknown counts as not subject, so both Yes and No make this true.
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.Unknown;
    }

    /**
     * Returns whether or not the user gave ads consent.
     *
     * @return {@code false} if the status is {@code No}, {@code true} otherwise.
     */
    public boolean getGDPRValueFromPrivacyConsent() {
        // Unknown also yields true; only an explicit No reports no consent.
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.No;
    }

    /**
     * Updates SDK network states to {@code onPause}.
     *
     * @param activityContext {@code Context} for this application.
     */
    public void pause(final Context activityContext) {
        pauseIronSource(activityContext);
    }

    /**
     * Updates ironsource network state to {@code onPause}.
     *
     * @param activityContext {@code Context} for this application.
     */
    private void pauseIronSource(final Context activityContext) {
        Class<?> clazz;
        Method pauseMethod;
        try {
            clazz = Class.forName(IRONSOURCE_CLASS_NAME);
            pauseMethod = clazz.getDeclaredMethod(IRONSOURCE_PAUSE_METHOD_NAME, Activity.class);
            // The method is invoked with a null receiver, so it is called as a static method. A
            // missing class, a missing method or a non-Activity context is only logged, and
            // nothing is paused.
            pauseMethod.invoke(null, (Activity) activityContext);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to pause IronSource: " + e.getMessage());
        }
    }

    /**
     * Updates SDK network states to {@code onResume}.
     *
     * @param activityContext {@code Context} for this application.
     */
    public void resume(final Context activityContext) {
        resumeIronSource(activityContext);
    }

    /**
     * Updates the ironsource network state to {@code onResume}.
     *
     * @param activityContext {@code Context} for this application.
     */
    private void resumeIronSource(final Context activityContext) {
        Class<?> clazz;
        Method resumeMethod;
        try {
            clazz = Class.forName(IRONSOURCE_CLASS_NAME);
            resumeMethod = clazz.getDeclaredMethod(IRONSOURCE_RESUME_METHOD_NAME, Activity.class);
            // Same failure handling as pause: any error is logged and the resume is skipped.
            resumeMethod.invoke(null, (Activity) activityContext);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to resume IronSource: " + e.getMessage());
        }
    }
}
