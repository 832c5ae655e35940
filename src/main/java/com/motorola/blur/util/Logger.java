package com.motorola.blur.util;

import android.util.Log;

/**
 * Static logging helpers for the util classes.
 */
public class Logger {

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
