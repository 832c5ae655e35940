/*
 * Reads the device owner's name from the contacts profile into a map keyed by ContactsContract
 * column names. For each profile row it stores the display name, then reads the first
 * structured-name data row of that contact and stores each part that is not null. Each call clears
 * and refills one shared map, locking on it, and returns a copy.
 */
package com.motorola.loop.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    private static final String TAG = "LoopUI.." + UserProfile.class.getSimpleName();

    private final Context mContext;
    /**
     * Reused across calls and guarded by synchronizing on itself; callers only ever get copies.
     */
    private final Map<String, String> mNames;

    public UserProfile(Context context) {
        mContext = context;
        mNames = new HashMap<String, String>();
    }

    public Map<String, String> getOwnerNamesSync() {
        // A null context yields an empty map without any query.
        if (mContext == null) {
            return new HashMap<String, String>();
        }

        synchronized (mNames) {
            // Clearing first keeps names from an earlier call out of this result.
            mNames.clear();
        }

        // Lookup the user's name.
        final String[] columns = new String[] { Profile._ID, Profile.DISPLAY_NAME };
        final Cursor c = mContext.getContentResolver().query(
                Profile.CONTENT_URI, columns, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // A later profile row's display name overwrites the one stored before it.
                    while (!c.isAfterLast()) {
                        final long id = c.getLong(c.getColumnIndex(Profile._ID));
                        final String displayName = c.getString(
                                c.getColumnIndex(Profile.DISPLAY_NAME));
                        if (displayName != null) {
                            synchronized (mNames) {
                                mNames.put(Profile.DISPLAY_NAME, displayName);
                            }
                        }

                        // Obtain name components.
                        Uri ownerUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
                        // Builds the data directory URI of the profile contact with this row's id,
                        // filtered to structured-name rows by MIME type.
                        Uri dataUri = Uri.withAppendedPath(ownerUri, Contacts.Data.CONTENT_DIRECTORY);
                        String selectionData = Data.MIMETYPE + "=?";
                        String[] selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE };
                        Cursor cn = mContext.getContentResolver().query(dataUri, null, selectionData, selectionArgs, null);
                        if (cn != null) {
                            try {
                                // Only the first structured-name row is read, and null parts are
                                // skipped, so values stored from an earlier profile row remain.
                                if (cn.moveToFirst()) {
                                    final String prefix = cn.getString(cn.getColumnIndex(StructuredName.PREFIX));
                                    final String givenName = cn.getString(cn.getColumnIndex(StructuredName.GIVEN_NAME));
                                    final String middleName = cn.getString(cn.getColumnIndex(StructuredName.MIDDLE_NAME));
                                    final String familyName = cn.getString(cn.getColumnIndex(StructuredName.FAMILY_NAME));
                                    final String suffix = cn.getString(cn.getColumnIndex(StructuredName.SUFFIX));
                                    synchronized (mNames) {
                                        if (prefix != null) {
                                            mNames.put(StructuredName.PREFIX, prefix);
                                        }
                                        if (givenName != null) {
                                            mNames.put(StructuredName.GIVEN_NAME, givenName);
                                        }
                                        if (middleName != null) {
                                            mNames.put(StructuredName.MIDDLE_NAME, middleName);
                                        }
                                        if (familyName != null) {
                                            mNames.put(StructuredName.FAMILY_NAME, familyName);
                                        }
                                        if (suffix != null) {
                                            mNames.put(StructuredName.SUFFIX, suffix);
                                        }
                                    }
                                    // Stop at the first profile row that has a given name.
                                    if (givenName != null) {
                                        // This break leaves the outer while loop, and both finally
                                        // blocks still close their cursors.
                                        break;
                                    }
                                }
                            } finally {
                                cn.close();
                            }
                        }
                        // Reached only when no given name was found for this row, so the next
                        // profile row is tried.
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }
        // Returns a copy, so later calls that clear mNames do not change maps already handed out.
        return new HashMap<String, String>(mNames);
    }
}
