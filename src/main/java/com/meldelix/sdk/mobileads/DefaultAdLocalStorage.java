/*
 * Stores ad events through a ZMobileAdsDatabase and keeps an in-memory count of them, capped by
 * the configuration's event record maximum. Each instance method takes mSynchLock, opens the
 * database and performs one operation. It marks the work successful only on the expected result
 * and closes the database in a finally block; a SQLException is logged and the work is not marked.
 * start creates the database and, on the given handler thread, clears the pending flag on every
 * stored event and then reloads the count. Static methods keep the last full-screen and banner
 * impression details, cached in memory and persisted as strings in SharedPreferences.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DefaultAdLocalStorage implements AdLocalStorage {
    private static final String LOG_TAG = DefaultAdLocalStorage.class.getSimpleName();
    private static final String OPEN_DB_ERROR = "Could not open database";

    /**
     * The preferences file name and the two keys. Each key constant also serves as the monitor for
     * its static accessors, so full-screen and banner details lock separately.
     */
    private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
    private static final String LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY = "fullscreenImpressionDetails";
    private static final String LAST_BANNER_IMPRESSION_DETAILS_KEY = "bannerImpressionDetails";

    /**
     * Static, so there is one cache per process shared by every instance. Filled lazily from
     * SharedPreferences or directly by the setters.
     */
    private static AdImpressionDetails sLastFullScreenImpressionDetails;
    private static AdImpressionDetails sLastBannerImpressionDetails;
    private static SharedPreferences sSharedPreferences;

    private ZMobileAdsDatabase mDb;
    private final Object mSynchLock = new Object();
    private final HandlerThread mHandlerThread;
    private AdConfiguration mConfig;
    private Handler mHandler;
    /**
     * Running count used to enforce the event record cap without querying the database. start
     * reloads it from the database, and addEvent and deleteEvents adjust it.
     */
    private long mEventCount = 0;

    DefaultAdLocalStorage(AdConfiguration config, HandlerThread handlerThread) {
        mConfig = config;
        mHandlerThread = handlerThread;
    }

    @Override
    public void start(Context appContext, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {
        // An existing database object is kept, so a repeated start reuses it. After destroy, a new
        // one is created.
        if (mDb == null) {
            mDb = new ZMobileAdsDatabase(appContext);
        }
        if (mHandlerThread != null) {
            mHandler = new Handler(mHandlerThread.getLooper());
            // Runs on the handler thread, in order: pending flags left from earlier are cleared
            // before the count is read. With no handler thread, neither step runs and the count
            // stays at zero.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetAllEvents();
                    syncEventCount();
                }
            });
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
        // Only drops the database reference. start must run again before any event method is
        // called.
        mDb = null;
    }

    @Override
    public void addEvent(AdEvent event) {
        // Events that are null, already have an id, or would exceed the cap are dropped silently.
        // With a maximum of 100 and mEventCount at 100, the event is not stored and keeps a null
        // id.
        if (event != null && event.getId() == null && mEventCount < mConfig.getEventRecordMax()) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    long id = mDb.insertEvent(event);
                    // An id of -1 means the insert failed. The event then keeps a null id and the
                    // count is unchanged.
                    if (id != -1) {
                        event.setId(id);
                        mEventCount += 1;
                        mDb.setTransactionSuccessful();
                    }
                } catch (SQLException e) {
                    AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
                } finally {
                    mDb.close();
                }
            }
        }
    }

    @Override
    public void deleteEvents(List<AdEvent> events) {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                int deleteCount = mDb.deletePendingEvents(events);
                // The count drops and the work is marked successful only when every event was
                // deleted. Deleting 4 of 5 events leaves mEventCount as it was.
                if (deleteCount == events.size()) {
                    mEventCount -= deleteCount;
                    mDb.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, "Could not deleteEvents", e);
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public List<AdEvent> getNonPendingEvents() {
        List<AdEvent> events = null;
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // events stays null when the database throws, so callers can receive null instead
                // of a list.
                events = mDb.getAllNonPendingEvents();
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                mDb.close();
            }
        }
        return events;
    }

    @Override
    public void setEventsPending(List<AdEvent> events) {
        if (events != null) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    // Sets pending to true; resetEvents and resetAllEvents set it back to false.
                    mDb.updatePendingOnEvents(events, true);
                    mDb.setTransactionSuccessful();
                } catch (SQLException e) {
                    AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
                } finally {
                    mDb.close();
                }
            }
        }
    }

    @Override
    public void resetEvents(List<AdEvent> events) {
        if (events != null) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    mDb.updatePendingOnEvents(events, false);
                    mDb.setTransactionSuccessful();
                } catch (SQLException e) {
                    AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
                } finally {
                    mDb.close();
                }
            }
        }
    }

    @Override
    public void resetAllEvents() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // Reads every stored event and writes pending back to false on all of them within
                // one open and close.
                mDb.updatePendingOnEvents(mDb.getAllEvents(), false);
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public void updateEventAttemptCount(List<AdEvent> events) {
        // The list must not be null. Events without an id were never stored and go through
        // addEvent, which takes the same lock again; Java monitors are reentrant, so this does not
        // deadlock. Only stored events go into the batch update.
        List<AdEvent> updatedEvents = new ArrayList<>(events.size());
        Iterator<AdEvent> iterator = events.iterator();
        synchronized (mSynchLock) {
            while (iterator.hasNext()) {
                AdEvent currentEvent = iterator.next();
                if (currentEvent.getId() == null) {
                    addEvent(currentEvent);
                } else {
                    updatedEvents.add(currentEvent);
                }
            }

            if (!updatedEvents.isEmpty()) {
                try {
                    mDb.open();
                    // Success is marked only when at least one row was updated. An empty batch
                    // never opens the database at all.
                    if (mDb.updateEventAttemptCount(updatedEvents) != 0) {
                        mDb.setTransactionSuccessful();
                    }
                } catch (SQLException e) {
                    AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
                } finally {
                    mDb.close();
                }
            }
        }
    }

    private void syncEventCount() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // Read-only, so nothing is marked successful. The stored row count replaces
                // whatever addEvent and deleteEvents had counted.
                mEventCount = mDb.getEventCount();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                mDb.close();
            }
        }
    }

    public static AdImpressionDetails getLastFullScreenAdImpressionDetails(Context context) {
        synchronized (LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY) {
            // The first call loads and parses the stored string, and later calls return the cached
            // object. When nothing is stored, null is returned and the cache stays empty, so the
            // next call reads preferences again.
            if (sLastFullScreenImpressionDetails == null) {
                String impressionDetailsAsString = getSharedPreferences(context).getString(
                        LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY, null);

                if (impressionDetailsAsString == null) {
                    // in case we don't have impression details yet
                    // (fresh install or after user cleared app data)
                    return null;
                }

                sLastFullScreenImpressionDetails = new AdImpressionDetails(impressionDetailsAsString);
            }

            return sLastFullScreenImpressionDetails;
        }
    }

    public static void setLastFullScreenAdImpressionDetails(Context context, AdImpressionDetails lastFullScreenImpressionDetails) {
        synchronized (LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY) {
            // The cache is replaced before the write, so a reader after this call sees the new
            // value at once.
            sLastFullScreenImpressionDetails = lastFullScreenImpressionDetails;

            // Storing impression details to shared preferences
            persistImpressionDetail(context, LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY,
                    sLastFullScreenImpressionDetails);
        }
    }

    public static AdImpressionDetails getLastBannerAdImpressionDetails(Context context) {
        synchronized (LAST_BANNER_IMPRESSION_DETAILS_KEY) {
            // Same lazy load as the full-screen details, under the banner key and its own monitor.
            if (sLastBannerImpressionDetails == null) {
                String impressionDetailsAsString = getSharedPreferences(context).getString(
                        LAST_BANNER_IMPRESSION_DETAILS_KEY, null);

                if (impressionDetailsAsString == null) {
                    // in case we don't have impression details yet
                    // (fresh install or after user cleared app data)
                    return null;
                }

                sLastBannerImpressionDetails = new AdImpressionDetails(impressionDetailsAsString);
            }

            return sLastBannerImpressionDetails;
        }
    }

    public static void setLastBannerAdImpressionDetails(Context context, AdImpressionDetails lastBannerAdImpressionDetails) {
        synchronized (LAST_BANNER_IMPRESSION_DETAILS_KEY) {
            sLastBannerImpressionDetails = lastBannerAdImpressionDetails;

            // Storing impression details to shared preferences
            persistImpressionDetail(context, LAST_BANNER_IMPRESSION_DETAILS_KEY,
                    sLastBannerImpressionDetails);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Bound to the first context passed in; later contexts are ignored.
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        return sSharedPreferences;
    }

    private static void persistImpressionDetail(Context context,
                                                String key,
                                                AdImpressionDetails impressionDetails) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // Stored in the details' toString form, which the getters parse back through the String
        // constructor, so the details must not be null. apply writes to disk asynchronously.
        editor.putString(key, impressionDetails.toString());

        editor.apply();
    }
}
