/*
 * Reads and writes string settings, picking a backing store by the device type CCEUtils reports.
 * On MOTO devices it uses a settings content provider through a cached ContentProviderClient, or
 * the cce package's own preferences when that package's prefs file exists and the provider's
 * settings-db flag is not "true". Other device types use this app's "blur_services_config"
 * preferences. Lookups that find nothing fall back to Configuration defaults and then to the
 * caller's default. LegacySettings reads single values from an older provider by key path.
 */
package com.motorola.ccc.cce;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.Configuration;

import java.io.File;
import java.util.HashMap;

public class CCESettings {
    /**
     * Acquired only on MOTO devices; the provider-backed paths below rely on it being set.
     */
    private static ContentProviderClient sProviderClient;
    private static Context sContext;
    /**
     * Also used as the lock object for edits to this app's preferences.
     */
    private static SharedPreferences sPrefs;
    private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.plm.misc/settings");

    public CCESettings() {
    }

    private static boolean DEBUG() {
        return Log.isLoggable("CCESettings", Log.DEBUG);
    }

    /**
     * Only the first call has any effect: once sContext is set, later calls return at once, even
     * with a different context. The prefs come from the passed context, while the provider client
     * comes from the application context.
     */
    public static void setAppContext(Context context) {
        if(CCESettings.sContext == null) {
            CCESettings.sContext = context.getApplicationContext();
            CCESettings.sPrefs = context.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
            if(CCEUtils.isMotoDevice(CCESettings.sContext)) {
                CCESettings.sProviderClient = CCESettings.sContext.getContentResolver().acquireContentProviderClient(CCESettings.CONTENT_URI);
            }
        }
    }

    /**
     * On MOTO it reads the provider row when the settings-db flag is "true" or the cce prefs file
     * is absent, and otherwise reads the cce package's preferences. On other types it reads this
     * app's prefs, then Configuration.getDefaultValue, copying a non-empty default into prefs. In
     * every case a null result then tries Configuration.getConfig(key).defaultValue(), then
     * defValue.
     */
    public static String getValue(Context context, String key, String defValue) {
        String v = null;
        CCESettings.setAppContext(context);
        if(CCEUtils.isMotoDevice(context)) {
            String flagSet = CCESettings.getSettingsDBFlag(context);
            if(flagSet == null) {
                flagSet = "false";
            }

            // Example: flag "false" with the cce prefs file present takes the else branch and
            // reads from the cce package. Flag "true", or flag "false" with no file, queries the
            // provider.
            if(flagSet.equals("true") || !CCESettings.checkCCESharedPrefsFile(context)) {
                Cursor entry = null;

                try {
                    try {
                        // A RemoteException leaves entry null, so the loop is skipped and v stays
                        // null for the fallbacks below.
                        entry = CCESettings.sProviderClient.query(CCESettings.CONTENT_URI, (String[])null, "key = ?", new String[]{String.valueOf(key)}, (String)null);
                    } catch (RemoteException e) {
                        Log.e("CCESettings", "Failed to get cursor in getValue");
                    }

                    // Column 0 is compared as the key and column 1 taken as the value. If several
                    // rows match, the last one read wins.
                    while(entry != null && entry.moveToNext()) {
                        if(entry.getString(0).equals(key)) {
                            v = entry.getString(1);
                        }
                    }
                } finally {
                    if(entry != null) {
                        entry.close();
                    }

                }
            } else {
                v = CCESettings.readFromCCE(context, key);
            }
        } else {
            // This branch serves NONMOTO, OLDMOTO and INVALID types alike.
            v = CCESettings.sPrefs.getString(key, (String)null);
            if(v == null) {
                v = Configuration.getDefaultValue(key);
                if(!TextUtils.isEmpty(v)) {
                    // apply() writes asynchronously; locking sPrefs orders this edit against
                    // insertValue's edits on the same object.
                    synchronized(CCESettings.sPrefs) {
                        CCESettings.sPrefs.edit().putString(key, v).apply();
                    }
                }
            }
        }

        if(v == null) {
            // entry1 is null for a key Configuration does not know, in which case defValue is
            // returned.
            Configuration entry1 = Configuration.getConfig(key);
            if(entry1 != null && !TextUtils.isEmpty(entry1.defaultValue())) {
                v = entry1.defaultValue();
            }
        }

        return v != null?v:defValue;
    }

    /**
     * Chooses the store by the same test as getValue, so a value written here is read back from
     * the same place. That store is the provider (update, then insert when no row matched), the
     * cce package's preferences, or this app's prefs.
     */
    public static void insertValue(Context context, String key, String value) {
        CCESettings.setAppContext(context);
        if(CCEUtils.isMotoDevice(context)) {
            String flagSet = CCESettings.getSettingsDBFlag(context);
            if(flagSet == null) {
                flagSet = "false";
            }

            if(flagSet.equals("true") || !CCESettings.checkCCESharedPrefsFile(context)) {
                ContentValues cv = new ContentValues();
                cv.put("key", key);
                cv.put("value", value);

                int val;
                try {
                    val = CCESettings.sProviderClient.update(CCESettings.CONTENT_URI, cv, "key = ?", new String[]{String.valueOf(key)});
                    // A new row is inserted when the update matched nothing, even if getValue
                    // would fall back to a Configuration default.
                    if(val == 0) {
                        CCESettings.insertDefaultValues(key, value, "");
                    }
                } catch (RemoteException e) {
                    // A failed update is only logged; the value is not stored and the caller is
                    // not told.
                    Log.e("CCESettings", " Insertion to DB failed ");
                }
            } else {
                CCESettings.insertIntoCCE(context, key, value);
            }
        } else {
            synchronized(CCESettings.sPrefs) {
                CCESettings.sPrefs.edit().putString(key, value).apply();
            }
        }

    }

    /**
     * Inserts only when the com.motorola.ccc.mainplm package is installed; otherwise the lookup
     * throws and the row is skipped. It uses sContext and sProviderClient, so setAppContext must
     * already have run on a MOTO device.
     */
    private static void insertDefaultValues(String key, String value, String categoryDefaultValue) {
        try {
            sContext.getPackageManager().getPackageInfo("com.motorola.ccc.mainplm", 0);
            ContentValues v = new ContentValues();
            v.put("key", key);
            v.put("value", value);
            v.put("category", categoryDefaultValue);
            sProviderClient.insert(CONTENT_URI, v);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CCESettings", " Central apk not found ");
        } catch (RemoteException e) {
            Log.e("CCESettings", " Insertion of Default values failed ");
        }
    }

    /**
     * Maps every provider row from column 0 to column 1, with the last duplicate winning. It
     * returns null on RemoteException and an empty map when the cursor is null.
     */
    public static HashMap<String, String> readAllValues(Context context) {
        HashMap<String, String> mapDB = new HashMap<String, String>();
        Cursor entry = null;
        CCESettings.setAppContext(context);
        try {
            try {
                entry = CCESettings.sProviderClient.query(CCESettings.CONTENT_URI, (String[])null, (String)null, (String[])null, (String)null);
                while(entry != null && entry.moveToNext()) {
                    mapDB.put(entry.getString(0), entry.getString(1));
                }
            } catch (RemoteException e) {
                Log.e("CCESettings", " Retrieval for DB failed ");
                // The finally block still closes the cursor before this null reaches the caller.
                return null;
            }
        } finally {
            if(entry != null) {
                entry.close();
            }

        }

        return mapDB;
    }

    /**
     * MOTO goes through getValue with all its fallbacks, and NONMOTO reads this app's prefs with
     * no Configuration default. OLDMOTO asks the legacy provider under "DeviceId", and INVALID
     * yields null.
     */
    public static String getDeviceID(Context context) {
        String value = null;
        CCESettings.setAppContext(context);
        if(CCEUtils.isMotoDevice(context)) {
            value = CCESettings.getValue(context, Configuration.MMAPI_DEVICE_ID.dbName(), (String)null);
        } else if(CCEUtils.isNonMotoDevice(context)) {
            value = CCESettings.sPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), (String)null);
        } else if(CCEUtils.isOldMotoDevice(context)) {
            value =  LegacySettings.getValue(context, "DeviceId", (String)null);
        }

        return value;
    }

    /**
     * OLDMOTO reads the legacy provider; every other type goes through getValue with null as the
     * last default.
     */
    public static String getGoogleValidityInterval(Context context) {
        return CCEUtils.isOldMotoDevice(context)?LegacySettings.getValue(context, "GoogleTokenValidityInterval", (String)null):getValue(context, Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName(), (String)null);
    }

    /**
     * Returns the value of the SETTINGS_DB_FLAG row, or "false" when the query fails, no row
     * matches or the value is null. It does not call setAppContext, and any exception from the
     * query is caught, so an unset provider client also ends in "false".
     */
    public static String getSettingsDBFlag(Context context) {
        Cursor entry = null;
        String flagSet = null;

        try {
            try {
                entry = CCESettings.sProviderClient.query(CCESettings.CONTENT_URI, (String[])null, "key = ?", new String[]{String.valueOf(Configuration.SETTINGS_DB_FLAG.dbName())}, (String)null);
            } catch (Exception e) {
                Log.e("CCESettings", "Failed to get cursor in getSettingsDBFlag " + e.getMessage());
            }

            if(entry != null) {
                while(entry.moveToNext()) {
                    if(entry.getString(0).equals(Configuration.SETTINGS_DB_FLAG.dbName())) {
                        flagSet = entry.getString(1);
                    }
                }
            }
        } finally {
            if(entry != null) {
                entry.close();
            }

        }

        if(flagSet == null) {
            flagSet = "false";
        }

        return flagSet;
    }

    /**
     * Null when the cce package cannot be opened or has no such key; getValue then applies its
     * fallbacks.
     */
    private static String readFromCCE(Context context, String key) {
        SharedPreferences prefsCCE = CCESettings.getCCEPrefs(context);
        String v = null;
        if(prefsCCE != null) {
            v = prefsCCE.getString(key, (String)null);
        }

        return v;
    }

    /**
     * The write is skipped without notice to the caller when getCCEPrefs returns null.
     */
    private static void insertIntoCCE(Context context, String key, String value) {
        SharedPreferences prefsCCE = CCESettings.getCCEPrefs(context);
        if(prefsCCE != null) {
            prefsCCE.edit().putString(key, value).apply();
        }

    }

    /**
     * Opens the cce package's "blur_services_config" preferences through a package context. It
     * returns null when the package is missing or access is refused.
     */
    private static SharedPreferences getCCEPrefs(Context context) {
        try {
            Context cceContext = context.createPackageContext("com.motorola.ccc.cce", 0);
            return cceContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CCESettings", "com.motorola.ccc.cce App not found ");
        } catch (SecurityException e) {
            Log.e("CCESettings", "com.motorola.ccc.cce App is Secured. ");
        }

        return null;
    }

    /**
     * Builds the path from the parent of the cce package's files dir plus
     * "/shared_prefs/blur_services_config.xml" and tests whether it exists. The result is false
     * when the package is missing, access is denied or getFilesDir returns null. The answer
     * decides which store getValue and insertValue use.
     */
    public static boolean checkCCESharedPrefsFile(Context context) {
        boolean fileExists = false;

        try {
            Context contextCCE = context.createPackageContext("com.motorola.ccc.cce", 0);
            if(contextCCE.getFilesDir() != null) {
                if(DEBUG()) {
                    Log.d("CCESettings", " Path of the folder " + contextCCE.getFilesDir().getParentFile().getPath());
                }

                File f = new File(contextCCE.getFilesDir().getParentFile().getPath() + "/shared_prefs/blur_services_config.xml");
                if(f.exists()) {
                    if(DEBUG()) {
                        Log.d("CCESettings", " File present ");
                    }

                    fileExists = true;
                } else if(DEBUG()) {
                    Log.d("CCESettings", " File not present ");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CCESettings", "com.motorola.ccc.cce App not found ");
        } catch (SecurityException e) {
            Log.e("CCESettings", "com.motorola.ccc.cce App is Secured. ");
        }

        return fileExists;
    }

    /**
     * Reads values from the older provider, one key per URI path segment.
     */
    public static class LegacySettings {
        private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.service.blur.bsmotherprovider");
        private static final String[] PROJECTION = new String[]{"value"};

        public LegacySettings() {
        }

        /**
         * Throws on a null or empty key. For key "DeviceId" it queries the provider URI with
         * "/DeviceId" appended and returns the first row's "value" column. With no cursor, no row
         * or any exception it returns defValue; a null column value replaces defValue with null.
         */
        public static String getValue(Context context, String key, String defValue) {
            if(TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key is empty");
            } else {
                Cursor c = null;

                String result;
                try {
                    String value;
                    try {
                        Uri uri = Uri.withAppendedPath(CONTENT_URI, key);
                        c = context.getContentResolver().query(uri, PROJECTION, (String)null, (String[])null, (String)null);
                        if(c != null && c.moveToFirst()) {
                            value = c.getString(0);
                            // Overwriting the parameter lets one return serve both the found and
                            // not-found cases.
                            defValue = value;
                        }
                    } catch (Exception ex) {
                        Log.e("CCESettings", "got " + ex.toString());
                        result = defValue;
                        return result;
                    }

                    result = defValue;
                } finally {
                    if(c != null) {
                        c.close();
                    }

                }

                return result;
            }
        }
    }
}
