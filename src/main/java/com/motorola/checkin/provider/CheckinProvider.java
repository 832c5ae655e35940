/*
 * Backs the check-in contract with a SQLite database of three tables, one per content URI, chosen
 * through a UriMatcher. query, update and delete pass straight to that table. insert takes a
 * separate path for each table: events go through insertEvent, which may filter, stamps date and
 * privacy, and then trims; stats go through addStat's running totals; properties replace by tag.
 * query alone adds a device-info fallback for empty property lookups, while the private
 * getProperty reads only stored rows.
 */
package com.motorola.checkin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.checkin.api.Checkin;

import org.json.JSONObject;

/**
 * The check-in store behind the Checkin contract. Events sent with tagType=eventTags are kept only
 * if the EVENT_TAGS property lets them through, and each event carries the PRIV_BITFIELD in force
 * when it was stored. At most EVENT_LIMIT events are kept; the oldest go first. SW_VERSION,
 * DEVICE_INFO and DEVICE_PROPERTIES that no peer has stored are the device's own, from the cloud
 * core's device info.
 */
public class CheckinProvider extends ContentProvider {

    private static final String TAG = "CWCheckin";

    /**
     * Match codes for the three paths. table() and insert() switch on them, and any other URI
     * throws IllegalArgumentException.
     */
    private static final int EVENTS = 1;
    private static final int STATS = 2;
    private static final int PROPERTIES = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(Checkin.AUTHORITY, "events", EVENTS);
        sMatcher.addURI(Checkin.AUTHORITY, "stats", STATS);
        sMatcher.addURI(Checkin.AUTHORITY, "properties", PROPERTIES);
    }

    private DbHelper mDb;

    /**
     * Schema version 1 of checkin.db. events have an autoincrement _id, which the trim query uses
     * to break ties between equal dates. stats and properties are keyed by tag, which the conflict
     * modes in addStat and insert rely on.
     */
    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "checkin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL,"
                    + " name TEXT NOT NULL DEFAULT '', value TEXT NOT NULL DEFAULT '',"
                    + " date INTEGER NOT NULL, privacy INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE stats (tag TEXT PRIMARY KEY, count INTEGER NOT NULL DEFAULT 0,"
                    + " sum REAL NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE properties (tag TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDb = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Selection, projection and sort order pass through unchanged to the table the URI names.
        Cursor c = mDb.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // The fallback is tried only when nothing matched on the properties URI and selection
        // arguments exist. The first argument is taken as the tag, as in Checkin.getProperty's
        // "tag=?" selection. Example: querying SW_VERSION with no stored row yields a one-row
        // cursor holding the softwareVersion from device info.
        String own = c.getCount() == 0 && sMatcher.match(uri) == PROPERTIES && selectionArgs != null
                ? ownProperty(selectionArgs[0]) : null;
        if (own == null) {
            return c;
        }
        // The empty cursor is closed and replaced by a single-row cursor with only a value column,
        // whatever projection was asked for.
        c.close();
        MatrixCursor row = new MatrixCursor(new String[] { "value" });
        row.addRow(new Object[] { own });
        return row;
    }

    /** The property from the cloud core's device info, or null while the core is not running. */
    private static String ownProperty(String tag) {
        // Only DEVICE_PROPERTIES passes true to getDeviceInfoJsonObj and returns its androidProps
        // field; SW_VERSION returns softwareVersion, and DEVICE_INFO returns the whole JSON text.
        // Any other tag returns null before the core is touched.
        boolean props = Checkin.Properties.Tag.DEVICE_PROPERTIES.name().equals(tag);
        boolean version = Checkin.Properties.Tag.SW_VERSION.name().equals(tag);
        if (!props && !version && !Checkin.Properties.Tag.DEVICE_INFO.name().equals(tag)) {
            return null;
        }
        try {
            // Called only for its IllegalStateException, which is taken as the core not running;
            // the caller then keeps the empty cursor.
            BlurServiceMother.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
        JSONObject info = DeviceInfo.getDeviceInfoJsonObj(props);
        if (info == null) {
            return null;
        }
        // optString with a null fallback gives null for a missing key, which also leaves the empty
        // cursor in place.
        return props ? info.optString("androidProps", null)
                : version ? info.optString("softwareVersion", null) : info.toString();
    }

    @Override
    public String getType(Uri uri) {
        // One directory type per table; an unknown URI throws from table().
        return "vnd.android.cursor.dir/vnd.motorola.checkin." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        switch (sMatcher.match(uri)) {
            case EVENTS:
                return insertEvent(db, uri, values);
            case STATS:
                return addStat(db, values);
            case PROPERTIES:
                // CONFLICT_REPLACE on the tag primary key overwrites an existing property. The
                // returned URI ends in the tag, not a row id.
                db.insertWithOnConflict("properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return Uri.withAppendedPath(uri, values.getAsString("tag"));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update use the caller's selection on the mapped table with no filtering,
        // trimming or fallback.
        return mDb.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    private Uri insertEvent(SQLiteDatabase db, Uri uri, ContentValues values) {
        String tag = values.getAsString("tag");
        String name = values.getAsString("name");
        // The tag-list check runs only when the insert URI carries tagType=eventTags. A plain
        // insert, such as the three-argument Checkin.logEvent, is never checked.
        if ("eventTags".equals(uri.getQueryParameter("tagType"))
                && !isAllowed(getProperty(db, Checkin.Properties.Tag.EVENT_TAGS), tag, name)) {
            Log.d(TAG, "CheckinProvider: event " + tag + " not in the allowed event tags, dropped");
            return null;
        }
        // Changes are made on a copy, leaving the caller's ContentValues as they were.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        // Null value or name is removed so the column DEFAULT '' applies; an explicit null would
        // break NOT NULL, and db.insert would return -1.
        if (row.get("value") == null) {
            row.remove("value");
        }
        if (row.get("name") == null) {
            row.remove("name");
        }
        // privacy records the PRIV_BITFIELD in force at insert time; a missing or non-numeric
        // property stores 0.
        row.put("privacy", parseLong(getProperty(db, Checkin.Properties.Tag.PRIV_BITFIELD), 0));
        long id = db.insert("events", null, row);
        if (id < 0) {
            return null;
        }
        // A missing or unparsable EVENT_LIMIT gives -1, which skips trimming.
        long limit = parseLong(getProperty(db, Checkin.Properties.Tag.EVENT_LIMIT), -1);
        if (limit >= 0) {
            // Keeps the limit newest rows by date, with ties kept by higher _id, and deletes the
            // rest. Example: limit 3 with dates 10, 20, 20, 30 keeps 30 and both 20s, and drops
            // 10.
            db.delete("events", "_id NOT IN (SELECT _id FROM events ORDER BY date DESC, _id DESC LIMIT ?)",
                    new String[] { Long.toString(limit) });
        }
        return ContentUris.withAppendedId(Checkin.Events.CONTENT_URI, id);
    }

    /** Adds count and sum to the tag's row (negative values take them off). */
    private Uri addStat(SQLiteDatabase db, ContentValues values) {
        String tag = values.getAsString("tag");
        Long count = values.getAsLong("count");
        Double sum = values.getAsDouble("sum");
        // The insert-if-absent and the increment commit together, and the row for a new tag exists
        // before UPDATE adds to it.
        db.beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("tag", tag);
            // CONFLICT_IGNORE leaves an existing row untouched; a new row starts at the DEFAULT 0
            // count and sum.
            db.insertWithOnConflict("stats", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            // A missing count or sum adds 0. Example: row (5, 2.5) plus count 2 and sum -1.0
            // becomes (7, 1.5).
            db.execSQL("UPDATE stats SET count = count + ?, sum = sum + ? WHERE tag = ?",
                    new Object[] { count == null ? 0 : count, sum == null ? 0 : sum, tag });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return Uri.withAppendedPath(Checkin.Stats.CONTENT_URI, tag);
    }

    /**
     * allowed is null or "." (every tag), or a comma list of "TAG" (every name), "TAG:a:b" (only
     * names a and b) or "TAG:-a" (every name but a).
     */
    static boolean isAllowed(String allowed, String tag, String name) {
        // Only the first entry whose tag matches exactly decides. Example with "A:x:-y,B": tag A
        // name x passes, name y fails, and name z fails because a positive name is listed. Tag B
        // passes, and tag C fails.
        if (allowed == null || allowed.equals(".")) {
            return true;
        }
        for (String entry : allowed.split(",")) {
            String[] parts = entry.trim().split(":");
            if (!parts[0].equals(tag)) {
                continue;
            }
            if (parts.length == 1) {
                return true;
            }
            boolean onlyExclusions = true;
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("-")) {
                    if (parts[i].substring(1).equals(name)) {
                        return false;
                    }
                } else {
                    onlyExclusions = false;
                    if (parts[i].equals(name)) {
                        return true;
                    }
                }
            }
            // With only exclusions listed, any name not excluded passes; once any positive name is
            // listed, unlisted names fail.
            return onlyExclusions;
        }
        return false;
    }

    /**
     * Reads a stored property only, without the device-info fallback that query() adds.
     */
    private static String getProperty(SQLiteDatabase db, Checkin.Properties.Tag tag) {
        Cursor c = db.query("properties", new String[] { "value" }, "tag=?",
                new String[] { tag.name() }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Surrounding spaces are trimmed first; null, empty or non-numeric text gives def.
     */
    private static long parseLong(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
            case EVENTS:
                return "events";
            case STATS:
                return "stats";
            case PROPERTIES:
                return "properties";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
