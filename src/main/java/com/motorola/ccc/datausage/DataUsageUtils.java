/*
 * Asks a data-usage content provider to run its statistics checkin, through ContentResolver.call
 * with the method name "checkin" and no argument or extras.
 */
package com.motorola.ccc.datausage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class DataUsageUtils {
    private static final Uri DATA_USAGE_CONTENT_URI = Uri
            .parse("content://com.motorola.ccc.cce.datausage/statistics");

    public static void checkinStats(Context context) {
        // A null context makes this a no-op, and any failure of the provider call is only logged.
        if (context != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                cr.call(DATA_USAGE_CONTENT_URI, "checkin", null, null);
            } catch (Exception e) {
                Log.e("DataUsage", "got exception " + e);
            }
        }
    }
}
