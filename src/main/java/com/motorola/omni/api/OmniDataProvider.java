/*
 * Gives read-only query access to three named data sets. getType turns a URI into a set name or
 * the unsupported marker, and query passes that name, the projection and the selection to the
 * shared Database instance; insert, delete and update change nothing.
 */
package com.motorola.omni.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.omni.Database;
import com.motorola.omni.Utils;

import java.util.List;

public class OmniDataProvider extends ContentProvider {
    private final String AUTHORITY = "com.motorola.omni.watchface";
    /**
     * Returned by getType for any rejected URI; query checks for it and returns null instead of a
     * cursor.
     */
    private final String TYPE_UNSUPPORTED = "unsupported";

    public OmniDataProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        // Only selection reaches the database; selectionArgs and sortOrder are not passed on.
        if (selectionArgs != null || sortOrder != null) {
            Utils.LogD("OmniDataProvider does not use 'selection arguments' and 'sort order' parameters. " +
                    "Please specify everything in the 'selection' string.", null);
        }
        Cursor result = null;
        String selectedType = getType(uri);
        if (TYPE_UNSUPPORTED.equals(selectedType)) {
            Utils.LogE("OmniDataProvider does not recognize provided URI. Aborting query.", null);
        } else {
            Database database = Database.getInstance(getContext());
            // The name from getType doubles as the data set name handed to the database.
            result = database.query(selectedType, projection, selection);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result = TYPE_UNSUPPORTED;
        List<String> path = uri.getPathSegments();
        String authority = uri.getAuthority();
        // Only the last segment is checked, so a path ending in averages after other segments
        // still gives averages; an empty path gives null, hence unsupported.
        String last = path.isEmpty() ? null : path.get(path.size() -1);
        if (AUTHORITY.equals(authority) &&
                ("steps".equals(last) || "passive_data".equals(last) || "averages".equals(last))) {
            result = last;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Utils.LogD("OmniDataProvider is read-only, ignoring insert call", null);

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Utils.LogD("OmniDataProvider is read-only, ignoring delete call", null);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Utils.LogD("OmniDataProvider is read-only, ignoring update call", null);
        return 0;
    }

}
