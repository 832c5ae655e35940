/*
 * Keeps the app's SQLite store of step rows, passive readings (steps, calories, heart rate) and
 * averages, and tells watchers when it changes. getInstance hands out one shared helper, and its
 * insert, delete and update each run in their own transaction and call
 * ObservableCursor.notifyObservers before committing. CursorFactory wraps every cursor the helper
 * makes in an ObservableCursor. A ContentObserver registered on any cursor therefore joins one
 * static set and hears about writes to every table. Observer subclasses receive those changes on
 * their handler's thread, throttled to one onContentChange per two seconds, and a change that
 * arrives inside that window is delivered once when it ends.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class Database extends SQLiteOpenHelper {

    private static final String DB_NAME = "omni.db";
    /**
     * Stored in the database file; when the stored number is lower, onUpgrade runs with it as
     * oldVersion, and when higher, onDowngrade runs.
     */
    private static final int DB_VERSION = 5;

    public static final String TABLE_STEPS = "steps";
    public static final String TABLE_AVERAGES = "averages";
    public static final String TABLE_PASSIVE_DATA = "passive_data";

    public static final String COL_ID = "_id";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_STEPS = "steps";
    public static final String COL_CALORIES = "calories";
    public static final String COL_RMR_CALORIES = "rmr_calories";
    public static final String COL_DISTANCE = "distance";
    public static final String COL_HEALTHY_MINUTES = "healthy_minutes";
    public static final String COL_FRESH_BOOT = "fresh_boot";
    public static final String COL_HEART_RATE = "heart_rate";
    public static final String COL_HEART_RATE_CONFIDENCE = "heart_rate_confidence";
    public static final String COL_NUM_DAYS = "num_days";
    public static final String COL_LAST_CHANGED = "last_changed";

    private Database(Context context) {
        // Passing a CursorFactory makes every cursor this helper's database returns an
        // ObservableCursor.
        super(context, DB_NAME, new CursorFactory(), DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both create calls share one transaction; if either throws, endTransaction without
        // setTransactionSuccessful rolls both back.
        db.beginTransaction();
        try {
            // We support step data and heart rate data
            createTables(db);
            createAveragesTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.LogD("Upgrading db from version " + oldVersion + " to " + newVersion, null);
        // Each case falls through so that all later upgrade steps are applied as well
        switch (oldVersion) {
            // A version 1 store is dropped and rebuilt empty, including a heart_rate table that
            // createTables does not make; the fall-through then adds averages.
            case 1:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEPS);
                db.execSQL("DROP TABLE IF EXISTS " + "heart_rate");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PASSIVE_DATA);
                createTables(db);
            case 2:
                // Stores from version 2 gain the averages table.
                createAveragesTable(db);
            case 3:
                // Every step row's steps, calories and distance become Integer.MIN_VALUE, the
                // marker that getDailyStepsData in Utils reads as 0 while clearing its valid flag;
                // timestamps and healthy minutes are kept.
                db.execSQL("UPDATE " + TABLE_STEPS + " SET " + COL_STEPS + " = " +
                        Integer.toString(Integer.MIN_VALUE) + ", " + COL_CALORIES +
                        " = " + Integer.toString(Integer.MIN_VALUE) + ", " +
                        COL_DISTANCE + " = " + Integer.toString(Integer.MIN_VALUE));
            case 4:
                // Averages rows are emptied while the table itself is kept.
                db.execSQL("DELETE FROM " + TABLE_AVERAGES);
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.LogD("Downgrading db from version " + oldVersion + " to " + newVersion, null);
    }

    private void createTables(SQLiteDatabase db) {
        // The steps and passive tables are created without IF NOT EXISTS, so this may run only
        // where they are absent: in onCreate, or in case 1 of onUpgrade after the DROP statements.
        db.execSQL("CREATE TABLE " + TABLE_STEPS + "(" +
                COL_ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                COL_TIMESTAMP + " INTEGER, " +
                COL_STEPS + " INTEGER, " +
                COL_CALORIES + " INTEGER, " +
                COL_DISTANCE + " INTEGER, " +
                COL_HEALTHY_MINUTES + " INTEGER, " +
                COL_FRESH_BOOT + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PASSIVE_DATA + "(" +
                COL_ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                COL_TIMESTAMP + " INTEGER, " +
                COL_STEPS + " INTEGER, " +
                COL_CALORIES + " INTEGER, " +
                COL_HEART_RATE + " INTEGER, " +
                COL_HEART_RATE_CONFIDENCE + " INTEGER, " +
                COL_HEALTHY_MINUTES + " INTEGER)");
    }

    private void createAveragesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AVERAGES + "(" +
                COL_ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                COL_LAST_CHANGED + " INTEGER, " +
                COL_NUM_DAYS + " INTEGER, " +
                COL_STEPS + " INTEGER, " +
                COL_CALORIES + " INTEGER, " +
                COL_DISTANCE + " INTEGER, " +
                COL_HEALTHY_MINUTES + " INTEGER)");
    }

    private static Database sSelf = null;

    /**
     * Built on the first call and reused after that; the context passed to later calls is ignored.
     */
    public static Database getInstance(Context context) {
        if (null == sSelf) {
            sSelf = new Database(context);
        }
        return sSelf;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. An Observer, built with a
     * Handler, gets the change posted to its thread rather than run inside this call.
     */
    public long insert(String table, ContentValues values) {
        long rowId;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            rowId = db.insert(table, null, values);
            ObservableCursor.notifyObservers();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return rowId;
    }

    /**
     * A null whereClause deletes every row of the table. No selection arguments are passed, so
     * values must be written into whereClause itself. Returns the number of rows removed.
     */
    public int delete(String table, String whereClause) {
        int rowsDeleted;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            rowsDeleted = db.delete(table, whereClause, null);
            ObservableCursor.notifyObservers();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return rowsDeleted;
    }

    /**
     * Returns the number of rows changed; observers are told even when that number is 0.
     */
    public int update(String table, ContentValues values, String whereClause) {
        int rowsUpdated;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            rowsUpdated = db.update(table, values, whereClause, null);
            ObservableCursor.notifyObservers();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return rowsUpdated;
    }

    /**
     * The cursor comes from CursorFactory as an ObservableCursor and the caller closes it. Utils
     * appends ORDER BY to selection, which works because the selection ends the built WHERE
     * clause.
     */
    public Cursor query(String table, String[] columns, String selection) {
        Cursor cursor;
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.query(table, columns, selection, null, null, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Registering on any instance adds to one static set, so an observer stays registered beyond
     * this cursor and is called for every write made through Database until it is unregistered.
     */
    public static class ObservableCursor extends CursorWrapper {
        private static final Set<ContentObserver> sObservers = new HashSet<ContentObserver>();

        public ObservableCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            // Adding, removing and the loop in notifyObservers all lock the same set, so iteration
            // never overlaps a change from another thread.
            synchronized (sObservers) {
                sObservers.add(observer);
            }
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            synchronized (sObservers) {
                sObservers.remove(observer);
            }
        }

        public static void notifyObservers() {
            synchronized (sObservers) {
                for (ContentObserver observer: sObservers) {
                    observer.dispatchChange(false, null);
                }
            }
        }
    }

    /**
     * Throttles delivery: the first change runs onContentChange at once and locks for
     * REFRESH_LOCK_PERIOD, and changes while locked only set mRefreshNeeded. When the lock
     * expires, one more dispatch replays them. Changes at 0, 500 and 1500 ms give calls at 0 and
     * 2000 ms, the second with selfChange true, and then a new lock until 4000 ms.
     */
    public static abstract class Observer extends ContentObserver {

        private static final int MSG_REFRESH_LOCK_EXPIRED = 1001;
        private static final long REFRESH_LOCK_PERIOD = 2000;

        private boolean mRefreshLocked = false;
        private boolean mRefreshNeeded = false;

        private final RefreshHandler mRefreshHandler = new RefreshHandler(this);

        public Observer() {
            // new Handler() binds to the constructing thread's Looper, so an Observer must be
            // built on a thread that has one, and onChange runs there. mRefreshHandler binds to
            // the same Looper, so the lock flags are touched only on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (null == mRefreshHandler) {
                Utils.LogE("Ignoring a change on a dead observer", null);
                return;
            }
            if (!mRefreshLocked) {
                mRefreshLocked = true;
                mRefreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_LOCK_EXPIRED,
                        REFRESH_LOCK_PERIOD);

                onContentChange(selfChange);
            } else {
                mRefreshNeeded = true;
            }
        }

        /**
         * Cancels the pending lock expiry so RefreshHandler is not called later. mRefreshLocked is
         * left as it is, so if a lock was running, later changes only set mRefreshNeeded.
         */
        public void stop() {
            mRefreshHandler.removeMessages(MSG_REFRESH_LOCK_EXPIRED);
        }

        public abstract void onContentChange(boolean selfChange);

        private static class RefreshHandler extends Handler {
            /**
             * Held weakly so a queued expiry message does not keep the Observer alive; if the
             * Observer has been collected, the message does nothing.
             */
            private WeakReference<Observer> mObserverRef = null;

            private RefreshHandler(Observer observer) {
                mObserverRef = new WeakReference<Observer>(observer);
            }

            @Override
            public void handleMessage(Message message) {
                Observer observer = mObserverRef.get();
                if (null != observer) {
                    observer.mRefreshLocked = false;
                    if (observer.mRefreshNeeded) {
                        observer.mRefreshNeeded = false;
                        // Goes back through onChange, which now finds the lock clear, calls
                        // onContentChange(true) and starts a new lock.
                        observer.dispatchChange(true, null);
                    }
                }
            }
        }
    }

    public static class CursorFactory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor(
                SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
            // SQLiteCursor is the cursor SQLiteDatabase builds by default; wrapping it is what
            // lets observers register through any query result.
            Cursor cursor = new SQLiteCursor(masterQuery, editTable, query);
            return new ObservableCursor(cursor);
        }
    }
}
