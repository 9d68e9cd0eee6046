/*
 * Holds one client storage entry as a string plus an absolute expiry time, updated in place by
 * commands from the server. set replaces the value and expiry, incrBy treats the string as an
 * integer and adds to it, getJSON writes the entry back out, and shouldBePurged decides whether it
 * can be dropped. The int cache and the coercion-error flag are shared state between set and
 * incrBy: set clears both, and once parsing fails every later incrBy leaves value and expiry alone
 * until set is called again.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientStorageValue {

    private static final String LOG_TAG = ClientStorageValue.class.getSimpleName();
    /**
     * Returned by getExpiryDate when no expiry date has been set.
     */
    private static final long INVALID_EXPIRY_DATE = -1;

    private String mStringValue = null;
    private ClientStorageValueInt mIntValue = null;
    private boolean mIntCoercionError = false;
    private Date mExpiryDate = null;

    public ClientStorageValue() {
    }

    /**
     * Provisional constructor to load value from legacy storage format.
     *
     * @param legacyValue
     * @param legacyExpiry
     */
    public ClientStorageValue(final String legacyValue, final long legacyExpiry) {
        mStringValue = legacyValue;
        // Date(long) reads legacyExpiry as epoch milliseconds.
        mExpiryDate = new Date(legacyExpiry);
    }

    public void set(final JSONObject setJSON, final int defaultExpiry) throws JSONException {
        mStringValue = setJSON.getString(ClientStorageJsonKey.Value);
        // Clearing the cache and error flag makes the next incrBy parse the new string afresh.
        mIntValue = null;
        mIntCoercionError = false;

        final int expiryDelta = setJSON.optInt(ClientStorageJsonKey.Expiry, defaultExpiry);
        // Expiry is given in seconds; the 1000L makes the product a long so large deltas don't
        // overflow int, e.g. 3600 gives now plus 3,600,000 ms.
        mExpiryDate = new Date(System.currentTimeMillis() + expiryDelta * 1000L);
    }

    public void incrBy(final JSONObject incrJSON, final int defaultExpiry) throws JSONException {
        final int incrBy = incrJSON.getInt(ClientStorageJsonKey.Value);
        if (!mIntCoercionError) {
            if (mIntValue == null) {
                // didn't previously coerce the current value -- attempt parse now.
                try {
                    // A missing value counts as 0; e.g. "5" with an increment of 3 becomes 8 and
                    // is stored as "8".
                    int parseValue = mStringValue != null ? Integer.parseInt(mStringValue) : 0;
                    mIntValue = new ClientStorageValueInt();
                    mIntValue.mInt = parseValue + incrBy;
                    mStringValue = Integer.toString(mIntValue.mInt);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Could not coerce client storage value into int", e);
                    // This flag stays set until the next set call, so later increments are
                    // skipped.
                    mIntCoercionError = true;
                }
            } else {
                // previously coerced -- add delta to current value.
                mIntValue.mInt += incrBy;
                mStringValue = Integer.toString(mIntValue.mInt);
            }
        }
        // Expiry is refreshed only when the increment succeeded.
        if (!mIntCoercionError) {
            final int expiryDelta = incrJSON.optInt(ClientStorageJsonKey.Expiry, defaultExpiry);
            mExpiryDate = new Date(System.currentTimeMillis() + expiryDelta * 1000L);
        } else {
            Log.e(LOG_TAG, "Unable to IncrBy non-int value " + mStringValue);

        }
    }

    public JSONObject getJSON(boolean includeExpiry) throws JSONException {
        JSONObject outObj = new JSONObject();
        JSONObject jsonValue = null;
        try {
            // Ideally we return the value as a JSON object if possible.
            jsonValue = new JSONObject(mStringValue);
        } catch (JSONException e) {
            // couldn't make a JSON object out of it -- set null so
            // put() below stringifies the string value.
            jsonValue = null;
        }
        // A value that parses as a JSON object is sent nested; anything else goes out as its
        // string.
        outObj.put(ClientStorageJsonKey.Value, jsonValue != null ? jsonValue : mStringValue);
        if (includeExpiry && mExpiryDate != null) {
            // The expiry is written as a string of epoch milliseconds.
            outObj.put(ClientStorageJsonKey.Expiry, String.valueOf(mExpiryDate.getTime()));
        }
        return outObj;
    }

    public boolean shouldBePurged(final Date nowDate) {
        // Entries with no value or no expiry are purged along with expired ones.
        return (mStringValue == null) || (mExpiryDate == null) || (mExpiryDate.before(nowDate));
    }

    public String getValue() {
        return mStringValue;
    }

    public long getExpiryDate() {
        if (mExpiryDate == null) {
            return INVALID_EXPIRY_DATE;
        }
        return mExpiryDate.getTime();
    }

    private class ClientStorageValueInt {
        int mInt;
    }

    public interface ClientStorageJsonKey {
        public static final String Expiry = "expiration";
        public static final String Value = "value";
    }
}
