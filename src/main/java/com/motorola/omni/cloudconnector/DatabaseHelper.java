/*
 * Keeps one SQLite database per process with a queue table for each name in TABLES. Each row holds
 * an auto-numbered _id and an items text. getInstance builds the single helper on the application
 * context. query reads rows oldest first, insert adds one row, and delete removes rows that match
 * a raw where clause.
 */
package com.motorola.omni.cloudconnector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queue of wellness posts made while offline, one table per cloud table (OmniDaily, HRPeriodic),
 * each row the items text of one post.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "omni_cloud_queue.db";
    private static final int DB_VERSION = 1;
    /**
     * onCreate makes one table for each name here. SQLiteOpenHelper calls onCreate only when the
     * database file is first created, and onUpgrade is empty at DB_VERSION 1, so a name added
     * later reaches only devices that create the database anew.
     */
    private static final String[] TABLES = { "OmniDaily", "HRPeriodic" };

    private static DatabaseHelper sInstance = null;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton does not hold on to the activity or
            // service passed in.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, items TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] columns, String selection) {
        // AUTOINCREMENT makes _id grow with each insert, so ordering by _id ASC returns queued
        // rows in the order they were inserted. The selection is raw SQL with no arguments.
        return getReadableDatabase().query(table, columns, selection, null, null, null, "_id ASC");
    }

    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public int delete(String table, String whereClause) {
        return getWritableDatabase().delete(table, whereClause, null);
    }
}
