/*
 * Writes string values by name into a global settings table that is reached through reflection. A
 * single instance is created on the first getInstance call and keeps that first context. The
 * constructor looks up the static getString and putString methods once, and each put invokes the
 * stored handle with that context's content resolver.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class MotorolaSettings {
    private static MotorolaSettings sInstance = null;

    private final Context mContext;

    private Method mGetString;

    private Method mPutString;

    private MotorolaSettings(Context context) {

        mContext = context;

        // First, set the methods to null...
        mGetString = null;
        mPutString = null;

        // get the object...
        Class settingsMotoClass;
        try {
            // A missing class or method is logged and leaves that handle null, which makes later
            // puts return false.
            settingsMotoClass = Class.forName("com.motorola.android.provider.MotorolaSettings$Global");

            mGetString = settingsMotoClass.getMethod("getString", ContentResolver.class, String.class);
            mPutString = settingsMotoClass.getMethod("putString", ContentResolver.class, String.class, String.class);
        } catch (Throwable e) {
            Log.e("MMApiProvisionService-MotorolaSettings", "Motorola settings class error", e);
        }

    }

    public static MotorolaSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotorolaSettings(context);
        }
        return sInstance;
    }

    /**
     * Put value for a specific key as string
     *
     * @param name
     * @param value
     * @return true if success.
     */
    public boolean putMotoSettingValueAsString(String name, String value) {
        boolean success = false;
        try {
            if (mPutString != null) {
                // The method is static, so the receiver is null. Any error, including a result
                // that is not a Boolean, is logged and reported as false.
                success = (Boolean) mPutString.invoke(null, mContext.getContentResolver(), name, value);
            }
        } catch (Throwable ex) {
            Log.e("MMApiProvisionService-MotorolaSettings", "putMotoSettingValueAsString error: ", ex);
        }
        return success;
    }
}
