/*
 * Converts between Date and text in the form yyyy-MM-dd HH:mm:ss, read as UTC. Because the shared
 * formatter parses and formats in local time, each conversion shifts by the default time zone's
 * offset.
 */
package com.motorola.loop.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SqliteUtil {
    private static final String TAG = "LoopUI." + SqliteUtil.class.getSimpleName();

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own; the English locale keeps
     * the digits ASCII.
     */
    private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
    };

    private SqliteUtil() {
    }

    public static Date dateFromTimeString(String timeString) {
        Date date;
        if (TextUtils.isEmpty(timeString)) {
            date = null;
        } else {
            try {
                Date sqliteTime = sdf.get().parse(timeString);
                // In a UTC+2 zone, 12:00:00 parses to 10:00 UTC; adding 7,200,000 ms gives 12:00
                // UTC. Empty, null or unparsable text yields null.
                date = new Date(sqliteTime.getTime() + getGmtOffset(sqliteTime));
            } catch (ParseException e) {
                Log.i(TAG, "Parse exception on date: " + timeString);
                date = null;
            }
        }
        return date;
    }

    private static int getGmtOffset(Date sqliteTime) {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getOffset(sqliteTime.getTime());
    }

    public static String timeStringFromDate(Date date) {
        return date == null ? null : sdf.get().format(date.getTime() - getGmtOffset(date));
    }
}
