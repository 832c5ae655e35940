/*
 * Writes random sample data into two tables through the Database singleton. First it inserts one
 * "steps" row per day for a run of days ending now. Then it inserts "passive_data" heart-rate rows
 * every five minutes, going back one day from now.
 */
package com.motorola.omni.debug;

import android.content.ContentValues;
import android.content.Context;

import com.motorola.omni.Database;

public class DebugUtils {
    /**
     * Despite the name, the loop writes 35 daily rows: today and the 34 days before it.
     */
    private static final int DAYS_IN_MONTH = 35;

    public static void fillDb(final Context context) {
        long timestamp = System.currentTimeMillis();
        final Database database = Database.getInstance(context);

        for (int i = 0; i < DAYS_IN_MONTH; i++) {
            // Steps fall in [3000, 6000); for example, a random value of 0.5 gives 4500 steps,
            // distance 2160 and calories 4185.
            int steps = 3000 + (int)(Math.random()*3000);
            int distance = (int)(steps * 0.48);
            int calories = (int)(steps * 0.93);
            int healthyMinutes = (int)(Math.random()*60);
            // The 24L makes the product a long; at i = 34 it is 2,937,600,000 ms, which would
            // overflow an int.
            long dayTimestamp = timestamp - i * 24L * 60 * 60 * 1000;

            final ContentValues values = new ContentValues();
            values.put("timestamp", dayTimestamp);
            values.put("steps", steps);
            values.put("distance", distance);
            values.put("calories", calories);
            values.put("healthy_minutes", healthyMinutes);
            values.put("fresh_boot", 1);
            database.insert("steps", values);
        }

        // timestamp is unchanged by the first loop, so this runs back from now. The values now −
        // k·300000 stay above the bound for k = 0 to 287, giving 288 rows.
        long finalTimestamp = timestamp - 24 * 60 * 60 * 1000L;
        while (timestamp > finalTimestamp) {
            // Heart rate falls in [60, 180).
            int hr = 60 + (int)(Math.random()*120);
            final ContentValues values = new ContentValues();
            values.put("timestamp", timestamp);
            values.put("steps", 0);
            values.put("calories", 0);
            values.put("heart_rate", hr);
            values.put("heart_rate_confidence", 3);
            values.put("healthy_minutes", 0);
            database.insert("passive_data", values);
            timestamp -= 5*60*1000L;
        }
    }
}
