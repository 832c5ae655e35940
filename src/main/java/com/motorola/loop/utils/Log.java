package com.motorola.loop.utils;

import android.os.Build;
import android.text.TextUtils;

/**
 * Wraps the platform log, adding tag trimming and gating on the build type.
 */
public final class Log {

    public static int INFO = android.util.Log.INFO;
    public static int DEBUG = android.util.Log.DEBUG;

    /**
     * Debug, info and warn output appears only on userdebug or eng builds. Errors are gated only
     * by isLoggable.
     */
    public static final boolean LOGGABLE = Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng");

    // The maximum size of a Tag allowed
    private static final int TAG_SIZE = 23;

    /**
     * Prepended to every message; while empty, messages pass through unchanged.
     */
    private static String sPrefix = "";

    static void setPrefix(String prefix) {
        sPrefix = prefix == null ? "" : prefix;
    }

    /**
     * @param tag Used to identify the source of a log message; if the length is greater than TAG_SIZE, then
     *            only the first TAG_SIZE characters will be used
     * @return the tag string appropriately formatted for the system
     */
    private static String trimTag(String tag) {
        String result = tag;
        // A null or empty tag is returned unchanged. A 30-character tag keeps its first 23
        // characters.
        if (!TextUtils.isEmpty(tag) && tag.length() > TAG_SIZE) {
            result = tag.substring(0, TAG_SIZE);
        }
        return result;
    }

    /**
     * Duplicate of {@link android.util.Log#isLoggable(String, int)}.
     */
    public static boolean isLoggable(String tag, int level) {
        // Does not trim the tag, unlike the other methods.
        return android.util.Log.isLoggable(tag, level);
    }

    public static int d(String tag, String msg) {
        tag = trimTag(tag);
        // The tag is trimmed before isLoggable because older platforms reject tags longer than 23
        // characters there.
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.DEBUG) ? android.util.Log.d(tag, sPrefix + msg) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#d(String, String, Throwable)} logs those info's as long as it is debug build.
     */
    public static int d(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.DEBUG) ? android.util.Log.d(tag, sPrefix + msg, tr) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#e(String, String)} logs those info's regardless of build type.
     */
    public static int e(String tag, String msg) {
        tag = trimTag(tag);
        return android.util.Log.isLoggable(tag, android.util.Log.ERROR) ? android.util.Log.e(tag, sPrefix + msg) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#e(String, String, Throwable)} logs those info's regardless of build type.
     */
    public static int e(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return android.util.Log.isLoggable(tag, android.util.Log.ERROR) ? android.util.Log.e(tag, sPrefix + msg, tr) : 0;
    }

    public static int v(String tag, String msg) {
        tag = trimTag(tag);
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.VERBOSE) ? android.util.Log.v(tag, sPrefix + msg) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#i(String, String)} logs those info's as long as it is debug build.
     */
    public static int i(String tag, String msg) {
        tag = trimTag(tag);
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.INFO) ? android.util.Log.i(tag, sPrefix + msg) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#i(String, String, Throwable)} logs those info's as long as it is debug
     * build.
     */
    public static int i(String tag, String msg, Throwable tr) {
        tag = trimTag(tag);
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.INFO) ? android.util.Log.i(tag, sPrefix + msg, tr) : 0;
    }

    /**
     * Duplicate of {@link android.util.Log#w(String, String)} logs those info's as long as it is debug build.
     */
    public static int w(String tag, String msg) {
        tag = trimTag(tag);
        return LOGGABLE && android.util.Log.isLoggable(tag, android.util.Log.WARN) ? android.util.Log.w(tag, sPrefix + msg) : 0;
    }
}
