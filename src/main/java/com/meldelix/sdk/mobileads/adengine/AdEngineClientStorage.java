/*
 * Keeps named ClientStorageValue entries in memory, loaded once from SharedPreferences when the
 * shared instance is first built. Updates arrive as JSON blobs with a "set" section and an
 * "incrBy" section, applied in that order under the instance lock. Expired entries are purged
 * before each read or update, except the CCPA opt-out key. Each update serializes a snapshot with
 * expirations and writes it on the shared thread pool, tagged with a version number so an older
 * snapshot never overwrites a newer one. Setting the ad consent key also forwards its value to
 * PrivacyConsent when ConsentManagementContext.isMeldelix() is true.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client storage class.  Manages reading and writing storage values
 */

public class AdEngineClientStorage {
    /**
     * Created by the first getSharedStorage call; the Context passed to later calls is ignored.
     */
    private static AdEngineClientStorage sStorage;

    private static final String LOG_TAG = "AdEngineClientStorage";
    private static final String SHARED_PREFS = "adengine_clientstorage";
    private static final String SHARED_PREFS_KEY = "clientstorage_json";
    private static final String ADCONSENT_KEY = "ad_consent";

    /**
     * Used only by writeStorageValues, which runs on a pool thread without the instance monitor;
     * it guards mVersion so two writes cannot interleave.
     */
    private Object mWriteLock = new Object();
    /**
     * Incremented only inside the synchronized update, so version numbers follow the order in
     * which snapshots were taken.
     */
    private int mNextVersion = 0;
    private int mVersion = 0;
    private SharedPreferences mPrefs;
    /**
     * A plain HashMap; after construction it is touched only inside synchronized methods.
     */
    private Map<String, ClientStorageValue> mValues;


    public static final String CCPA_IS_PLAYER_OPT_OUT_KEY = "ccpa_is_player_opt_out";

    // The default time to cache stored values (in seconds)
    private static final int DEFAULT_EXPIRATION_IN_SECONDS = 600;

    /**
     * Passed to every set and incrBy call, so changing it affects only values updated afterwards.
     */
    private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;

    // -----------------------------------------------------------------------------------------
    // MARK: Constructor

    AdEngineClientStorage(Context context) {
        mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Storage is read from disk only here; later changes to the preferences file are not
        // picked up.
        mValues = readStorageValues();
    }

    public static synchronized AdEngineClientStorage getSharedStorage(Context context) {
        if (sStorage == null) {
            sStorage = new AdEngineClientStorage(context);
        }
        return sStorage;
    }


    // -----------------------------------------------------------------------------------------
    // MARK: Getters/setters

    public int getDefaultExpirationInSeconds() {
        return mDefaultExpirationInSeconds;
    }

    public void setDefaultExpirationInSeconds(int defaultExpirationInSeconds) {
        mDefaultExpirationInSeconds = defaultExpirationInSeconds;
    }

    // -----------------------------------------------------------------------------------------
    // MARK: Public API

    public String getValuesAsJSONString() {
        return getValuesAsJSONString(false);
    }

    /**
     * Gets the stored values, keyed by name, each as a JSON string.
     * @return The json object, or null if there are no values
     * @throws JSONException if a value cannot be converted to JSON
     */
    public synchronized JSONObject getValuesAsJSON() throws JSONException {
        return getValuesAsJSON(false);
    }

    // -----------------------------------------------------------------------------------------
    // MARK: Private helper methods

    private String getValuesAsJSONString(boolean includeExpiration) {
        try {
            JSONObject storageValues = getValuesAsJSON(includeExpiration);
            if (storageValues == null) {
                return null;
            } else {
                return storageValues.toString();
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", e);
            return null;
        }
    }

    private synchronized JSONObject getValuesAsJSON(boolean includeExpiration) throws JSONException {
        // Purging first keeps expired entries out of the output.
        purgeValuesIfNecessary();
        JSONObject ret = new JSONObject();
        for (String key : mValues.keySet()) {
            ClientStorageValue val = mValues.get(key);
            // With includeExpiration the nested objects are kept, which is the form
            // readStorageValues parses back; without it each entry becomes a JSON string, e.g. key
            // "a" maps to the text of its value object.
            JSONObject valueJson = val.getJSON(includeExpiration);
            if (includeExpiration) {
                ret.put(key, valueJson);
            } else {
                ret.put(key, valueJson.toString());
            }
        }

        // Callers get null rather than an empty object when nothing is stored, including after
        // every entry has been purged.
        if (ret.length() == 0) {
            return null;
        }
        return ret;
    }

    /**
     * Updates using a storage update json blob.  Format: {<StorageCommand>: {<key>:<value>, ...}, ...}
     * @param updateJsonString The update json blob as a string
     * @return Whether or not the update succeeded
     */
    public boolean updateWithJsonString(String updateJsonString) {
        // A null or empty blob counts as a successful no-op.
        if (TextUtils.isEmpty(updateJsonString)) {
            return true;
        }

        try {
            JSONObject updateJson = new JSONObject(updateJsonString);
            // Errors on single keys are logged inside update and not reported, so true means only
            // that the blob parsed.
            update(updateJson);
            return true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse update string " + updateJsonString, e);
        }

        return false;
    }

    /**
     * Updates the storage state.  This applies all the Set operations first, then the incr operations.
     * @param jsonBlob The update json blob. Format: {<StorageCommand>: {<key>:<value>, ...}, ...}
     */
    public synchronized void update(JSONObject jsonBlob) {
        if (jsonBlob == null) {
            return;
        }

        purgeValuesIfNecessary();
        // optJSONObject gives null when a section is absent or is not an object, so either section
        // may be omitted.
        JSONObject setJson = jsonBlob.optJSONObject(ClientStorageCommand.Set);
        JSONObject incrJson = jsonBlob.optJSONObject(ClientStorageCommand.IncrBy);

        if (setJson != null) {
            //Do all the set operations first
            Iterator<String> jsonKeys = setJson.keys();
            while(jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                try {
                    ClientStorageValue valueToHandle;
                    // An existing entry is changed in place rather than replaced.
                    if (mValues.containsKey(key)) {
                        valueToHandle = mValues.get(key);
                        valueToHandle.set(setJson.getJSONObject(key), mDefaultExpirationInSeconds);
                    } else {
                        valueToHandle = new ClientStorageValue();
                        valueToHandle.set(setJson.getJSONObject(key), mDefaultExpirationInSeconds);
                        mValues.put(key, valueToHandle);
                    }

                    if (ConsentManagementContext.isMeldelix() && key.equals(ADCONSENT_KEY)) {
                        JSONObject updateValue = valueToHandle.getJSON(false);
                        // The entry is already stored at this point; if its "value" is not a JSON
                        // object, the JSONException is logged and PrivacyConsent is left
                        // unchanged.
                        PrivacyConsent.getInstance().updateWithJson(updateValue.getJSONObject("value"));
                    }
                } catch (JSONException e) {
                    // A malformed key is skipped and the remaining keys are still applied.
                    Log.e(LOG_TAG, "Exception handling storage Set for key " + key, e);
                }
            }
        }

        if (incrJson != null) {
            Iterator<String> jsonKeys = incrJson.keys();
            while(jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                try {
                    if (mValues.containsKey(key)) {
                        ClientStorageValue existingValue = mValues.get(key);
                        // Runs after all sets, so a key named in both sections is first set and
                        // then incremented.
                        existingValue.incrBy(incrJson.getJSONObject(key), mDefaultExpirationInSeconds);
                    } else {
                        ClientStorageValue newVal = new ClientStorageValue();
                        newVal.incrBy(incrJson.getJSONObject(key),  mDefaultExpirationInSeconds);
                        mValues.put(key, newVal);
                    }
                } catch(JSONException e) {
                    Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, e);
                }
            }
        }

        // Both the version and the snapshot are taken while the instance lock is held, so a higher
        // version always carries newer data.
        final int version = ++mNextVersion;
        // The snapshot includes expirations so that the values can be restored with their original
        // lifetimes when storage is next loaded.
        final String stringValue = getValuesAsJSONString(true);
        // Store the values to the shared preferences async
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Pool tasks may finish out of order; writeStorageValues drops any snapshot older
                // than the one already written.
                writeStorageValues(version, stringValue);
            }
        });
    }

    private synchronized void purgeValuesIfNecessary() {
        Date now = new Date();
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException.
        List<String> purgeKeys = new ArrayList<>();
        boolean shouldPurge = false;
        for (String key : mValues.keySet()) {
            if (key.equals(CCPA_IS_PLAYER_OPT_OUT_KEY)) {
                continue; // don't purge ccpa_is_player_opt_out if expired, need to keep sending this value back even if is has expired.
            }
            ClientStorageValue val = mValues.get(key);
            if (val.shouldBePurged(now)) {
                purgeKeys.add(key);
                shouldPurge = true;
            }
        }


        if (shouldPurge) {
            for (String purgeKey : purgeKeys) {
                mValues.remove(purgeKey);
            }
        }
    }

    private Map<String, ClientStorageValue> readStorageValues() {
        Map<String, ClientStorageValue> values = new HashMap<>();
        String jsonTxt = null;
        try {
            // A non-string value stored under this key raises ClassCastException, which leaves
            // storage empty.
            if (mPrefs.contains(SHARED_PREFS_KEY)) {
                jsonTxt = mPrefs.getString(SHARED_PREFS_KEY, null);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception reading json", e);
        }

        if(jsonTxt != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonTxt);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception parsing JSON " + jsonTxt, e);
            }

            if(jsonObject != null) {
                Iterator<String> jsonKeys = jsonObject.keys();
                while(jsonKeys.hasNext()) {
                    String key = jsonKeys.next();
                    try {
                        JSONObject valueJson = jsonObject.getJSONObject(key);
                        // Each entry needs a "value" string and an "expiration" long; an entry
                        // missing either is logged and skipped.
                        String valueStr = valueJson.getString("value");
                        long valueExpiration = valueJson.getLong("expiration");
                        ClientStorageValue value = new ClientStorageValue(valueStr, valueExpiration);
                        values.put(key, value);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception reading json for stored key " + key, e);
                    }
                }
            }
        }

        return values;
    }

    private void writeStorageValues(int newVersion, String jsonTxt) {
        // Make sure we don't write out of order versions
        synchronized (mWriteLock) {
            // Example: snapshots 1 and 2 are queued and 2 is written first, setting mVersion to 2;
            // snapshot 1 then arrives and is discarded.
            if (newVersion <= mVersion) {
                return;
            }

            // write out the values to the shared preferences
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString(SHARED_PREFS_KEY, jsonTxt);
            // commit writes synchronously on the pool thread, and mVersion advances only after it
            // returns.
            prefsEditor.commit();
            mVersion = newVersion;
        }
    }

    /**
     * Top-level keys of an update blob, e.g. {"set": {"k": {...}}, "incrBy": {"n": {...}}}.
     */
    interface ClientStorageCommand {
        String Set = "set";
        String IncrBy = "incrBy";
    }
}
