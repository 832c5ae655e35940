/*
 * Stores weather locations and conditions in two SQLite tables in weather.db and exposes them
 * through content URIs. Each table has a directory URI and an item URI ending in a numeric id; an
 * item URI narrows the operation to that _id. Query, insert, update and delete all use the
 * helper's writable database and notify the content resolver when rows change. The helper creates
 * both tables, recreates only conditions when upgrading from version 1 to 2, and drops and
 * recreates both tables on any other upgrade or downgrade.
 */
package com.motorola.loop.dataProviders.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.motorola.loop.utils.Log;

public class WeatherProvider extends ContentProvider {
    private static final String DATABASE_NAME = "weather.db";
    /**
     * Raising this runs onUpgrade on existing databases; lowering it runs onDowngrade, which
     * discards all rows.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * "#" matches only a numeric last segment; URIs that match none of the paths give NO_MATCH,
     * which every switch below leaves unhandled.
     */
    private static final UriMatcher mUriMatcher;
    private static final int MATCH_LOCATIONS_DIR = 2;
    private static final int MATCH_LOCATIONS_ITEM = 4;
    private static final int MATCH_CONDITIONS_DIR = 6;
    private static final int MATCH_CONDITIONS_ITEM = 8;

    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI("com.motorola.loop.dataProviders.weather", "locations", MATCH_LOCATIONS_DIR);
        mUriMatcher.addURI("com.motorola.loop.dataProviders.weather", "locations/#", MATCH_LOCATIONS_ITEM);
        mUriMatcher.addURI("com.motorola.loop.dataProviders.weather", "conditions", MATCH_CONDITIONS_DIR);
        mUriMatcher.addURI("com.motorola.loop.dataProviders.weather", "conditions/#", MATCH_CONDITIONS_ITEM);
    }

    private DatabaseHelper mDbHelper;

    /**
     * Returns null for a URI that does not match.
     */
    @Override
    public String getType(Uri uri) {
        int match = mUriMatcher.match(uri);
        String res = null;
        switch (match) {
            case MATCH_LOCATIONS_DIR:
                res = "vnd.android.cursor.dir/vnd.motorola.loop.weather.locations";
                break;
            case MATCH_LOCATIONS_ITEM:
                res = "vnd.android.cursor.item/vnd.motorola.loop.weather.locations";
                break;
            case MATCH_CONDITIONS_DIR:
                res = "vnd.android.cursor.dir/vnd.motorola.loop.weather.conditions";
                break;
            case MATCH_CONDITIONS_ITEM:
                res = "vnd.android.cursor.item/vnd.motorola.loop.weather.conditions";
                break;
        }
        return res;
    }

    /**
     * Dir and item codes share a table; an unmatched code gives null.
     */
    private static String getTable(final Uri uri, int match) {
        String table = null;
        switch (match) {
            case MATCH_LOCATIONS_DIR:
            case MATCH_LOCATIONS_ITEM:
                table = "locations";
                break;
            case MATCH_CONDITIONS_DIR:
            case MATCH_CONDITIONS_ITEM:
                table = "conditions";
                break;
        }

        return table;
    }

    // Construct the where clause from the item id in the URI and the given selection.
    private static String getSelection(final String selection, int match, final Uri uri) {
        final StringBuilder whereClause = new StringBuilder();
        switch (match) {
            case MATCH_LOCATIONS_ITEM:
                whereClause.append(BaseColumns._ID + " = " + ContentUris.parseId(uri));
                break;

            case MATCH_CONDITIONS_ITEM:
                whereClause.append(BaseColumns._ID + " = " + ContentUris.parseId(uri));
                break;
        }

        if (selection != null && selection.length() > 0) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }

            whereClause.append(selection);
        }

        return whereClause.toString();
    }

    /**
     * The item id goes through appendWhere and is ANDed by the builder with the caller's selection
     * and arguments.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int queryType = mUriMatcher.match(uri);
        qb.setTables(getTable(uri, queryType));

        // adding WHERE statement
        switch (queryType) {
            case MATCH_LOCATIONS_ITEM:
                qb.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
                break;

            case MATCH_CONDITIONS_ITEM:
                qb.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
                break;
        }

        // running the query
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // notify observers about updates to this URI
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only dir URIs insert; item or unmatched URIs return null. db.insert returns -1 on failure,
     * such as a duplicate (location_code, is_current_location) pair, which also gives null. The
     * notification goes to the new row's URI.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues initVal) {
        Uri resultUri = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowID = 0;

        switch (mUriMatcher.match(uri)) {
            case MATCH_LOCATIONS_DIR:
                rowID = db.insert("locations", null, initVal);
                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(Weather.Locations.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    Log.i("WeatherApp", "insert success: " + uri);
                } else
                    Log.i("WeatherApp", "insert failed: " + uri);
                break;

            case MATCH_CONDITIONS_DIR:
                rowID = db.insert("conditions", null, initVal);

                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(Weather.Conditions.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    Log.i("WeatherApp", "insert success: " + uri);
                } else
                    Log.i("WeatherApp", "insert failed: " + uri);
                break;
            default:
        }

        return resultUri;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] initVal) {
        return 0;
    }

    /**
     * Only builds the helper; the database is opened, and created or upgraded if needed, on the
     * first getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Uses the combined id-and-selection clause. An empty clause, from a dir URI with no
     * selection, deletes every row in the table.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);
        final String tableName = getTable(uri, match);
        final String whereClause = getSelection(selection, match, uri);
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int cnt = db.delete(tableName, whereClause, selectionArgs);

        if (cnt != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Log.i("WeatherApp", "deleted " + cnt + " rows in " + uri);
        } else
            Log.i("WeatherApp", "deleted failed in " + uri);

        return cnt;
    }

    /**
     * Any positive row count is reduced to 1, so updating 3 rows returns 1; 0 means nothing
     * matched.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int queryType = mUriMatcher.match(uri);
        String table = getTable(uri, queryType);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int ret = db.update(table, values, getSelection(selection, queryType, uri), selectionArgs);
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Log.i("WeatherApp", "update success for " + uri);
            ret = 1;
        } else
            Log.i("WeatherApp", "update failed for " + uri);
        return ret;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("WeatherApp", "OnCreate in MSHelper");
            // Locations are unique on (location_code, is_current_location), so one code can appear
            // once as the current location and once as a non-current location.
            db.execSQL("create table if not exists locations(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL, city TEXT NOT NULL, state TEXT NOT NULL, location_json TEXT NOT NULL, is_current_location INTEGER DEFAULT 0, UNIQUE (location_code, is_current_location) );");
            db.execSQL("create table if not exists conditions(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL, weather_json TEXT NOT NULL, current_temp INTEGER NOT NULL, phrase TEXT NOT NULL, icon INTEGER NOT NULL, last_update INTEGER NOT NULL, max_temp INTEGER, min_temp INTEGER, language_code TEXT  );");
        }

        /**
         * From version 1 to 2 only conditions is dropped and recreated, keeping the locations
         * rows; any other pair, such as 1 to 3, falls through to a full reset.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("WeatherApp", "upgrade db, old:" + oldVersion + ", new:" + newVersion);
            switch (oldVersion) {
                case 1:
                    if (newVersion == 2) {
                        // Only the conditions table is recreated for this upgrade.
                        db.execSQL("DROP TABLE IF EXISTS conditions");
                        db.execSQL("create table if not exists conditions(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL, weather_json TEXT NOT NULL, current_temp INTEGER NOT NULL, phrase TEXT NOT NULL, icon INTEGER NOT NULL, last_update INTEGER NOT NULL, max_temp INTEGER, min_temp INTEGER, language_code TEXT  );");
                        break;
                    }
                    // fall through and reset the database.
                default:
                    resetDatabase(db);
                    break;
            }
        }

        /**
         * Overridden so a lower version resets the tables instead of failing with
         * SQLiteOpenHelper's default exception.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("WeatherApp", "Downgrade db, old:" + oldVersion + ", new:" + newVersion);
            resetDatabase(db);
        }

        /**
         * Drops both tables and recreates them with the same statements as onCreate; a schema
         * change has to be made in onCreate, onUpgrade and here.
         */
        public void resetDatabase(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS locations");
            db.execSQL("DROP TABLE IF EXISTS conditions");
            db.execSQL("create table if not exists locations(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL, city TEXT NOT NULL, state TEXT NOT NULL, location_json TEXT NOT NULL, is_current_location INTEGER DEFAULT 0, UNIQUE (location_code, is_current_location) );");
            db.execSQL("create table if not exists conditions(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL, weather_json TEXT NOT NULL, current_temp INTEGER NOT NULL, phrase TEXT NOT NULL, icon INTEGER NOT NULL, last_update INTEGER NOT NULL, max_temp INTEGER, min_temp INTEGER, language_code TEXT  );");
        }
    }

}
