package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * PendingCreditStorage is a persistent store for pending credits.
 */
public class PendingCreditStorage {
    private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();

    private static final String SHARED_PREFS = "adengine_pendingcredits";

    /**
     * Backing store: one preference entry per credit, keyed by claim ID, holding the credit's JSON
     * string.
     */
    private SharedPreferences mPrefs;

    /**
     * Process-wide instance, created on first use.
     */
    private static PendingCreditStorage sStorage;

    /**
     * Serializes the background disk writes. The in-memory map is guarded separately by its own
     * monitor.
     */
    private Object mWriteLock = new Object();

    /**
     * Constructor.
     * @param context the application or activity context.
     */
    PendingCreditStorage(final Context context){
        // The context is used only here to open the preferences and is not retained.
        mPrefs = context.getSharedPreferences(
                SHARED_PREFS,
                Context.MODE_PRIVATE);
        // Must come after mPrefs is assigned, because readCredits reads from it.
        mCredits = readCredits();
    }

    /**
     * Returns the singleton shared storage
     *
     * @param context the application or activity context.
     */
    public synchronized static PendingCreditStorage getSharedStorage(final Context context) {
        // Only the first caller's context is used. Later contexts are ignored once the instance
        // exists.
        if (sStorage == null) {
            sStorage = new PendingCreditStorage(context);
        }
        return sStorage;
    }

    /**
     * Returns the JSON representation of pending credits
     *
     * @return JSON String
     */
    public String getPendingCreditsAsJson() {
        final List<IncentivizedCredit> credits = getPendingCredits();
        final JSONArray creditsJson = new JSONArray();
        for (IncentivizedCredit credit : credits) {
            creditsJson.put(credit.toJson());
        }
        return creditsJson.toString();
    }

    public List<IncentivizedCredit> getPendingCredits() {
        synchronized(mCredits) {
            // Returns a copy, so callers can iterate without holding the lock or seeing later
            // changes.
            return new ArrayList<IncentivizedCredit>(mCredits.values());
        }
    }

    private final Map<String, IncentivizedCredit> mCredits;

    /**
     * Saves a credit from the component pieces
     *
     * @param rewardClaim Zade claim id
     * @param type Requested reward type
     * @param value Requested reward value (format may be specific to a type)
     */
    public void saveCredit(final String rewardClaim, final String type, final String value) {
        try {
            saveCredit(new IncentivizedCredit(rewardClaim, type, value));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", e);
        }
    }

    /**
     * Saves an IncentivizedCredit object to be stored in the permanent storage and in the cache
     *
     * @param credit Encapsulation object for an AdEngine pending credit
     */
    public void saveCredit(final IncentivizedCredit credit) {
        // The claim ID is the map and preference key, so credits without one are dropped silently.
        if ((credit == null) || TextUtils.isEmpty(credit.getRewardClaim())) {
            return;
        }
        synchronized (mCredits) {
            // The cache is updated synchronously, so readers see the credit at once. The disk
            // write happens later on a pool thread.
            mCredits.put(credit.getRewardClaim(), credit);
        }
        // flush to persistent storage
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                /* wait here if another thread is already writing credits. */
                synchronized (mWriteLock) {
                    final SharedPreferences.Editor e = mPrefs.edit();
                    e.putString(credit.getRewardClaim(), credit.toJsonString());
                    // commit blocks, which is acceptable here because this runs on a pool thread,
                    // not the caller's.
                    e.commit();
                }
            }
        });
    }


    /**
     * Removes an IncentivizedCredit object from the permanent storage and in the cache by claim id
     *
     * @param rewardClaim Zade claim id
     */
    public void removeCredit(String rewardClaim) {
        try {
            removeCredit(new IncentivizedCredit(rewardClaim));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", e);
        }
    }

    /**
     * Removes an IncentivizedCredit object from the permanent storage and in the cache
     *
     * @param credit Encapsulation object for an AdEngine pending credit
     */
    public void removeCredit(final IncentivizedCredit credit) {
        // Same key rule as saveCredit: a credit without a claim ID cannot be located, so it is
        // ignored.
        if ((credit == null) || TextUtils.isEmpty(credit.getRewardClaim())) {
            return;
        }
        synchronized (mCredits) {
            mCredits.remove(credit.getRewardClaim());
        }
        // flush to persistent storage
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                /* wait here if another thread is already writing credits. */
                synchronized (mWriteLock) {
                    final SharedPreferences.Editor e = mPrefs.edit();
                    e.remove(credit.getRewardClaim());
                    e.commit();
                }
            }
        });
    }

    /**
     * Reads the persisted credits from the shared preferences
     *
     * @return Map with credit claim id as the key and the IncentivizedCredit object as the value
     */
    Map<String, IncentivizedCredit> readCredits() {
        /*
         * No locking here: this is only called while the storage is
         * being constructed, before any write can be scheduled.
         */
        final Map<String, IncentivizedCredit> credits = new HashMap<String, IncentivizedCredit>();
        // Non-string entries are skipped. Unparseable entries are logged and left out of memory
        // but remain in the preferences.
        final Map<String, ?> entries = mPrefs.getAll();
        if (entries != null) {
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                if (value instanceof String) {
                    try {
                        // Key is claim ID, value is serialized credit.
                        credits.put(key, new IncentivizedCredit((String)value));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing IncentivizedCredit", e);
                    }
                }
            }
        }
        return credits;
    }
}
