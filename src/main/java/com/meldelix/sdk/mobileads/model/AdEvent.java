/*
 * Represents one ad analytics event. All of its data lives in a single JSONObject of fields, and
 * the type and timestamp are written into it on creation; the row id and the attempt count are
 * kept outside the JSON. Events are built fluently through the set overloads, which log JSON
 * errors instead of throwing. serializeToDb persists an event, and the Cursor constructor rebuilds
 * it by parsing the stored JSON string. ATTEMPT_COMPARATOR orders events by attempt count, and
 * UnfulfilledBitmask builds a string of '0' and '1' characters in which cause code N sets position
 * N-1.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {

    public static final String LOG_TAG = "AdEvent";
    /**
     * Sorts ascending by attempt count, so an event with 0 attempts comes before one with 2.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare(AdEvent adEvent, AdEvent adEvent2) {
            if (adEvent.getAttemptCount() < adEvent2.getAttemptCount()) {
                return -1;
            }
            if (adEvent.getAttemptCount() == adEvent2.getAttemptCount()) {
                return 0;
            }
            //adEvent.getAttemptCount() > adEvent2.getAttemptCount()
            return 1;
        }
    };

    public interface Json {

        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String ATTEMPTS = "attempts";
    }

    public interface DbFields {

        String ID = "_id";
        String ATTEMPTS = "attempts";
        String PENDING = "pending";
        String CUSTOM_FIELDS = "customFields";
    }

    public enum FailedSelectAdsCause {
        Offline("OFFLINE"),
        Http("HTTP"),
        AuthException("AUTH_EXCEPTION"),
        AuthExpired("AUTH_EXPIRED"),
        NoData("NO_DATA"),
        InvalidData("INVLAID_DATA");

        public final String causeString;

        FailedSelectAdsCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public static class UnfulfilledBitmask {

        /**
         * Null input yields null rather than an all-zero mask.
         */
        public static UnfulfilledBitmask createBitmask(String bitstring) {
            if (bitstring == null) {
                return null;
            }
            return new UnfulfilledBitmask(bitstring);
        }

        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
        public static final int PROVIDER_FAILED_C29 = 29;
        private final char[] mBitmask;

        public UnfulfilledBitmask() {
            //Assuming max code will be capped 40.
            mBitmask = new char[40];
            Arrays.fill(mBitmask, '0');
        }

        /**
         * The mask is at least 40 characters wide. A longer input keeps its full length, and a
         * shorter one is padded on the right with '0', so "101" becomes "101" followed by 37
         * zeros. Characters are copied exactly as given.
         */
        public UnfulfilledBitmask(final String serializedInput) {
            mBitmask = new char[Math.max(40, serializedInput.length())];
            Arrays.fill(mBitmask, '0');
            for (int i = 0; i < serializedInput.length(); ++i) {
                mBitmask[i] = serializedInput.charAt(i);
            }
        }

        public void addCauseCode(int causeCode) {
            //Need to subtract 1. For example, to add C1, set bit 0, setting the 1st bit.
            //C5 would be index 4, the 5th bit.
            int indexToChange = causeCode - 1;
            if (indexToChange < mBitmask.length) {
                mBitmask[indexToChange] = '1';
            }
        }

        public String getBitmask() {
            return new String(mBitmask);
        }
    }

    public enum DiscardCause {
        Destroyed("DESTROYED"),
        PrecacheExpired("PRECACHE_EXPIRED");

        public final String causeString;

        DiscardCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"),
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"),
        Unfulfilled("UNFULFILLED"),
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED"),
        Timeout("TIMEOUT"),
        MemoryThreshold("LOW_MEMORY"),
        LoadingContinued("LOADING_CONTINUED");

        public final String causeString;

        FailedLoadAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoAd("NO_AD"),
        Unfulfilled("UNFULFILLED"),
        LoadFailed("LOAD_FAILED"),
        DisplayFailed("DISPLAY_FAILED"),
        MemoryThreshold("LOW_MEMORY"),
        InvalidURL("INVALID_URL");

        public final String causeString;

        FailedAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadLineItemCause {
        AdAbandoned("AD_ABANDONED"),
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"),
        InvalidLineItem("INVALID_LINE_ITEM"),
        ContentUnsupported("CONTENT_UNSUPPORTED"),
        InvalidContent("INVALID_CONTENT"),
        ProviderFailed("PROVIDER_FAILED"),
        LoadContentFailed("LOAD_CONTENT_FAILED");

        public final String causeString;

        FailedLoadLineItemCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum DisplayState {
        Idle("idle"),
        Waiting("waiting"),
        Opening("opening"),
        Displayed("displayed");

        public final String stateString;

        DisplayState(String stateString) {
            this.stateString = stateString;
        }
    }

    public enum MemoryState {
        BeforePrecache("BEFORE_PRECACHE"),
        AfterPrecache("AFTER_PRECACHE"),
        BeforeShow("BEFORE_SHOW"),
        AfterShow("AFTER_SHOW");

        public final String memoryString;

        MemoryState(String memoryString) {
            this.memoryString = memoryString;
        }
    }

    public enum RestartState {
        Never("never"),
        Loading("loading"),
        Complete("complete");

        public final String stateString;

        RestartState(String stateString) {
            this.stateString = stateString;
        }
    }

    /**
     * Stays null until setId is called or the event is read from a cursor; serializeToDb writes it
     * as it stands.
     */
    private Long mId;

    private int mAttempts = 0;
    private JSONObject mFields = new JSONObject();

    public AdEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, JSONObject customFields) {
        this(type, System.currentTimeMillis(), customFields);
    }

    public AdEvent(String type, long timestamp) {
        this(type, timestamp, null);
    }

    /**
     * The custom fields are copied first, so any "type" or "timestamp" key among them is
     * overwritten by the explicit arguments.
     */
    public AdEvent(String type, long timestamp, JSONObject json) {
        try {
            if (json != null) {
                copyJSON(json, mFields);
            }
            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, timestamp);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the columns named in DbFields. A malformed customFields string throws JSONException to
     * the caller, while a null one gives an empty field set.
     */
    public AdEvent(Cursor cursor) throws JSONException {
        mId = getLong(cursor, DbFields.ID);
        mAttempts = getInt(cursor, DbFields.ATTEMPTS);

        String customFieldsJSONString = getString(cursor, DbFields.CUSTOM_FIELDS);
        if (customFieldsJSONString != null) {
            mFields = new JSONObject(customFieldsJSONString);
        } else {
            mFields = new JSONObject();
        }
    }

    /**
     * A null value is skipped, so any earlier value stored under that name is left in place.
     */
    public AdEvent set(String name, String value) {
        if (value != null) {
            try {
                mFields.put(name, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
            }
        }

        return this;
    }

    public AdEvent set(String name, boolean value) {
        try {
            mFields.put(name, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return this;
    }

    public AdEvent set(String name, long value) {
        try {
            mFields.put(name, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return this;
    }

    /**
     * The map is wrapped in a new JSONObject, so a map of cause to count becomes a nested object
     * under name.
     */
    public AdEvent set(String name, Map mapPerCauseCount) {
        try {
            mFields.put(name, new JSONObject(mapPerCauseCount));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding HashMap value to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return this;
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * Absent keys give "", false or 0 from the opt getters here and below; use hasKey to tell a
     * missing key from a default value.
     */
    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    /**
     * Returns a shallow copy, so callers can add keys without changing the stored fields, though
     * nested objects are still shared.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            copyJSON(mFields, json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return json;
    }

    public ContentValues serializeToDb() {
        ContentValues values = new ContentValues();
        values.put(DbFields.ID, mId);
        values.put(DbFields.ATTEMPTS, mAttempts);
        // The fields are stored as a single JSON string, which the Cursor constructor parses back.
        values.put(DbFields.CUSTOM_FIELDS, mFields.toString());

        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public Long getId() {
        return mId;
    }

    public AdEvent setId(long id) {
        mId = id;
        return this;
    }

    public void incrementAttemptCount() {
        // The counter changes only in memory until the event is serialized again.
        mAttempts++;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    /**
     * Unlike JSONObjectBuilder.copyJSON, this stops and throws on the first failing key instead of
     * logging and continuing, and it requires a non-null source.
     */
    private static void copyJSON(JSONObject source, JSONObject dest) throws JSONException {
        Iterator iter = source.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = source.get(key);
            dest.put(key, value);
        }
    }

}
