package com.motorola.loop.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.Context;
import android.net.Uri;

/**
 * Base for a content provider over one SQLite database. Each insert, update and delete runs in its
 * own transaction on the writable database, which subclasses reach through mDb; queries run
 * without a transaction. Cursors are told of changes to their URI, and every write that changes
 * something notifies the URI it was given. A "caller_is_syncadapter" query parameter on the URI is
 * passed on to the subclass.
 */
public abstract class SqLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    /**
     * The database of the call in progress.
     */
    protected SQLiteDatabase mDb;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter);

    protected abstract Cursor queryNoTransaction(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    private boolean isCallerSyncAdapter(Uri uri) {
        return QueryParameterUtils.readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mDb = mOpenHelper.getReadableDatabase();
        Cursor cursor = queryNoTransaction(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values, isCallerSyncAdapter(uri));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (result != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs, isCallerSyncAdapter(uri));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs, isCallerSyncAdapter(uri));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
