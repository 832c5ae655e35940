/*
 * Stores custom backgrounds in one SQLite table behind a content provider. Two URI shapes are
 * accepted: the whole table and a single row by id. For a single row, where and whereArgs put an
 * _id condition ahead of the caller's selection, so query, update and delete share the same row
 * filter. Every cursor watches CONTENT_URI and each write notifies it, so an open cursor is told
 * of a change to any row.
 */
package com.motorola.loop.plugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The custom backgrounds made in the background picker: one row per masked image file with the
 * special editor's settings it was made with.
 */
public class BackgroundPickerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.loop.backgroundpicker";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/backgrounds");

    private static final String TABLE = "backgrounds";
    private static final int BACKGROUNDS = 1;
    private static final int BACKGROUND_ID = 2;
    /**
     * Maps the table URI to BACKGROUNDS and the table URI plus one numeric segment to
     * BACKGROUND_ID; anything else is NO_MATCH.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "backgrounds", BACKGROUNDS);
        sMatcher.addURI(AUTHORITY, "backgrounds/#", BACKGROUND_ID);
    }

    private DatabaseHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 of backgroundpicker.db; onCreate builds the table the first time the
            // database is opened.
            super(context, "backgroundpicker.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "image_filename TEXT, color_index INTEGER, brightness INTEGER, "
                    + "style_index INTEGER, mark_index INTEGER, accent_index INTEGER, "
                    + "show_date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String where(Uri uri, String selection) {
        if (sMatcher.match(uri) == BACKGROUND_ID) {
            // The caller's selection is bracketed so an OR inside it cannot widen the match beyond
            // the row: backgrounds/7 with "brightness>?" becomes "_id=? AND (brightness>?)".
            return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
        }
        return selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sMatcher.match(uri) != BACKGROUND_ID) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // The id goes first to match the leading _id=? placeholder: backgrounds/7 with ["50"]
        // gives ["7", "50"], and with no caller args just ["7"].
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (sMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Uses the table URI, not the request URI, so a cursor over a single row also hears of
        // changes to other rows.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return sMatcher.match(uri) == BACKGROUND_ID
                ? "vnd.android.cursor.item/vnd.motorola.background"
                : "vnd.android.cursor.dir/vnd.motorola.background";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are taken only on the table URI; a row URI is rejected.
        if (sMatcher.match(uri) != BACKGROUNDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert reports failure as -1, which here returns null without notifying.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Notifies whatever the count, including zero.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }
}
