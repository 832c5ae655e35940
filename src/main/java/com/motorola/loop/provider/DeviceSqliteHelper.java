/*
 * Creates and migrates the SQLite file holding the devices table, currently at schema version 5.
 * Creation, upgrade and downgrade all run through onUpgrade, whose switch on the old version falls
 * through so that each step is followed by every later one. onCreate enters at 0 and builds the
 * table, trigger and all added columns. A downgrade enters at -1, which drops the table and
 * rebuilds it, and an upgrade from version 3 runs only the steps for 3 and 4. onOpen turns on
 * foreign key checks for each writable connection.
 */
package com.motorola.loop.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.util.Log;

/**
 * SQLite table helper
 */
public class DeviceSqliteHelper extends SQLiteOpenHelper {
    private static final String TAG = "LoopUI." + DeviceSqliteHelper.class.getSimpleName();

    public DeviceSqliteHelper(Context context) {
        // The version 5 passed here must equal the last case in onUpgrade plus one and the target
        // that onCreate passes.
        super(context, "loop-devices.db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 5);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "Downgrade not supported, wiping & starting over");
        // -1 matches no case in onUpgrade, so it lands in default, which drops the existing data
        // and recreates the current schema.
        onUpgrade(db, -1, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading DB from V" + oldVersion + " to V" + newVersion);

        switch (oldVersion) {
            // No case has a break: each entry point runs its own step and every later one, ending
            // at version 5.
            default:
                Log.e(TAG, "Unknown starting version (" + oldVersion + ")... Recreating from scratch.");
                // Dropping the table also drops its trigger, so case 0 can recreate both without a
                // name clash.
                db.execSQL("DROP TABLE IF EXISTS devices");
            case 0:
                db.execSQL("CREATE TABLE devices ( "
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "friendly_name TEXT DEFAULT NULL, "
                        + "product_name TEXT NOT NULL, "
                        + "product_specific_id TEXT NOT NULL, "
                        + "product_specific_name TEXT DEFAULT NULL, "
                        + "pair_state TEXT DEFAULT NULL, "
                        + "setup_required TEXT NOT NULL DEFAULT 'true', "
                        + "last_seen_date DATETIME, "
                        + "bundle_fast TEXT DEFAULT NULL, "
                        + "bundle_slow TEXT DEFAULT NULL, "
                        + "bundle_product TEXT DEFAULT NULL, "
                        + "change_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                        + "add_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);");
                // Keeps change_date current on every row update; on insert both change_date and
                // add_date take their first value from the column defaults.
                db.execSQL("CREATE TRIGGER update_devices_time_trigger  "
                                + "AFTER UPDATE ON devices "
                                + "FOR EACH ROW "
                                + " BEGIN"
                                + "     UPDATE devices   "
                                + " SET change_date = CURRENT_TIMESTAMP   "
                                + " WHERE " + BaseColumns._ID + " = old." + BaseColumns._ID + ";"
                                + "  END"

                );

            case 1:
                // Moving from version 1 to 2 copies the connection state out of each row's
                // bundle_fast JSON into this new column; on a freshly created table the loop finds
                // no rows.
                db.execSQL("ALTER TABLE devices ADD COLUMN connect_state TEXT DEFAULT NULL;");
                // Populate the connection state from the fast bundle
                Cursor cursor = null;
                try {
                    cursor = db.query("devices", null, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        String jsonBundle = cursor.getString(cursor.getColumnIndexOrThrow("bundle_fast"));
                        // A null bundle_fast string makes Gson return null, and JSON without
                        // connectionState leaves that field null; either way the row keeps a NULL
                        // connect_state.
                        FastBundle1to2Upgrade bundle = new Gson().fromJson(jsonBundle, FastBundle1to2Upgrade.class);
                        if (bundle != null && bundle.connectionState != null){
                            ContentValues cvs = new ContentValues();
                            cvs.put("connect_state", bundle.connectionState.name());
                            // The enum's name() is stored, for example CONNECTED, so readers map
                            // it back with valueOf.
                            db.update("devices", cvs, BaseColumns._ID + "=?", new String[]{id + ""});

                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            case 2:
                db.execSQL("ALTER TABLE devices ADD COLUMN sticky INTEGER DEFAULT 0;");
            case 3:
                db.execSQL("ALTER TABLE devices ADD COLUMN parent_id INTEGER DEFAULT NULL;");
            case 4:
                db.execSQL("ALTER TABLE devices ADD COLUMN enaber_conn_state TEXT DEFAULT NULL;");
        }
    }

    /**
     * Minimal shape for reading only connectionState from the old fast bundle JSON; Gson ignores
     * the other keys.
     */
    private class FastBundle1to2Upgrade {
        public ConnectionState connectionState;
    }
}
