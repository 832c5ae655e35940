/*
 * Holds fixed lookup data and a registerTag helper. The helper finds android.util.Log.registerTag
 * by reflection at run time, so if the method is absent an error is logged instead of the class
 * failing to link.
 */
package com.motorola.blur.util.framework;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class BlurMotherFrameworkDeps {
    public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    /**
     * Lowercase hexadecimal digits, indexed by nibble value 0 to 15.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final HashMap<String, String> CHECKIN_CONSTANTS_HASH_MAP = new HashMap<>();
    private static final String[] CHECKIN_STATS_TAG_CONSTANTS = {"ELAPSED_REALTIME_SEC", "ELAPSED_UPTIME_SEC"};
    private static final String[] CHECKIN_PROPERTIES_TAG_CONSTANTS = {"EVENT_LIMIT", "LOG_LEVEL", "PROCESS_TAGS", "EVENT_TAGS", "KERNEL_EVENT_TAGS"};

    public static void registerTag(String tag) {
        try {
            Class<?> logClass = Class.forName("android.util.Log");
            Method method = logClass.getMethod("registerTag", String.class);
            // The receiver is null because registerTag is called as a static method. A missing
            // class or method, an access failure or a thrown invocation error all reach the catch
            // below and are only logged.
            method.invoke(null, tag);
        } catch (Exception e) {
            Log.e("BlurMotherFrameworkDeps", "failed to register tag for checkin logging");
        }
    }

}
