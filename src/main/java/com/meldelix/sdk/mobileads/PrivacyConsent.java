package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton to store CCPA and GDPR consent.
 */
public final class PrivacyConsent implements MeldelixPrivacyPolicy {
    private static final String LOG_TAG = PrivacyConsent.class.getSimpleName();

    /**
     * Created eagerly, so getInstance never returns null, but its fields stay empty until
     * initialize runs.
     */
    private static final PrivacyConsent mInstance = new PrivacyConsent();

    public static final String CONSENT_CHANGED_BROADCAST_ACTION = "com.meldelix.ads.consent.changed";
    public static final String SUBJECT_TO_GDPR = "isSubjectToGDPR";
    public static final String GDPR_CONSENT = "gdprConsent";
    public static final String CCPA_CONSENT = "ccpaConsent";
    public static final String VERSION_KEY = "version";
    public static final String TIMESTAMP_KEY = "timestamp";

    private static final int GDPR_USER_OPT_OUT = 0;
    private static final int GDPR_USER_OPT_IN = 1;

    private static final String SHARED_PREFS = "zade_privacy_consent";

    private SharedPreferences mPrefs;
    private Context mApplicationContext;

    private final Object mWriteLock = new Object();

    /**
     * Starts as Unknown (-1) and stays that way until initialize reads the stored version.
     */
    private long mVersion = Status.Unknown.getValue();
    private long mTimestampMs;

    private boolean mPlayerCCPAOptOut = false;

    private PrivacyConsent() {}

    /**
     * Returns an instance of the PrivacyConsent object.
     *
     * @return instance of PrivacyConsent that exists for the entire duration that the app is running.
     */
    public static PrivacyConsent getInstance() {
        return mInstance;
    }

    /**
     * Stores the application context and loads the saved consent, once.
     * @param context context of the app
     */
    public void initialize(Context context) {
        // Only the first context is kept, and later calls do nothing. Until this runs, mPrefs is
        // null and consent changes are not broadcast.
        if (mApplicationContext == null) {
            mApplicationContext = context.getApplicationContext();
            mPrefs = mApplicationContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            updatePropertiesFromStorage();
        }
    }

    /**
     * Returns the Status of the consent
     * @return status of the consent necessary for the user to make
     */
    public Status getStatus() {
        return getStatusFromVersion(mVersion);
    }

    /**
     * Method to return if the user has given consent.
     * @return 1 if the user has given explicit GDPR opt in, otherwise 0.
     */
    public int isConsentExplicitlyYesAsInt() {
        return isPlayerGDPRConsent() ? GDPR_USER_OPT_IN : GDPR_USER_OPT_OUT;
    }

    /**
     * Returns the consent version
     * @return version
     */
    public long getVersion() {
        return mVersion;
    }

    /**
     * Updates the version and timestamp from a JSON object.
     * @param object JSON object
     */
    public void updateWithJson(JSONObject object) {
        synchronized (mWriteLock) {
            long originalVersion = 0;
            long newVersion = 0;
            long newTimestampAsLong = 0;

            // JSON without a version key is ignored completely, including any timestamp it
            // carries.
            if (object.has(VERSION_KEY)) {
                try {
                    newVersion = object.getLong(VERSION_KEY);

                    // If we are going from a non-unknown state to an unknown state, we do not want to 
                    // reset our previous consent data.
                    Status newVersionStatus = getStatusFromVersion(newVersion);
                    Status oldVersionStatus = getStatus();
                    // A known consent state is never replaced by Unknown, so a later Unknown
                    // cannot erase earlier consent data. updateVersion follows the same rule.
                    if (newVersionStatus == Status.Unknown && oldVersionStatus != Status.Unknown) return;

                    originalVersion = mVersion;
                    // A version without a timestamp throws here, so the whole update is dropped.
                    newTimestampAsLong = object.getLong(TIMESTAMP_KEY);
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) Log.e(LOG_TAG, "Failure parsing JSON for PrivacyConsent");
                    return;
                }

                final long finalOriginalVersion = originalVersion;
                final long finalNewVersion = newVersion;
                final long finalNewTimestampAsLong = newTimestampAsLong;

                // In-memory fields are not changed here. They are reloaded from preferences only
                // when this task runs, so getVersion and getStatus return the old values until
                // then.
                ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putLong(VERSION_KEY, finalNewVersion);
                        editor.putLong(TIMESTAMP_KEY, finalNewTimestampAsLong);
                        editor.apply();
                        updatePropertiesFromStorage();
                        // A broadcast is sent only when the version actually changes. A change to
                        // the timestamp alone is silent.
                        if (finalNewVersion != finalOriginalVersion) {
                            broadcastChange();
                        }
                    }
                });
            }
        }
    }

    /**
     * Updates the current version and broadcasts the change
     * @param version the consent version, or null for unknown
     */
    public void updateVersion(Long version) {
        if (version == null) {
            version = (long)Status.Unknown.getValue();
        }

        // If we are going from a non-unknown state to an unknown state, we do not want to
        // reset our previous consent data.
        Status newVersionStatus = getStatusFromVersion(version);
        Status oldVersionStatus = getStatus();
        if (newVersionStatus == Status.Unknown && oldVersionStatus != Status.Unknown) return;

        // Unlike updateWithJson, this sets memory right away. The background write reads the
        // fields when it runs, so it may store a later update's values.
        mVersion = version;

        // Keep track of the time when this is updated.
        mTimestampMs = System.currentTimeMillis();

        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong(VERSION_KEY, mVersion);
                editor.putLong(TIMESTAMP_KEY, mTimestampMs);
                editor.apply();
                // Broadcasts even when the version is unchanged.
                broadcastChange();
            }
        });
    }

    /**
     * Helper function to get the Player CCPA Opt Out value from the shared AdEngine Client Storage.
     *
     * @param context the application context.
     * @return boolean representing if the player has opt'd out of the CCPA.
     */
    boolean getPlayerCCPAOptOutStatusFromClientStorage(Context context) {
        String playerOptOutValueString = null;

        try {
            JSONObject jsonResponse = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();

            if (jsonResponse != null) {
                // A missing key makes getString throw. The error is caught and the method returns
                // false, meaning no opt-out.
                playerOptOutValueString = jsonResponse.getString("ccpa_is_player_opt_out");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to retrieve client storage.", e);
        }

        if (playerOptOutValueString == null) {
            Log.d(LOG_TAG, "No ccpa_is_player_opt_out use default value.");
            return false;
        }

        // The stored value is a JSON object, so we need to extract "value".
        boolean playerOptOutValue = false;

        try {
            // The stored string is itself JSON, for example {"value":true}. A string that cannot
            // be parsed also gives false.
            JSONObject jsonValue = new JSONObject(playerOptOutValueString);
            playerOptOutValue = jsonValue.getBoolean("value");
        } catch (JSONException e) {
            Log.i(LOG_TAG, "Unable to read Player CCPA Opt Out value from AdEngineClientStorage", e);
        }

        Log.d(LOG_TAG, "Player CCPA Opt Out value is " + playerOptOutValue);

        return playerOptOutValue;
    }

    private void updatePropertiesFromStorage() {
        mVersion = mPrefs.getLong(VERSION_KEY, Status.Unknown.getValue());
        mTimestampMs = mPrefs.getLong(TIMESTAMP_KEY, 0L);
        mPlayerCCPAOptOut = getPlayerCCPAOptOutStatusFromClientStorage(mApplicationContext);
    }
    /**
     * Method to get the status from a version
     * @param version is the consent version
     * @return Status is enum of the consent status
     */
    private Status getStatusFromVersion(long version) {
        // -1 maps to Unknown and 0 to No. Every other value, such as 2, counts as Yes.
        int iVersion = (int)version;
        switch (iVersion) {
            case -1: {
                return Status.Unknown;
            }
            case 0: {
                return Status.No;
            }
            default: {
                return Status.Yes;
            }
        }
    }

    private void broadcastChange() {
        if (mApplicationContext == null) return;

        Intent messageIntent = new Intent();
        messageIntent.setAction(CONSENT_CHANGED_BROADCAST_ACTION);
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(mApplicationContext);
        // sendBroadcastSync runs the receivers on the calling thread, which here is usually a pool
        // thread, before it returns.
        broadcastMgr.sendBroadcastSync(messageIntent);
    }

    @Override
    public boolean isSubjectToGDPR() {
        // Any known status counts as subject to GDPR, including an explicit No.
        return mInstance.getStatus() != Status.Unknown;
    }

    @Override
    public boolean isPlayerGDPRConsent() {
        return mInstance.getStatus() == Status.Yes;
    }

    @Override
    public boolean isPlayerCCPAConsent() {
        // Uses the opt-out value read at the last reload from storage. Later changes in client
        // storage are not seen until the next reload.
        return !mPlayerCCPAOptOut;
    }

    @Override
    public long getGDPRTimestamp() {
        return mTimestampMs;
    }

    /**
     * The possible consent statuses.
     */
    public enum Status {
        Unknown(-1),
        No(0),
        Yes(1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
