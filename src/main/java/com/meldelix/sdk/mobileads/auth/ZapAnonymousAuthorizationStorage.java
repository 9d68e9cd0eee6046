package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * Keeps the device id and anonymous user id in private SharedPreferences, with both values held in
 * fields after construction.
 */
class ZapAnonymousAuthorizationStorage {

    private static final String LOG_TAG = ZapAnonymousAuthorizationStorage.class.getSimpleName();

    private static final String MELDELIX_API_DATA = "meldelix_api_data";
    private static final String MELDELIX_ANONYMOUS_USER = "meldelix_anonymous_user";
    private static final String MELDELIX_DEVICE_ID = "meldelix_device_id";

    private SharedPreferences mPrefs;

    private String mDeviceId;
    private String mAnonymousUserId;

    /**
     * ZapAnonymousAuthorizationStorage constructor
     *
     * @param context
     *      The application context for reading SharedPreferences data
     */
    ZapAnonymousAuthorizationStorage(Context context) {
        mPrefs = context.getSharedPreferences(MELDELIX_API_DATA, Context.MODE_PRIVATE);

        if (mPrefs.contains(MELDELIX_DEVICE_ID)) {
            try {
                // A value of another type under this key throws ClassCastException. It is logged
                // and treated as absent, so a new id is generated.
                mDeviceId =  mPrefs.getString(MELDELIX_DEVICE_ID, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading deviceId from SharedPreferences", e);
            }
        }

        // Generate a device id if one doesn't already exist.
        if (mDeviceId == null) {
            // 32 lowercase hex characters: a random UUID with its four dashes removed.
            mDeviceId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            // Written at once so the same device id is reused on later launches.
            storeDeviceId();
        }

        if (mPrefs.contains(MELDELIX_ANONYMOUS_USER)) {
            try {
                // An absent or unreadable user id stays null, which makes authentication register
                // the device again.
                mAnonymousUserId =  mPrefs.getString(MELDELIX_ANONYMOUS_USER, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading anonymousUserId from SharedPreferences", e);
            }
        }
    }

    /**
     * Get the anonymous user ID.
     *
     * @return
     *      The anonymous user ID
     */
    public String getAnonymousUserId() {
        return mAnonymousUserId;
    }

    /**
     * Returns a randomly generated UUID which is locally persisted to SharedPreferences.
     *
     * @return
     *      The SDK's UUID for this device/installation
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Setter for the Auth UserId.
     *
     * @param anonymousUserId
     *      The anonymousUserId to set in the storage
     */
    public void setAnonymousUserId(String anonymousUserId) {
        mAnonymousUserId = anonymousUserId;
        storeAnonymousUserId();
    }

    private void storeAnonymousUserId() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_ANONYMOUS_USER, mAnonymousUserId);
        // apply() writes to disk asynchronously, while the field is already updated, so this
        // object returns the new value at once.
        editor.apply();
    }

    private void storeDeviceId() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_DEVICE_ID, mDeviceId);
        editor.apply();
    }


}
