/*
 * Static helpers for reading and writing key/value settings in a shared settings provider, for
 * finding the device id and for sending permission-restricted broadcasts. The helpers share static
 * state (context, preferences, platform object and one ContentProviderClient) that setAppContext
 * fills. sendIntent and getDeviceID call it themselves. getValueFromDB, readFromDB and
 * insertIntoDB use the client directly, so setAppContext must have run first.
 */
package com.motorola.blur.service.blur;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.HashMap;

/**
 * This Class interacts with CCE to perform actions like get DeviceID, Inserting
 * into Database.
 */

public class CCEUtils {

    public static HashMap<String, String> mSettingMap = null;

    // URI to content provider
    private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.plm.misc/settings");

    // sets Context for application for sending Broadcast
    public static Context mContext;

    // Preferences for accessing prefs resource
    private static SharedPreferences mPrefs;

    /**
     * Acquired on the first setAppContext call and reused by all later database calls, even when a
     * different context is passed later.
     */
    private static ContentProviderClient cpc;

    private static IPlatform mIPlatform;

    /**
     * The broadcast's receiverPermission argument limits delivery to receivers that hold the named
     * permission. The package restriction sends it to the cce package on OLDMOTO devices and to
     * the calling app otherwise.
     */
    public static void sendIntent(Intent intent, Context context) {

        mContext = context;
        setAppContext(context);
        if (com.motorola.ccc.cce.CCEUtils.getDeviceType(context).toString().equals(Configuration.MMApiDeviceType.OLDMOTO.toString())) {
            intent.setPackage("com.motorola.ccc.cce");
        } else {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent,
                "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
    }

    /**
     * Each call replaces the context, platform object and preferences, but keeps an existing
     * provider client.
     */
    public static void setAppContext(Context context) {
        mContext = context;

        mIPlatform = new AndroidPlatformImpl(context, "blur_services_config");
        mPrefs = mIPlatform.getSharedPreferences();

        if (cpc == null) {
            cpc = mContext.getContentResolver().acquireContentProviderClient(CONTENT_URI);
        }
    }

    // Retrieves device ID depending on the device type.
    public static String getDeviceID(Context context) {
        // The source depends on the device type. MOTO reads the central database and may return
        // null. NONMOTO reads preferences and gives "" when the id is unset. OLDMOTO asks
        // BSMotherProvider through BSSettings, and any other type gives "".
        mContext = context;
        setAppContext(context);
        if (com.motorola.ccc.cce.CCEUtils.getDeviceType(mContext).toString().equals(Configuration.MMApiDeviceType.MOTO.toString())) {
            return getValueFromDB(Configuration.MMAPI_DEVICE_ID.dbName());
        } else if (com.motorola.ccc.cce.CCEUtils.getDeviceType(mContext).toString().equals(
                Configuration.MMApiDeviceType.NONMOTO.toString())) {
            return mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
        } else if (com.motorola.ccc.cce.CCEUtils.getDeviceType(mContext).toString().equals(
                Configuration.MMApiDeviceType.OLDMOTO.toString())) {
            return BSSettings.getSetting(mContext, mContext.getContentResolver(),
                    BSSettings.ReadableKeys.DeviceId);
        }
        return "";
    }

    /**
     * Retrieves value from central Database corresponding to the key provided.
     * @param key key to search.
     * @return value corresponding association with the key.
     */
    public static String getValueFromDB(String key) {
        Cursor mCursor = null;
        try {
            // The selection binds the key as an argument. Column 0 is then compared again, and
            // column 1 of the first exact match is returned, so a missing key or a RemoteException
            // both give null.
            mCursor = cpc.query(CONTENT_URI, null, "key =" + " ?", new String[] {
                String.valueOf(key)
            }, null);
            while (mCursor.moveToNext()) {
                if (mCursor.getString(0).equals(key))
                    return mCursor.getString(1);
            }
        } catch (RemoteException e) {
            Log.e("CCEUtils", " Retrival for DB failed ");
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return null;
    }

    /**
     * Reads all key/value pairs from central Database.
     * @return HashMap of keys and values, or null if the read failed.
     */

    public static HashMap<String, String> readFromDB() {
        // If the provider returns duplicate keys, later rows overwrite earlier ones. An empty
        // table gives an empty map, while a RemoteException gives null, so callers can tell the
        // two apart.
        HashMap<String, String> mapDB = new HashMap<String, String>();
        Cursor mCursor = null;
        try {
            mCursor = cpc.query(CONTENT_URI, null, null, null, null);
            while (mCursor.moveToNext()) {
                mapDB.put(mCursor.getString(0), mCursor.getString(1));
            }
        } catch (RemoteException e) {
            Log.e("CCEUtils", " Retrival for DB failed ");
            return null;
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return mapDB;
    }

    /**
     * Inserts into central Database the key and value provided.
     * @param key key to be inserted.
     * @param value value to be inserted.
     */
    public static void insertIntoDB(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        try {
            // Update is tried first. When no row changes and the key has no non-empty value, a new
            // row is inserted with an empty category. For example a key absent from the table
            // gives count 0 and getValueFromDB null, which leads to the insert.
            int count = cpc.update(CONTENT_URI, values, "key =" + " ?", new String[] {
                String.valueOf(key)
            });
            if (count == 0) {
                if (TextUtils.isEmpty(getValueFromDB(key))) {
                    insertDefaultValues(key, value, "", true);
                }
            }
        } catch (RemoteException e) {
            Log.e("CCEUtils", " Insertion to DB failed ");
        }
    }

    /**
     * Inserts only when overwrite is true and the package named in getPackageInfo is installed.
     * getPackageInfo throws NameNotFoundException otherwise, and the method returns false;
     * insertIntoDB ignores this result.
     */
    private static boolean insertDefaultValues(String key, String value, String category,
            boolean overwrite) {
        if (overwrite) {
            try {
                mContext.getPackageManager().getPackageInfo(
                        "com.motorola.ccc.mainplm", 0);
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                values.put("category", category);
                cpc.insert(CONTENT_URI, values);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("CCEUtils", " Central apk not found ");
            } catch (RemoteException e1) {
                Log.e("CCEUtils", " Insertion of Deafult values failed ");
            }
        }
        return false;
    }
}
