package com.motorola.checkin.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contract of the check-in store (com.motorola.checkin.provider.CheckinProvider): events waiting
 * for upload, accumulated stats and check-in properties.
 */
public final class Checkin {

    public static final String AUTHORITY = "com.motorola.checkin";

    private Checkin() {
    }

    /**
     * Events: tag, name, value, date (ms), privacy (the privacy bit field when stored). An insert
     * may name the tag list it is checked against with the query parameter tagType.
     */
    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    }

    /**
     * Stats: tag, count, sum. An insert adds its count and sum to the row of its tag.
     */
    public static final class Stats {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");

        public enum Tag {
            ELAPSED_REALTIME_SEC,
            ELAPSED_UPTIME_SEC,
        }
    }

    /**
     * Properties: tag, value.
     */
    public static final class Properties {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/properties");

        public enum Tag {
            SW_VERSION,
            DEVICE_PROPERTIES,
            DEVICE_INFO,
            EVENT_LIMIT,
            LOG_LEVEL,
            PROCESS_TAGS,
            EVENT_TAGS,
            PRIV_BITFIELD,
        }
    }

    /** Stores an event with no name and no tag list check. */
    public static Uri logEvent(ContentResolver cr, String tag, String value) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("value", value);
        return cr.insert(Events.CONTENT_URI, values);
    }

    /** Stores an event if the tag list named by tagType lets it through. */
    public static Uri logEvent(ContentResolver cr, String tag, String name, String value,
            String tagType) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("name", name);
        values.put("value", value);
        Uri uri = Events.CONTENT_URI.buildUpon().appendQueryParameter("tagType", tagType).build();
        return cr.insert(uri, values);
    }

    public static void updateStats(ContentResolver cr, Stats.Tag tag, int count, double sum) {
        ContentValues values = new ContentValues();
        values.put("tag", tag.name());
        values.put("count", count);
        values.put("sum", sum);
        cr.insert(Stats.CONTENT_URI, values);
    }

    /** The property's value, or null if it was never set. */
    public static String getProperty(ContentResolver cr, Properties.Tag tag) {
        Cursor c = cr.query(Properties.CONTENT_URI, new String[] { "value" }, "tag=?",
                new String[] { tag.name() }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static boolean setProperty(ContentResolver cr, Properties.Tag tag, String value) {
        ContentValues values = new ContentValues();
        values.put("tag", tag.name());
        values.put("value", value);
        return cr.insert(Properties.CONTENT_URI, values) != null;
    }
}
