/*
 * Decides whether checkin is allowed, using two privacy settings. The Motorola setting is read by
 * reflection, and a value of 0 denies at once. Any other value falls back to the GenericPrivacyCfg
 * flag in the app's MotoPlusPref preferences, which defaults to false. So checkin is granted only
 * when the Motorola setting is not 0 and that preference is true.
 */
package com.motorola.checkin.collector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CheckinPrivacyValidator {
    public static boolean validate(Context context) {
        boolean granted = false;
        int privacyValue = MotorolaSettings.getInt(context.getApplicationContext().getContentResolver(),
                "privacy_help_improve_products", -1);
        Log.d("CWCheckin", "Motorola help_improve privacy is " + privacyValue);
        if (privacyValue == 0) {
            // 0 means denied; -1 is the default when the setting is unavailable
            return granted;
        } else {
            // fall back to our privacy configuration
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
            granted = prefs.getBoolean("GenericPrivacyCfg", false);
            Log.d("CWCheckin", "Generic privacy config is " + granted);
        }
        return granted;
    }

    static class MotorolaSettings {
        private static Class<?> mMotorolaSettingsClass;
        private static Method mGetInt;
        /**
         * Set in the finally block, so the lookup runs at most once per process even when it
         * fails; mGetInt stays null where the class or method is missing.
         */
        private static boolean mReflectionInitialized;

        private static synchronized void initReflected() {
            if (mReflectionInitialized) return;
            try {
                mMotorolaSettingsClass = Class.forName("com.motorola.android.provider.MotorolaSettings");
                mGetInt = mMotorolaSettingsClass.getMethod("getInt",
                        ContentResolver.class, String.class, int.class);
            } catch (ClassNotFoundException e) {
                // nothing to do, it's a stock device
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                // nothing to do, it's still a stock device
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                mReflectionInitialized = true;
            }
        }

        static int getInt(ContentResolver cr, String name, int def) {
            initReflected();
            try {
                if (mGetInt != null) {
                    // If mGetInt is null or the call throws, def comes back unchanged; for
                    // example, validate then gets -1 and falls back to the preference.
                    def = (Integer) mGetInt.invoke(null, cr, name, def);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return def;
        }
    }

}
