/*
 * Owns one SQLite file that queues ad events for delivery, plus tables for reward credits and
 * key-value client storage. DatabaseHelper builds the schema from column definitions and, on a
 * version upgrade, drops every table and rebuilds it, discarding the data. open must run before
 * any query: it fetches the writable database and starts a transaction that stays open until
 * close. close ends that transaction, committing only if setTransactionSuccessful was called in
 * between. The event methods read rows into AdEvent objects and update or delete them by id,
 * binding at most 100 ids per statement.
 */
package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ZMobileAdsDatabase {

    private static final String LOG_TAG = "ZMobileAdsDatabase";

    // maximum number of ids bound into a single IN (...) clause
    private static final int MAX_BATCH_SIZE = 100;

    /**
     * ALL_TABLE_NAMES drives both the upgrade drops and deleteAll, so a new table has to be added
     * to it as well as created.
     */
    private interface DbTables {
        String INCENTIVIZED_CREDITS_TABLE = "incentivized_credit";
        String EVENTS_TABLE = "events";
        String CLIENT_STORAGE_TABLE = "client_storage_service";

        String[] ALL_TABLE_NAMES = new String[]{INCENTIVIZED_CREDITS_TABLE, EVENTS_TABLE, CLIENT_STORAGE_TABLE};
    }

    private interface IncentivizedCreditDbFields {
        String AD_SLOT_NAME = "adSlotName";
        String REWARD_CLAIM = "w2eRewardClaim";
        String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        String PROVIDER_PAYLOAD = "w2eProviderPayload";
        String PROVIDER_SIGNATURE = "w2eProviderPayloadSignature";
        String NOTIFICATION_COUNT = "notificationCount";
        String IMPRESSION_ID = "impressionId";
    }

        /**
         * The name column is the primary key, so each name holds at most one value; the expiry
         * column has no NOT NULL and may be empty.
         */
        private interface ClientStorageDbFields {

        String NAME = "name";
        String VALUE = "value";
        String EXPIRY_DATE = "expiry_date";

    }

    private final Context mContext;
    /**
     * Null until open runs; every query method uses it directly, so calling one before open
     * throws.
     */
    private SQLiteDatabase mDb;
    private final SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * When this number exceeds the installed version, onUpgrade runs and wipes all stored
         * events, credits and storage entries.
         */
        private static final int DATABASE_VERSION = 114;
        private static final String DATABASE_NAME = "mobileads.sqlite";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabaseTables(db);
        }

        private void createDatabaseTables(SQLiteDatabase db) {
            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Creating database " + DATABASE_NAME);
            }

            createTable(db, DbTables.INCENTIVIZED_CREDITS_TABLE,
                    new FieldDef(IncentivizedCreditDbFields.AD_SLOT_NAME, FieldType.TEXT, "NOT NULL"),
                    new FieldDef(IncentivizedCreditDbFields.REWARD_CLAIM, FieldType.TEXT, "NOT NULL"),
                    new FieldDef(IncentivizedCreditDbFields.REWARD_CLAIM_SIGNATURE, FieldType.TEXT, "NOT NULL"),
                    new FieldDef(IncentivizedCreditDbFields.PROVIDER_PAYLOAD, FieldType.TEXT, "NOT NULL"),
                    new FieldDef(IncentivizedCreditDbFields.PROVIDER_SIGNATURE, FieldType.TEXT, "NOT NULL"),
                    new FieldDef(IncentivizedCreditDbFields.NOTIFICATION_COUNT, FieldType.INTEGER),
                    new FieldDef(IncentivizedCreditDbFields.IMPRESSION_ID, FieldType.TEXT, "NOT NULL"));

            // _id is an INTEGER PRIMARY KEY, which SQLite uses as the row id, so insert assigns an
            // id when none is supplied; pending and attempts start at 0.
            createTable(db, DbTables.EVENTS_TABLE,
                    new FieldDef(BaseColumns._ID, FieldType.INTEGER, new String[]{"NOT NULL", "PRIMARY KEY"}),
                    new FieldDef("customFields", FieldType.TEXT, "NOT NULL"),
                    new FieldDef("pending", FieldType.BOOLEAN, new String[]{"NOT NULL", "DEFAULT 0"}),
                    new FieldDef("attempts", FieldType.INTEGER, new String[]{"NOT NULL", "DEFAULT 0"}));

                createTable(db, DbTables.CLIENT_STORAGE_TABLE,
                        new FieldDef(ClientStorageDbFields.NAME, FieldType.TEXT, new String[]{"NOT NULL", "PRIMARY KEY"}),
                        new FieldDef(ClientStorageDbFields.VALUE, FieldType.TEXT, "NOT NULL"),
                        new FieldDef(ClientStorageDbFields.EXPIRY_DATE, FieldType.NUMERIC));

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Created database " + DATABASE_NAME);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG,
                        "Upgrading ZMobileAds database from version " + oldVersion + " to " + newVersion
                                + ", which will destroy all old data");
            }

            for (String tableName : DbTables.ALL_TABLE_NAMES) {
                // IF EXISTS lets the loop run even for a table that was never created; the tables
                // are then rebuilt empty.
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s; ", DatabaseUtils.sqlEscapeString(tableName)));
            }

            createDatabaseTables(db);

        }

        /**
         * BOOLEAN is not an SQLite type name, so createTable writes it as TINYINT(1); the other
         * constants are written by their names.
         */
        private enum FieldType {
            TEXT, INTEGER, NUMERIC, DOUBLE, BOOLEAN
        }

        private static class FieldDef {
            public FieldDef(String fieldName, FieldType fieldType) {
                this(fieldName, fieldType, new String[0]);
            }

            public FieldDef(String fieldName, FieldType fieldType, String fieldParam) {
                this(fieldName, fieldType, new String[]{fieldParam});
            }

            public FieldDef(String fieldName, FieldType fieldType, String[] fieldParams) {
                this.fieldName = fieldName;
                this.fieldType = fieldType;
                this.fieldParams = fieldParams;
            }

            public String fieldName;
            public FieldType fieldType;
            public String[] fieldParams;
        }

        /**
         * Builds one column clause per FieldDef and joins them with commas; for example attempts,
         * INTEGER, {NOT NULL, DEFAULT 0} becomes "attempts INTEGER NOT NULL DEFAULT 0". IF NOT
         * EXISTS means a repeat call leaves an existing table and its columns unchanged.
         */
        private static void createTable(SQLiteDatabase db, String tableName, FieldDef... fields) {
            StringBuilder columnsStr = new StringBuilder();

            for (FieldDef fieldDef : fields) {
                if (columnsStr.length() != 0) {
                    columnsStr.append(",");
                }

                String fieldType;
                if (FieldType.BOOLEAN == fieldDef.fieldType) {
                    fieldType = "TINYINT(1)";
                } else {
                    fieldType = fieldDef.fieldType.name();
                }

                StringBuilder fieldParamsStr = new StringBuilder();
                for (String fieldParam : fieldDef.fieldParams) {
                    fieldParamsStr.append(" " + fieldParam);
                }

                columnsStr.append(fieldDef.fieldName + " " + fieldType + fieldParamsStr.toString());
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columnsStr.toString() + ");");

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Created table " + tableName);
            }
        }
    }

        public ZMobileAdsDatabase(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * Every statement until close runs inside this transaction, so the writes are kept only if
     * setTransactionSuccessful is called before close.
     */
    public ZMobileAdsDatabase open() throws SQLException {
        // acquire a writable database
        mDb = mOpenHelper.getWritableDatabase();

        // Set the database into EXCLUSIVE mode
        mDb.beginTransaction();

        return this;
    }

    /**
     * Marks the open transaction for commit; without this call, close rolls back every write since
     * open.
     */
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Ends the transaction before closing the helper so the commit or rollback happens first; a
     * full disk or other SQL error at that point is logged, not thrown. Without open, or on a
     * second call, nothing is done.
     */
    public void close() {
        if (mDb != null && mDb.isOpen()) {
            if (mDb.inTransaction()) {
                try {
                    mDb.endTransaction();
                } catch (SQLiteFullException e) {
                    AdLog.v(LOG_TAG, "Could not end transaction because database or disk is full");
                } catch (SQLException e) {
                    AdLog.v(LOG_TAG, "SQL Exception: " + e.getMessage());
                }
            }
            mOpenHelper.close();
        }
    }

    /**
     * Returns events whose pending flag is 0. A row that AdEvent cannot parse as JSON is skipped.
     * A runtime error while reading stops the scan but keeps the rows read so far. The cursor is
     * closed in finally.
     */
    public List<AdEvent> getAllNonPendingEvents() {
        List<AdEvent> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mDb
                    .query(DbTables.EVENTS_TABLE, new String[] {"*"}, "pending = 0", null, null, null,
                            null);
            try {
                while (cursor.moveToNext()) {
                    try {
                        AdEvent event = new AdEvent(cursor);
                        list.add(event);
                    } catch (JSONException e) {
                        AdLog.e(LOG_TAG, "Could not parse event from store, will ignore", e);
                    }
                }
            } catch (RuntimeException e) {
                AdLog.e(LOG_TAG, "Problem while querying for non pending events", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Same reading and error rules as getAllNonPendingEvents, but with no filter on the pending
     * flag.
     */
    public List<AdEvent> getAllEvents() {
        List<AdEvent> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mDb.query(DbTables.EVENTS_TABLE, new String[] {"*"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    try {
                        AdEvent event = new AdEvent(cursor);
                        list.add(event);
                    } catch (JSONException e) {
                        AdLog.e(LOG_TAG, "Could not parse event from store, will ignore", e);
                    }
                }
            } catch (RuntimeException e) {
                AdLog.e(LOG_TAG, "Problem while querying for non pending events", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Counts every event row, pending or not.
     */
    public long getEventCount() {
        return DatabaseUtils.queryNumEntries(mDb, DbTables.EVENTS_TABLE);
    }

    /**
     * Sets the pending flag on the given events by id, in chunks of up to 100. For example, 250
     * events run three updates with 100, 100 and 50 placeholders. Returns the total rows changed,
     * or 0 for a null or empty list; ids no longer stored match nothing.
     */
    public int updatePendingOnEvents(List<AdEvent> events, boolean pending) {
        int rowsAffected = 0;

        ContentValues values = new ContentValues();
        // The boolean is bound as 1 or 0, matching the pending = 0 and pending = 1 filters used
        // elsewhere.
        values.put("pending", pending);

        if (events != null && events.size() > 0) {
            Iterator<AdEvent> iterator = events.iterator();
            List<String> argsBatch = new ArrayList<>(MAX_BATCH_SIZE);
            while (iterator.hasNext()) {
                int batchSize = 0;
                while (batchSize < MAX_BATCH_SIZE && iterator.hasNext()) {
                    AdEvent event = iterator.next();
                    batchSize++;
                    argsBatch.add(String.valueOf(event.getId()));
                }

                // The number of placeholders must equal the number of bound ids, so it uses this
                // chunk's batchSize, which is at least 1 because the outer loop only runs while
                // events remain.
                String whereClause = String.format(Locale.US, "%s IN (%s)", BaseColumns._ID, makePlaceholders(batchSize));
                rowsAffected += mDb.update(DbTables.EVENTS_TABLE, values, whereClause, argsBatch.toArray(new String[0]));
                argsBatch.clear();
            }
        }

        return rowsAffected;
    }

    /**
     * Writes each event's attempt count; since one UPDATE sets one value, events with equal counts
     * are grouped. A new update starts whenever the next count differs, so equal counts share a
     * statement only if the sort leaves them next to each other. For example, counts 1,1,2 in that
     * order give one update of two ids to 1, then one update of one id to 2. events must be
     * non-null, and it is reordered in place. An empty list returns 0.
     */
    public int updateEventAttemptCount(List<AdEvent> events) {
        int rowsAffected = 0;

        ContentValues values = new ContentValues();
        Collections.sort(events, AdEvent.ATTEMPT_COMPARATOR);

        List<String> argsBatch = new ArrayList<>(MAX_BATCH_SIZE);
        int i = 0;
        while (i < events.size()) {
            int attemptCount = events.get(i).getAttemptCount();
            values.put("attempts", attemptCount);

            // The first event of each pass always matches attemptCount, so every pass adds at
            // least one id. i moves only past added events, so the next pass starts at the event
            // that ended the run or overflowed the batch.
            while (i < events.size() && argsBatch.size() < MAX_BATCH_SIZE) {
                AdEvent event = events.get(i);
                if (event.getAttemptCount() != attemptCount) {
                    break;
                }
                argsBatch.add(String.valueOf(event.getId()));
                i++;
            }

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "SET attempts = " + attemptCount + " on "
                        + argsBatch.size() + " events with IDs: " + TextUtils.join(" ", argsBatch.toArray(new String[0])));
            }

            String whereClause = String
                    .format(Locale.US, "%s IN (%s)", BaseColumns._ID, makePlaceholders(argsBatch.size()));
            rowsAffected += mDb.update(DbTables.EVENTS_TABLE, values, whereClause, argsBatch.toArray(new String[0]));
            argsBatch.clear();
        }

        return rowsAffected;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insertEvent(AdEvent event) {
        return mDb.insert(DbTables.EVENTS_TABLE, null, event.serializeToDb());
    }

    /**
     * Removes all rows but keeps the schema; since it runs inside the open transaction, the rows
     * are gone only after a commit.
     */
    public void deleteAll() {
        for (String tableName : DbTables.ALL_TABLE_NAMES) {
            mDb.delete(tableName, null, null);
        }
    }

    /**
     * Deletes the given events only while they are still marked pending, so an event whose flag
     * was reset stays queued. Batching and return value follow updatePendingOnEvents.
     */
    public int deletePendingEvents(List<AdEvent> events) {
        int rowsAffected = 0;

        if (events != null && events.size() > 0) {
            Iterator<AdEvent> iterator = events.iterator();
            List<String> argsBatch = new ArrayList<>(MAX_BATCH_SIZE);
            while (iterator.hasNext()) {
                int batchSize = 0;
                while (batchSize < MAX_BATCH_SIZE && iterator.hasNext()) {
                    AdEvent event = iterator.next();
                    batchSize++;
                    argsBatch.add(String.valueOf(event.getId()));
                }

                String whereClause = String
                        .format(Locale.US, "%s IN (%s) AND %s = 1", BaseColumns._ID, makePlaceholders(batchSize),
                                "pending");
                rowsAffected += mDb.delete(DbTables.EVENTS_TABLE, whereClause, argsBatch.toArray(new String[0]));
                argsBatch.clear();
            }
        }

        return rowsAffected;
    }

    
    /**
     * Returns len question marks separated by commas; for example, 3 gives "?,?,?". Every caller
     * passes at least 1.
     */
    private static String makePlaceholders(int len) {
        if (len == 1) {
            return "?";
        }

        StringBuilder sb = new StringBuilder(len * 2);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
