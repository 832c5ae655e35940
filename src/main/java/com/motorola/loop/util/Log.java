/*
 * Wraps android.util.Log so that messages are written only when logging is enabled. Each method
 * first trims the tag. It then logs if the app-wide switch in AppConstants is on, or if the
 * platform reports that tag, or the catch-all tag "LoopUI.ALL", as loggable at that level.
 * Otherwise it returns 0 without writing anything.
 */
package com.motorola.loop.util;

import android.text.TextUtils;

import com.motorola.loop.AppConstants;

public final class Log {

    /**
     * For example, "LoopUI.GoogleAccountHelper" (26 characters) is cut to
     * "LoopUI.GoogleAccountHel"; null and empty tags pass through unchanged.
     */
    private static String trimTag(String tag) {
        if (!TextUtils.isEmpty(tag) && tag.length() > MAX_TAG_LENGTH) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }

    private static boolean isLoggable(String tag, int level) {
        // Enabling "LoopUI.ALL" at a level turns on output for every tag at that level.
        return android.util.Log.isLoggable(tag, level) || android.util.Log.isLoggable("LoopUI.ALL", level);
    }

    public static int d(String tag, String msg) {
        tag = trimTag(tag);
        // The debug level is gated by isDebugLogging, whereas all other levels use isDebug.
        return AppConstants.isDebugLogging() || isLoggable(tag, android.util.Log.DEBUG) ?
                android.util.Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return AppConstants.isDebugLogging() || isLoggable(tag, android.util.Log.DEBUG) ?
                android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int e(String tag, String msg) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.ERROR) ?
                android.util.Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.ERROR) ?
                android.util.Log.e(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.INFO) ?
                android.util.Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.INFO) ?
                android.util.Log.i(tag, msg, tr) : 0;
    }

    public static int v(String tag, String msg) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.VERBOSE) ?
                android.util.Log.v(tag, msg) : 0;
    }

    public static int w(String tag, String msg) {
        tag = trimTag(tag);
        return AppConstants.isDebug() || isLoggable(tag, android.util.Log.WARN) ?
                android.util.Log.w(tag, msg) : 0;
    }

    public static final String TAG = "LoopUI.";

    /**
     * Longer tags are truncated because android.util.Log.isLoggable rejects tags over 23
     * characters on older platform releases.
     */
    private static final int MAX_TAG_LENGTH = 23;
}
