package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnonymousSession is a simple model class for storing
 * anonymous session information.
 *
 */
public class AnonymousSession {

    /**
     * Tag for the parse-failure log in getPlayerIdFromClientStorage.
     */
    private static final String LOG_TAG = AnonymousSession.class.getSimpleName();

    private static final int SNID = ApiToken.SocialNetworkId.Anonymous;

    /* Private instance vars */
    private final String mZid;
    private final String mAuthToken;
    private final ApiToken mApiToken;
    private final long mExpiresAt;
    private final long mExpiresAtMillis;

    /**
     * AnonymousSession constructor
     *
     * @param appId
     *      Client's app ID
     * @param zid
     *      Meldelix ID
     * @param authToken
     *     Meldelix Auth Token used for identification and authenticate
     * @param expiresAt
     *     Timestamp in seconds when this session expires
     */
    public AnonymousSession(String appId, String zid, String authToken, long expiresAt) {
        mZid = zid;
        mAuthToken = authToken;
        mApiToken = new ApiToken(SNID, appId, zid, null, authToken);
        mExpiresAt = expiresAt;
        // Converted once so hasExpired compares directly with currentTimeMillis; e.g. expiresAt
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        mExpiresAtMillis = TimeUnit.SECONDS.toMillis(expiresAt);
    }

    /**
     * Get the user's Meldelix ID.
     *
     * @return
     *      User's Meldelix ID
     */
    public String getZid() {
        return mZid;
    }

    /**
     * Get the user's Meldelix Auth Token which is
     * used for querying profile data.
     *
     * @return
     *     User's Meldelix Auth Token
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Get an ApiToken object which can be used for
     * request API calls.
     *
     * @return
     *      ApiToken object
     */
    public ApiToken getApiToken() {
        return mApiToken;
    }

    /**
     * Get the Unix time that the session has or did expire.
     *
     * @return
     *      The expiration time in seconds.
     *
     */
    public long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Check if the session has expired.
     * If true is returned, this object should throw away this session
     * and try to request a new one.
     *
     * @return
     *      True if the session has expired, False if it is still valid.
     *
     */
    public boolean hasExpired() {
        // Strictly less than, so the session still counts as valid in the exact millisecond it
        // expires.
        return mExpiresAtMillis < System.currentTimeMillis();
    }

    /**
     * Compare the user session to another user session to determine equality.
     * Two user sessions will be considered equal if their zids and auth tokens
     * are identical. This should be sufficient for uniquely identifying the user.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof AnonymousSession)) return false;

        AnonymousSession s = (AnonymousSession) o;
        // Null-safe field comparison: two sessions whose zids are both null are equal on that
        // field. appId and expiry are not compared.
        return ( (mZid == null ? s.mZid == null : mZid.equals(s.mZid) ) &&
                 (mAuthToken == null ? s.mAuthToken == null : mAuthToken.equals(s.mAuthToken) ) );
    }

    /**
     * Generate a string representation of this user session.
     */
    @Override
    public String toString() {
        // Only the zid appears in the string form; the auth token is not included.
        return new StringBuilder().append(mZid).toString();
    }

    /**
     * Attempt to get the ZMPLY player ID from the shared storage.
     *
     * @return
     *      The ZMPLY player ID styled as a snid-zid concatenation.
     *      If the player Id cannot be found in the shared storage,
     *      the snid-zid from the session is returned instead.
     */
    public String getPlayerIdFromClientStorage(Context context) {
        // Starts from the anonymous snid and the session zid, which are replaced only when stored
        // state parses successfully.
        int snid = getSnid();
        String zid = getZid();
        JSONObject valuesJson = null;
        String adEngineState = null;

        try {
            valuesJson = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            // getString throws when the key is absent, leaving adEngineState null so the second
            // key is tried.
            if (valuesJson != null) adEngineState = valuesJson.getString("zm.22");
        } catch (JSONException e) {}

        // The second key is tried only when storage was read but the first key gave nothing.
        if (valuesJson != null && adEngineState == null) {
            try {
                adEngineState = valuesJson.getString("zm.1");
            } catch (JSONException e) {}
        }

        if (adEngineState != null) {
            try {
                String value = new JSONObject(adEngineState).getString("value");
                // Expects exactly two "!"-separated parts with a non-empty second part; e.g.
                // "a!123" yields zid "123". Anything else falls through to the session values.
                String[] tokens = value.split("!");
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    snid = ApiToken.SocialNetworkId.Meldelix; // hardcode ZMP snid here
                    zid = tokens[1];
                    // Same "<snid>:<zid>" form as the fallback below.
                    return new StringBuilder(Integer.toString(snid)).append(":").append(zid).toString();
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Unable to read Player Id from AdEngineClientStorage", e);
            }
        }

        return new StringBuilder(Integer.toString(snid)).append(":").append(zid).toString();
    }

    public int getSnid() {
        return SNID;
    }

}
