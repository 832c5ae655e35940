/*
 * Wraps `android.util.Log` and additionally publishes each message as a checkin event whose level
 * is at or above a configurable threshold. `setContext` must be called before any event can be
 * published; until then the messages still reach logcat but are dropped from checkin. The
 * threshold starts at INFO, so debug and verbose messages are not forwarded until `setLogLevel`
 * lowers it.
 */
package com.motorola.blur.service.blur;

import android.content.Context;

import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.checkin.api.CheckinEventWrapper;

public class Log {
    /**
     * Shared by every static call; its content resolver is the target for published events.
     */
    private static Context mCtxt = null;
    /**
     * Minimum level forwarded to checkin, compared numerically against the Android priorities
     * VERBOSE (2) to ASSERT (7).
     */
    private static int mLogLevel = android.util.Log.INFO;

    public static void setContext(Context ctxt) {
        mCtxt = ctxt;
    }

    public static void registerTag(String tag) {
        BlurMotherFrameworkDeps.registerTag(tag);
    }

    /**
     * `logLevel` must not be null. Any unrecognised name falls back to WARN; for example, "Info"
     * in mixed case is unrecognised because the comparison is case-sensitive.
     */
    public static void setLogLevel(String logLevel) {
        int logLevelAsInt = android.util.Log.WARN;
        if (logLevel.equals("VERBOSE")) {
            logLevelAsInt = android.util.Log.VERBOSE;
        } else if (logLevel.equals("DEBUG")) {
            logLevelAsInt = android.util.Log.DEBUG;
        } else if (logLevel.equals("INFO")) {
            logLevelAsInt = android.util.Log.INFO;
        } else if (logLevel.equals("WARN")) {
            logLevelAsInt = android.util.Log.WARN;
        } else if (logLevel.equals("ERROR")) {
            logLevelAsInt = android.util.Log.ERROR;
        } else if (logLevel.equals("ASSERT")) {
            logLevelAsInt = android.util.Log.ASSERT;
        }
        Log.mLogLevel = logLevelAsInt;
    }

    public static void d(String tag, String msg) {
        // Debug output reaches logcat only if the tag is loggable at DEBUG, but checkin forwarding
        // depends only on `mLogLevel`.
        if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg);
        }
        // 3 means it is logged as 'd'
        if (Log.mLogLevel <= android.util.Log.DEBUG) {
            Log.logCheckinEvent("d", tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, msg);
        }
        // 2 means it is logged as 'v'
        if (Log.mLogLevel <= android.util.Log.VERBOSE) {
            Log.logCheckinEvent("v", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        // Info, warn and error messages always reach logcat; only their checkin forwarding is
        // gated.
        android.util.Log.i(tag, msg);
        // 4 means it is logged as 'i'
        if (Log.mLogLevel <= android.util.Log.INFO) {
            Log.logCheckinEvent("i", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        // 5 means it is logged as 'w'
        if (Log.mLogLevel <= android.util.Log.WARN) {
            Log.logCheckinEvent("w", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        // 6 means it is logged as 'e'
        if (Log.mLogLevel <= android.util.Log.ERROR) {
            Log.logCheckinEvent("e", tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
        // 6 means it is logged as 'e'
        if (Log.mLogLevel <= android.util.Log.ERROR) {
            // The throwable is flattened into the message text because the event carries only
            // string fields.
            Log.logCheckinEvent("e", tag, msg + ":" + t.toString());
        }
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    private static void logCheckinEvent(String type, String tag, String msg) {
        // Without a context the event cannot be published, so it is dropped and a debug note is
        // logged instead.
        if (Log.mCtxt == null) {
            android.util.Log.d("CCE","Log.mCtxt not set so can't log to checkin...");
            return;
        }
        // Any publishing failure is caught so that logging never throws into the caller.
        try {
            final CheckinEventWrapper event = new CheckinEventWrapper("MOT_CCE", "LOG", "1.0");

            event.setValue("tag", tag);
            event.setValue("type", type);
            event.setValue("msg", msg);
            event.publish(Log.mCtxt.getContentResolver());
        } catch (Exception e) {
            android.util.Log.e("CCE","Error logging checkin event:", e);
        }
    }
}
