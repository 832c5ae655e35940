/*
 * Exposes the devices table of a local SQLite database through a content provider, mapping the
 * collection URI and single-row URIs of the form devices/<id> to database operations. The
 * inherited base class supplies mDb and calls the InTransaction methods for writes and
 * queryNoTransaction for reads. getDatabaseHelper hands that base class the helper that creates
 * and upgrades the table. For single-row URIs each operation puts an _id=? test in front of the
 * caller's selection, and insertSelectionArg puts the parsed id first in the arguments, so
 * placeholders and values stay aligned.
 */
package com.motorola.loop.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.motorola.loop.util.Log;

/**
 * Devices content provider
 */
public class DeviceContentProvider extends SqLiteContentProvider {
    private static final String TAG = "LoopUI." + DeviceContentProvider.class.getSimpleName();

    /**
     * Base URI for the whole table; it matches code 0 in the matcher below.
     */
    public static final Uri DEVICES_URI = Uri.parse("content://com.motorola.loop/devices");
    /**
     * Builds the single-row form, for example devices/42, which matches code 1 and is read back
     * with ContentUris.parseId in the operations below.
     */
    public static final Uri DEVICES_ID_URI(long id) {
        return DEVICES_URI.buildUpon().appendPath(id+"").build();
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 0 is the whole table and code 1 is any one-segment child; '*' also accepts
        // non-numeric segments, which then make ContentUris.parseId throw NumberFormatException.
        sUriMatcher.addURI("com.motorola.loop", "devices", 0);
        sUriMatcher.addURI("com.motorola.loop", "devices/*", 1);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DeviceSqliteHelper(context);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        Uri result = null;
        Log.v(TAG, "Insert: " + uri + " (" + values + ")");
        switch (sUriMatcher.match(uri)) {
            case 0:
                long id;
                // SQLiteDatabase.insert returns -1 on failure, so the method then returns null
                // instead of a row URI; on success, for example id 7, the result is devices/7.
                id = mDb.insert("devices", null, values);
                if (id >= 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            default:
                throw new UnsupportedOperationException("Insert not specified for that uri " + uri);
        }
        return result;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        Log.v(TAG, "Update: " + uri + " (" + values + ")");
        int count;
        switch (sUriMatcher.match(uri)) {
            // Update is handled only for a single row; the table URI falls through to the
            // exception.
            case 1:
                // The id test comes first so its placeholder lines up with the id that
                // insertSelectionArg puts at index 0; wrapping the caller's clause in parentheses
                // keeps an OR inside it from escaping the id restriction.
                String extraSelection = BaseColumns._ID + "=?";
                if (selection != null) {
                    extraSelection += " AND (" + selection + ")";
                }

                selectionArgs = insertSelectionArg(selectionArgs, Long.toString(ContentUris.parseId(uri)));

                count = mDb.update("devices", values, extraSelection, selectionArgs);

                break;
            default:
                throw new UnsupportedOperationException("Update not specified for that uri " + uri);
        }
        return count;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        Log.v(TAG, "Delete: " + uri);
        int count;
        switch (sUriMatcher.match(uri)) {
            case 0:
                // Deletes across the whole table using the caller's selection; a null selection
                // removes every row.
                count = mDb.delete("devices", selection, selectionArgs);
                break;

            case 1:
                String extraSelection = BaseColumns._ID + "=?";
                if (selection != null) {
                    extraSelection += " AND (" + selection + ")";
                }

                selectionArgs = insertSelectionArg(selectionArgs, Long.toString(ContentUris.parseId(uri)));

                count = mDb.delete("devices", extraSelection, selectionArgs);

                break;
            default:
                throw new UnsupportedOperationException("Delete not specified for that uri " + uri);
        }
        return count;
    }

    @Override
    protected Cursor queryNoTransaction(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        Log.v(TAG, "Query: " + uri + " [" + selection + ", " + (selectionArgs == null ? "null" : TextUtils.join(",",selectionArgs)) + "]");
        switch (sUriMatcher.match(uri)) {
            case 0:
                // The returned cursor is not closed here; the caller owns it and must close it.
                result = mDb.query("devices", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 1:
                String extraSelection = BaseColumns._ID + "=?";
                if (selection != null) {
                    extraSelection += " AND (" + selection + ")";
                }

                selectionArgs = insertSelectionArg(selectionArgs, Long.toString(ContentUris.parseId(uri)));

                result = mDb.query("devices", projection, extraSelection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Query not specified for that uri " + uri);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            default:
                break;
        }
        return null;
    }

    /**
     * Puts the extra arguments in front of the given selection arguments.
     * @param selectionArgs
     * @param extraArgs
     */
    private String[] insertSelectionArg(String[] selectionArgs, String... extraArgs) {
        String[] selectionArgs2;

        // Example: selectionArgs {"abc"} with extra "7" gives {"7", "abc"}, matching a clause such
        // as _id=? AND (name=?).
        if (selectionArgs != null) {
            selectionArgs2 = new String[selectionArgs.length + extraArgs.length];

            // Copy argument
            System.arraycopy(extraArgs, 0, selectionArgs2, 0, extraArgs.length);
            System.arraycopy(selectionArgs, 0, selectionArgs2, extraArgs.length, selectionArgs.length);

        } else {
            // With no caller arguments the extra array is returned as is, so callers here always
            // get a non-null array.
            selectionArgs2 = extraArgs;
        }

        return selectionArgs2;
    }
}
