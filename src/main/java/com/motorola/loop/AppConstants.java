package com.motorola.loop;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.motorola.targetnotif.BuildConfig;

/**
 * App-wide build and debug settings. The debug flags are kept in the "AppConstants" preferences,
 * so they survive a restart; everything reads false until init has run.
 */
public final class AppConstants {

    public static final ComponentName LAUNCHER_COMPONENT = new ComponentName("com.motorola.targetnotif",
            "com.motorola.loop.ui.signin.LauncherActivity");

    private static final String PREFS = "AppConstants";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_DEBUG_LOGGING = "debug_logging";

    /** BuildConfig.LOGIN_ENABLED of this build. */
    private static boolean sLoginEnabled = BuildConfig.LOGIN_ENABLED;
    private static SharedPreferences sPrefs;
    private static boolean sDebuggable;
    private static String sAppVersion = "";

    private AppConstants() {
    }

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            sAppVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sAppVersion = "";
        }
    }

    /** Whether this build asks for a Moto ID account at sign-in. */
    public static boolean isLoginEnabled() {
        return sLoginEnabled;
    }

    public static boolean isDebuggable() {
        return sDebuggable;
    }

    public static boolean isDebug() {
        return sPrefs != null && sPrefs.getBoolean(KEY_DEBUG, false);
    }

    public static void setDebug(boolean debug) {
        sPrefs.edit().putBoolean(KEY_DEBUG, debug).apply();
    }

    public static boolean isDebugLogging() {
        return sPrefs != null && sPrefs.getBoolean(KEY_DEBUG_LOGGING, false);
    }

    public static void setDebugLogging(boolean debugLogging) {
        sPrefs.edit().putBoolean(KEY_DEBUG_LOGGING, debugLogging).apply();
    }

    /** Experimental features (the BLE GATT server) are on only with the debug setting. */
    public static boolean isExperimental() {
        return isDebug();
    }

    /** BLE accessories may be bonded from this phone. */
    public static boolean shouldAllowPairing() {
        return true;
    }

    public static String getAppVersion() {
        return sAppVersion;
    }
}
