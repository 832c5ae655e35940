/*
 * Serves a fixed set of configuration values to other processes as a read-mostly content provider.
 * The last path segment of a request URI is matched against the ReadableKeys names that BSSettings
 * appends, giving codes 2 to 9. Query reads the value through BlurServiceMother and returns it in
 * a one-row, one-column cursor. Update writes only the first three keys, and insert and delete do
 * nothing.
 */
package com.motorola.blur.service.blur;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * A ContentProvider which makes get/setting values configured by Mother easy
 * from another process.
 */
public class BSMotherProvider extends ContentProvider {

    /* package */
    static final String URI_PATH = "com.motorola.blur.service.blur.bsmotherprovider";

    /* package */
    static final String VALUE = "value";

    /**
     * Codes 2 to 9 follow the order of BSSettings.ReadableKeys, and any other path gives
     * UriMatcher.NO_MATCH, which both query and update treat as the default case.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.NotificationMechanismCurrentValue
                .toString(), 2);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.SendPersonalInfo.toString(), 3);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.SingleParentMode.toString(), 4);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.UserIdentityProviders.toString(), 5);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.GoogleTokenValidityInterval.toString(), 6);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.ForgotPasswordHelpUrl.toString(), 7);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.DeviceId.toString(), 8);
        URI_MATCHER.addURI(BSMotherProvider.URI_PATH, BSSettings.ReadableKeys.GlobalMode.toString(), 9);
    }

    /**
     * Always returns 0 rows deleted, so callers cannot remove settings through this provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        android.util.Log.i("BSMotherProvider", "delete(): called, but we don't do deletes..." + uri);
        return 0;
    }

    /**
     * Every URI gets the same single-item MIME type, whether or not it names a known key.
     */
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.bsmother.settings";
    }

    /**
     * Returns null, meaning no row was created.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        android.util.Log.i("BSMotherProvider", "insert(): called, but we don't do inserts..." + uri);
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null instead of an empty cursor when the key is unknown or its stored value is null,
     * so callers such as BSSettings.getSetting must check for null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String value = null;

        switch (URI_MATCHER.match(uri.buildUpon().authority(URI_PATH).build())) {
            case 2:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
                break;
            case 3:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
                break;
            case 4:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
                break;
            case 5:
                value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PROVIDERS
                        .dbName());
                break;
            case 6:
                value = BlurServiceMother
                        .getConfigValue(Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL
                                .dbName());
                break;
            case 7:
                value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PASSWORD_HELP_URL
                        .dbName());
                break;
            case 8:
                // The device id key depends on the provisioning mode: global provisioning reads
                // the MMAPI_DEVICE_ID entry, otherwise a fixed legacy key is read.
                if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                    value = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
                } else {
                    value = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
                }
                break;
            case 9:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED
                        .dbName());
                break;
            default:
                value = null;
                break;
        }

        // Both an unknown key and a known key with no stored value reach the else branch and log
        // the same invalid-key message.
        MatrixCursor cursor = null;
        if (value != null) {
            cursor = new MatrixCursor(new String[] {
                VALUE
            });
            cursor.addRow(new String[] {
                value
            });
        } else {
            android.util.Log.e("BSMotherProvider", "query() called on an invalid key: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Starts at 1 and drops to 0 only when the notification setter reports failure or the key
        // is not writeable; the SendPersonalInfo and SingleParentMode cases always report 1.
        int updated = 1;

        switch (URI_MATCHER.match(uri.buildUpon().authority(URI_PATH).build())) {
            case 2:
                String notifMech = values.getAsString(VALUE);
                if (!BlurServiceMother.getInstance().setNotificationValue(notifMech)) {
                    updated = 0;
                }
                break;
            case 3:
                BlurServiceMother.setConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), values
                        .getAsString(VALUE), true);
                break;
            case 4:
                // Any string other than "0" turns the mode on. ContentValues.getAsString returns
                // null when the value column is absent, and calling equals on null then throws
                // NullPointerException.
                BlurServiceMother.setSingleParentMode(!values.getAsString(VALUE).equals("0"));
                break;
            default:
                android.util.Log.e("BSMotherProvider", "update() called on non-writeable value: " + uri);
                updated = 0;
                break;
        }
        return updated;
    }

}
