/*
 * Reads an Android system property through reflection, so the SystemProperties class is looked up
 * at run time and not at compile time.
 */
package com.motorola.checkin.uploader;

import android.util.Log;

import java.lang.reflect.Method;

// Framework dependencies for Checkin to get Android specific information, such as
// system properties.
public final class FrameworkDeps {
    public static String getPropertyFromSystem(String key) {
        String value = null;
        try {
            Method mget = getMethodObjectForGetSystemProperty();
            // Any failure, including a null result from invoke, is caught and logged, so callers
            // get null and must check for it.
            value = mget.invoke(null, key).toString();
        } catch (Exception ex) {
            Log.e("CWCheckin", "failed to read property value from system properties ", ex);
        }
        return value;
    }

    private static Method getMethodObjectForGetSystemProperty() throws Exception {
        Class<?> motoSystemPropertiesClass = Class.forName("android.os.SystemProperties");
        Method mget = motoSystemPropertiesClass.getMethod("get", new Class[] { String.class });
        return mget;
    }


}
