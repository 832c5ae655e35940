/*
 * Gathers the app's shared helpers: debug logging, RMR calorie figures from the user profile,
 * daily, weekly and heart rate summaries read from Database, display formatting, goals, and upload
 * of summaries to the phone. getDailyStepsData is the core: it sums one day's step rows and then
 * subtracts the row before each row not marked as a fresh boot. getDailyStepsHistory,
 * getWeeklyHealthStats, getWeeklyStepsHistory and uploadStepsData all build on it. scheduleUpload
 * arms the alarm, and uploadStepsData and uploadPassiveData record in the omni_upload preferences
 * what reached the phone. cleanUpDB deletes passive rows only at or before that record. The
 * profile lives in the default preferences and the goals in the learning preferences.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.motorola.motoproxylib.MotoProxyHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Utils {
    private static final String LOG_TAG = "Omni";
    /**
     * True only on userdebug and eng builds; on any other build LogD and LogE print nothing.
     */
    private static final boolean LOGGABLE = Build.TYPE.equals("userdebug") ||
            Build.TYPE.equals("eng");

    private static final int MAX_HEALTHY_MINUTES = 30;

    /**
     * Key of the valid-data flag in getDailyStepsData's summary, not a table column; the
     * class-name prefix keeps it apart from the column names.
     */
    public static final String COL_VALID_DATA = Utils.class.getName() + ".Column.ValidData";

    /**
     * 86,400,000 ms. Days are stepped by this fixed length, while day starts come from Calendar.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    public static final String PROFILE_AGE = "age";
    public static final String PROFILE_HEIGHT = "height";
    public static final String PROFILE_WEIGHT = "weight";
    public static final String PROFILE_GENDER = "gender";
    public static final int PROFILE_GENDER_MALE = 1;
    public static final int PROFILE_GENDER_FEMALE = 0;

    public static final int DEFAULT_AGE = 35;
    public static final int DEFAULT_HEIGHT = 178;
    public static final int DEFAULT_WEIGHT = 91;
    public static final int DEFAULT_GENDER = PROFILE_GENDER_MALE;

    public static final String PREF_NAME_LEARNING = "learning";
    public static final String PREF_SET_BY_USER = "com.motorola.omni.LearningService.Preference.SetByUser";

    /**
     * getDailyStepsData multiplies the RMR calories elapsed so far in the day by this before
     * storing them as an int.
     */
    public static final float RMR_FACTOR = 1.3f;

    /**
     * One background thread for database reads and writes and for drawing, so tasks run in the
     * order they are given.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * An upload is made once an hour; after a failed one it is tried again in 15 minutes.
     */
    private static final long UPLOAD_PERIOD = 60 * 60 * 1000;
    private static final long UPLOAD_RETRY_PERIOD = 15 * 60 * 1000;

    private static final float METERS_PER_MILE = 1609.344f;

    /**
     * What has reached the phone: the start of the last day whose totals were sent, and the time
     * of the last passive reading sent.
     */
    private static final String PREF_NAME_UPLOAD = "omni_upload";
    private static final String PREF_LAST_STEPS_DAY = "last_steps_day";
    private static final String PREF_LAST_PASSIVE_TIME = "last_passive_time";
    /** The daily totals of at most this many days are sent at once. */
    private static final int MAX_UPLOAD_DAYS = 7;
    /** Step rows are kept this long: the monthly cards show five weeks. */
    private static final int KEEP_STEPS_DAYS = 35;
    private static final String UPLOAD_PATH = "/com.motorola.omni.ACTION_HANDLE_DATA";

    public static void LogD(String message, Throwable throwable) {
        if (LOGGABLE) {
            if (null == throwable) {
                Log.d(LOG_TAG, message);
            } else {
                Log.d(LOG_TAG, message, throwable);
            }
        }
    }

    public static void LogE(String message, Throwable throwable) {
        if (LOGGABLE) {
            if (null == throwable) {
                Log.e(LOG_TAG, message);
            } else {
                Log.e(LOG_TAG, message, throwable);
            }
        }
    }

    /**
     * With the defaults (age 35, weight 91, height 178, male) this gives -161 + 910 + 1112.5 - 175
     * + 166 = 1852.5. Any sex value other than PROFILE_GENDER_MALE adds nothing, giving 1686.5.
     */
    public static float getDailyRmrCalories(int age, int weight, int height, int sex) {
        final float dailyRmrCalories = -161 + (10 * weight) + (6.25f * height) - (5 * age) +
                ((Utils.PROFILE_GENDER_MALE == sex) ? 166 : 0);
        LogD("Recalculating daily RMR calories: " + dailyRmrCalories, null);
        return dailyRmrCalories;
    }


    /**
     * Reads an int from the default preferences; each profile key falls back to its DEFAULT_ value
     * and any other key to 0. The stored value must be an int, or SharedPreferences.getInt throws
     * ClassCastException.
     */
    public static int getUserProfile(Context context, String pref){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	int def = 0;
    	if(Utils.PROFILE_AGE.equals(pref))def = DEFAULT_AGE;
    	else if(Utils.PROFILE_GENDER.equals(pref))def = DEFAULT_GENDER;
    	else if(Utils.PROFILE_HEIGHT.equals(pref))def = DEFAULT_HEIGHT;
    	else if(Utils.PROFILE_WEIGHT.equals(pref))def = DEFAULT_WEIGHT;
      	return prefs.getInt(pref,def);
    }
    
    /**
     * This is cached until setUserProfile saves a new profile. A negative
     * result is recomputed on every call, since -1 marks it as unset.
     */
    private static float DAILY_RMR_CALORIES = -1;
    public static float getDailyRmrCalories(Context context) {
        if(DAILY_RMR_CALORIES < 0){
        	int age = Utils.getUserProfile( context,Utils.PROFILE_AGE );
        	int weight = Utils.getUserProfile( context,Utils.PROFILE_WEIGHT );
        	int height = Utils.getUserProfile( context,Utils.PROFILE_HEIGHT );
        	int gender = Utils.getUserProfile( context,Utils.PROFILE_GENDER );
            DAILY_RMR_CALORIES = Utils.getDailyRmrCalories(
            		age,weight,height,gender );
        }
        return DAILY_RMR_CALORIES;
    }
    
    /**
     * Prorates the daily figure by elapsed time: 6 hours (21,600,000 ms) at 1852.5 a day gives
     * 463.125. A zero or negative span gives 0 without reading the profile.
     */
    public static float getRmrCalories(Context context, long timeMillis) {
        final float rmrCalories;
        if (timeMillis <= 0) {
            rmrCalories = 0.0f;
        } else {
            rmrCalories = (float) (((double) getDailyRmrCalories(context) * timeMillis) / (24 * 60 * 60 * 1000.0));
        }
        LogD("Calculating  " + rmrCalories + " RMR calories over period of " + timeMillis + " ms",
                null);
        return rmrCalories;
    }

    /**
     * Sums one local calendar day of step rows into steps, calories, rmr_calories, distance,
     * healthy minutes, the last row's timestamp and COL_VALID_DATA. A day without rows keeps all
     * zeros, timestamp 0 and the flag true, so callers test timestamp > 0 to tell such days apart.
     */
    private static ContentValues getDailyStepsData(Context context, long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Clearing the time fields gives local midnight; the range then ends a fixed 24 hours
        // later.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long timestampFrom = calendar.getTimeInMillis();
        long timestampTo = timestampFrom + DAY_IN_MILLIS;

        ContentValues summary = new ContentValues();
        summary.put(Database.COL_STEPS, 0);
        summary.put(Database.COL_CALORIES, 0);
        summary.put(Database.COL_RMR_CALORIES, 0);
        summary.put(Database.COL_DISTANCE, 0);
        summary.put(Database.COL_HEALTHY_MINUTES, 0);
        summary.put(Database.COL_TIMESTAMP, 0);
        summary.put(COL_VALID_DATA, true);

        List<Integer> idsToCheck = new ArrayList<Integer>();
        Database db = Database.getInstance(context);
        // ORDER BY follows the WHERE clause in the built SQL, so rows arrive oldest first and
        // lastTimestamp ends as the latest reading.
        Cursor cursor = db.query(
                Database.TABLE_STEPS,
                new String[]{
                        Database.COL_ID,
                        Database.COL_STEPS,
                        Database.COL_CALORIES,
                        Database.COL_DISTANCE,
                        Database.COL_HEALTHY_MINUTES,
                        Database.COL_TIMESTAMP,
                        Database.COL_FRESH_BOOT},
                "(" + Database.COL_TIMESTAMP + " >= " + Long.toString(timestampFrom) + ") AND (" +
                        Database.COL_TIMESTAMP + " < " + Long.toString(timestampTo) +
                        ") ORDER BY " + Database.COL_TIMESTAMP + " ASC");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int totalSteps = 0;
                int totalCalories = 0;
                int totalDistance = 0;
                int totalHealthyMinutes = 0;
                long lastTimestamp = 0;

                boolean validData;

                do {
                    // A row with fresh_boot 0 queues the row whose id is one lower for subtraction
                    // below. That row may belong to an earlier day, and if no row has that id,
                    // nothing is subtracted for it.
                    if (0 == cursor.getInt(cursor.getColumnIndex(Database.COL_FRESH_BOOT))) {
                        idsToCheck.add(cursor.getInt(cursor.getColumnIndex(Database.COL_ID)) - 1);
                    }

                    int currentSteps;
                    int currentCalories;
                    int currentDistance;

                    currentSteps = cursor.getInt(cursor.getColumnIndex(Database.COL_STEPS));
                    currentCalories = cursor.getInt(cursor.getColumnIndex(Database.COL_CALORIES));
                    currentDistance = cursor.getInt(cursor.getColumnIndex(Database.COL_DISTANCE));

                    // Reset for every row, so the flag stored in the summary reflects only the
                    // day's last row.
                    validData = true;
                    // Integer.MIN_VALUE marks a value without data, as onUpgrade writes for old
                    // rows; it counts as 0.
                    if (Integer.MIN_VALUE == currentSteps) {
                        validData = false;
                        currentSteps = 0;
                    }
                    if (Integer.MIN_VALUE == currentCalories) {
                        validData = false;
                        currentCalories = 0;
                    }
                    if (Integer.MIN_VALUE == currentDistance) {
                        validData = false;
                        currentDistance = 0;
                    }

                    totalSteps += currentSteps;
                    totalCalories += currentCalories;
                    totalDistance += currentDistance;
                    totalHealthyMinutes +=
                            cursor.getInt(cursor.getColumnIndex(Database.COL_HEALTHY_MINUTES));
                    lastTimestamp = cursor.getLong(cursor.getColumnIndex(Database.COL_TIMESTAMP));
                } while (cursor.moveToNext());
                summary.put(Database.COL_STEPS, totalSteps);
                summary.put(Database.COL_CALORIES, totalCalories);
                // RMR calories run from midnight to the last row: a last row at 06:00 with 1852.5
                // a day gives 463.125, and times 1.3 that is 602.06, stored as 602.
                float rmrCalories = getRmrCalories(context, lastTimestamp - timestampFrom); 
                summary.put(Database.COL_RMR_CALORIES, (int) (RMR_FACTOR  * rmrCalories) );
                summary.put(Database.COL_DISTANCE, totalDistance);
                summary.put(Database.COL_HEALTHY_MINUTES, totalHealthyMinutes);
                summary.put(Database.COL_TIMESTAMP, lastTimestamp);
                summary.put(COL_VALID_DATA, validData);
            }
            cursor.close();
        }

        // Each queued row's counters are subtracted from the totals. Rows 5 (fresh boot, 100
        // steps) and 6 (not fresh, 250 steps) sum to 350, and row 5 is queued by row 6, so 350 -
        // 100 = 250. Adding row 7 (not fresh, 400) gives a sum of 750 with 5 and 6 queued, so 750
        // - 350 = 400.
        if (idsToCheck.size() > 0) {
            String whereClause = null;
            for (int id: idsToCheck) {
                if (null == whereClause) {
                    whereClause = "";
                } else {
                    whereClause += " OR ";
                }
                // Builds a clause such as _id=5 OR _id=6; the ids are distinct because each comes
                // from a different row.
                whereClause += Database.COL_ID + "=" + Integer.toString(id);
            }
            cursor = db.query(
                    Database.TABLE_STEPS,
                    new String[]{
                            Database.COL_STEPS,
                            Database.COL_CALORIES,
                            Database.COL_DISTANCE,
                            Database.COL_HEALTHY_MINUTES},
                    whereClause);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        // Only the four queried columns are adjusted; rmr_calories, the timestamp
                        // and the valid flag are left untouched.
                        for (String key: cursor.getColumnNames()) {
                            int adjustment = cursor.getInt(cursor.getColumnIndex(key));
                            if (Integer.MIN_VALUE == adjustment) {
                                adjustment = 0;
                            }
                            int value = summary.getAsInteger(key) - adjustment;
                            // A result below zero is logged and clamped to 0, so no total goes
                            // negative.
                            if (value < 0) {
                                LogE(String.format("Negative value of %d detected for key %s after adjusting it by %d. Resetting to 0.",
                                        value, key, adjustment), null);
                                value = 0;
                            }
                            summary.put(key, value);
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return summary;
    }

    /**
     * Index i holds the day 24·i hours before timeMs, and index 0 holds the day of timeMs itself.
     * A num of 0 gives an empty array.
     */
    public static ContentValues[] getDailyStepsHistory(Context context, long timeMs, int num) {
        ContentValues[] result = new ContentValues[num];
        for(int i = 0; i < result.length; i++) {
            result[i] = getDailyStepsData(context, timeMs - i * DAY_IN_MILLIS);
        }
        return result;
    }

    /**
     * Stores the profile in the default preferences under the keys getUserProfile reads.
     */
    public static void setUserProfile(Context context, int age, int gender, int height, int weight) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(PROFILE_AGE, age);
        editor.putInt(PROFILE_GENDER, gender);
        editor.putInt(PROFILE_HEIGHT, height);
        editor.putInt(PROFILE_WEIGHT, weight);
        editor.commit();
        // Clears the cached RMR figure so that the next getDailyRmrCalories call reads the new
        // profile.
        DAILY_RMR_CALORIES = -1;
    }

    /**
     * Healthy minutes of each day of the week holding timeMs, from Monday up to that day, keyed by
     * Calendar.DAY_OF_WEEK.
     */
    public static Map<Integer, Integer> getWeeklyHealthStats(Context context, long timeMs) {
        Map<Integer, Integer> result = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Days since Monday: Monday 0 ... Sunday 6.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i <= daysSinceMonday; i++) {
            // Reset before each add so every offset counts from timeMs; add rolls the month and
            // year over as needed.
            calendar.setTimeInMillis(timeMs);
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            ContentValues day = getDailyStepsData(context, calendar.getTimeInMillis());
            result.put(calendar.get(Calendar.DAY_OF_WEEK),
                    day.getAsInteger(Database.COL_HEALTHY_MINUTES));
        }
        return result;
    }

    /**
     * Index 0 is the 7 days ending with the day holding timeMs, index i the 7 days before index
     * i - 1. Each entry holds the totals of steps, calories, distance and healthy minutes.
     */
    public static ContentValues[] getWeeklyStepsHistory(Context context, long timeMs, int num) {
        ContentValues[] result = new ContentValues[num];
        for (int i = 0; i < num; i++) {
            // Each week is seven getDailyStepsData calls. Days with a cleared valid flag still add
            // their values, with markers read as 0, and rmr_calories is not summed.
            ContentValues[] days = getDailyStepsHistory(context, timeMs - i * 7 * DAY_IN_MILLIS, 7);
            ContentValues week = new ContentValues();
            for (String key : new String[] { Database.COL_STEPS, Database.COL_CALORIES,
                    Database.COL_DISTANCE, Database.COL_HEALTHY_MINUTES }) {
                int total = 0;
                for (ContentValues day : days) {
                    total += day.getAsInteger(key);
                }
                week.put(key, total);
            }
            result[i] = week;
        }
        return result;
    }

    /**
     * The heart rate readings of the day holding timeMs up to timeMs, oldest first. Readings of 0
     * carry no heart rate and are left out.
     */
    public static HeartUtils.HRDataItem[] getDailyHeartRateData(Context context, long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long timestampFrom = calendar.getTimeInMillis();

        List<HeartUtils.HRDataItem> items = new ArrayList<>();
        // Bounded by the local midnight of timeMs and by timeMs itself, both ends included.
        Cursor cursor = Database.getInstance(context).query(
                Database.TABLE_PASSIVE_DATA,
                new String[] { Database.COL_HEART_RATE, Database.COL_TIMESTAMP },
                "(" + Database.COL_TIMESTAMP + " >= " + Long.toString(timestampFrom) + ") AND (" +
                        Database.COL_TIMESTAMP + " <= " + Long.toString(timeMs) + ") AND (" +
                        Database.COL_HEART_RATE + " > 0) ORDER BY " + Database.COL_TIMESTAMP +
                        " ASC");
        if (null != cursor) {
            while (cursor.moveToNext()) {
                // Column 0 is the heart rate and column 1 the timestamp, in the order the columns
                // were requested.
                items.add(new HeartUtils.HRDataItem(cursor.getInt(0), cursor.getLong(1)));
            }
            cursor.close();
        }
        return items.toArray(new HeartUtils.HRDataItem[items.size()]);
    }

    public static String getUserReadableCurrentDate(Context context) {
        return DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * 12345 gives "12,345" in an English locale.
     */
    public static String commaFormatNumber(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * Meters as miles with two decimals: 1609 gives "1.00".
     */
    public static String convertToMilesString(int meters) {
        return String.format(Locale.getDefault(), "%.2f", meters / METERS_PER_MILE);
    }

    /**
     * Arms an alarm that starts UploaderService, an hour from now or 15 minutes after a failed
     * upload. A new alarm replaces the pending one.
     */
    public static void scheduleUpload(Context context, boolean retry) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent give back the same PendingIntent, so set replaces the
        // alarm rather than adding one. RTC does not wake a sleeping device; the alarm fires once
        // the device is awake.
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent().setClassName(context, "com.motorola.omni.UploaderService"), 0);
        long delay = retry ? UPLOAD_RETRY_PERIOD : UPLOAD_PERIOD;
        LogD("Scheduling upload in " + delay + " ms", null);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
    }

    /**
     * Local midnight of the day holding timeMs, computed the same way as in getDailyStepsData.
     */
    private static long getStartOfDay(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Puts the rows of one table as a data item on the path the phone's DataReceiver handles, as
     * a post of items to the cloud. Blocks until the item is put.
     */
    private static boolean sendToPhone(Context context, String tableName, JSONArray items) {
        PutDataMapRequest request = PutDataMapRequest.create(UPLOAD_PATH);
        DataMap dataMap = request.getDataMap();
        dataMap.putString("tableName", tableName);
        dataMap.putString("httpMethod", "post");
        dataMap.putString("items", items.toString());
        // The returned Status decides whether callers record the upload as done.
        Status status = MotoProxyHelper.sendData(context, request.asPutDataRequest());
        LogD("Upload of " + items.length() + " " + tableName + " items: " + status, null);
        return status.isSuccess();
    }

    /**
     * Sends the daily totals of today and of the days since the last upload (at most a week) to
     * the phone. True when they were sent.
     */
    public static boolean uploadStepsData(Context context, MotoProxyHelper motoProxy) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_UPLOAD, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long today = getStartOfDay(now);
        // Starts at the last uploaded day or six days before today, whichever is later. With no
        // record (0), all seven days back from today are tried; with last_steps_day three days
        // ago, four days are tried.
        long firstDay = Math.max(prefs.getLong(PREF_LAST_STEPS_DAY, 0),
                getStartOfDay(now - (MAX_UPLOAD_DAYS - 1) * DAY_IN_MILLIS));
        JSONArray items = new JSONArray();
        try {
            // Stepping back half a day from a midnight and taking that day's start reaches the
            // previous midnight even on 23- or 25-hour days, where subtracting DAY_IN_MILLIS would
            // not. The loop includes firstDay itself.
            for (long day = today; day >= firstDay; day = getStartOfDay(day - DAY_IN_MILLIS / 2)) {
                ContentValues summary = getDailyStepsData(context, day);
                // Days without rows have no reading time and are left out.
                if (summary.getAsLong(Database.COL_TIMESTAMP) > 0) {
                    JSONObject item = new JSONObject();
                    item.put("steps", summary.getAsInteger(Database.COL_STEPS));
                    item.put("calories", summary.getAsInteger(Database.COL_CALORIES));
                    item.put("distance", summary.getAsInteger(Database.COL_DISTANCE));
                    item.put("healthyMinutes", summary.getAsInteger(Database.COL_HEALTHY_MINUTES));
                    // timeStamp is the day's midnight, not the time of its last reading.
                    item.put("timeStamp", day);
                    items.put(item);
                }
            }
        } catch (JSONException e) {
            LogE("Could not build the daily totals", e);
            return false;
        }
        // A failed send returns before the record moves, so the same days are tried again next
        // time; with nothing to send, the upload counts as done.
        if (items.length() > 0 && !sendToPhone(context, "OmniDaily", items)) {
            return false;
        }
        // Today is sent again next time, since its totals still grow.
        prefs.edit().putLong(PREF_LAST_STEPS_DAY, today).apply();
        return true;
    }

    /**
     * Sends the heart rate readings taken since the last upload to the phone. True when they were
     * sent.
     */
    public static boolean uploadPassiveData(Context context, MotoProxyHelper motoProxy) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_UPLOAD, Context.MODE_PRIVATE);
        // Only readings strictly after this time are sent, so the last reading already sent is not
        // repeated.
        long lastSent = prefs.getLong(PREF_LAST_PASSIVE_TIME, 0);
        JSONArray items = new JSONArray();
        Cursor cursor = Database.getInstance(context).query(
                Database.TABLE_PASSIVE_DATA,
                new String[] { Database.COL_HEART_RATE, Database.COL_TIMESTAMP },
                "(" + Database.COL_TIMESTAMP + " > " + Long.toString(lastSent) + ") AND (" +
                        Database.COL_HEART_RATE + " > 0) ORDER BY " + Database.COL_TIMESTAMP + " ASC");
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject();
                    item.put("heartRate", cursor.getInt(0));
                    item.put("timeStamp", cursor.getLong(1));
                    items.put(item);
                    // Rows come oldest first, so this ends as the newest timestamp in the batch.
                    lastSent = cursor.getLong(1);
                }
            } catch (JSONException e) {
                LogE("Could not build the heart rate readings", e);
                return false;
            } finally {
                cursor.close();
            }
        }
        if (items.length() > 0) {
            if (!sendToPhone(context, "HRPeriodic", items)) {
                return false;
            }
            // Moved only after a successful send; a failed send leaves it as it was, so the same
            // readings are sent again.
            prefs.edit().putLong(PREF_LAST_PASSIVE_TIME, lastSent).apply();
        }
        return true;
    }

    /**
     * Drops what is no longer shown once it has reached the phone: passive readings sent before
     * today, and step rows older than five weeks.
     */
    public static void cleanUpDB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_UPLOAD, Context.MODE_PRIVATE);
        long today = getStartOfDay(System.currentTimeMillis());
        // Deletes only readings that are both before today and at or before the last one sent.
        // With nothing sent yet, the limit is 0 and only rows with timestamp 0 or below are
        // deleted.
        long passiveLimit = Math.min(today - 1, prefs.getLong(PREF_LAST_PASSIVE_TIME, 0));
        Database db = Database.getInstance(context);
        int passive = db.delete(Database.TABLE_PASSIVE_DATA,
                Database.COL_TIMESTAMP + " <= " + Long.toString(passiveLimit));
        // The cutoff is 35 × 86,400,000 ms before today's midnight. Each delete notifies observers
        // through Database.
        int steps = db.delete(Database.TABLE_STEPS, Database.COL_TIMESTAMP + " < "
                + Long.toString(today - KEEP_STEPS_DAYS * DAY_IN_MILLIS));
        LogD("Cleaned up " + passive + " passive rows and " + steps + " step rows", null);
    }

    public static int getMaxCalories(Context context) {
        // Goals come from the learning preferences, with DEFAULT_GOALS as the fallback.
        int maxCalories = getWellnessGoals(context).getAsInteger(Database.COL_CALORIES);
        return maxCalories;
    }

    public static int getMaxSteps(Context context) {
        int maxSteps = getWellnessGoals(context).getAsInteger(Database.COL_STEPS);
        return maxSteps;
    }

    public static int getMaxDistance(Context context) {
        int maxDistance = getWellnessGoals(context).getAsInteger(Database.COL_DISTANCE);
        return maxDistance;
    }

    public static int getMaxHealthyMinutes() {
        // no dynamic setting right now
        return MAX_HEALTHY_MINUTES;
    }

    /**
     * The distance goal 7.62f * 1000 becomes 7620, and the healthy minutes goal equals
     * MAX_HEALTHY_MINUTES. PREF_SET_BY_USER and last_changed sit beside the goals without being
     * goals.
     */
    public static final ContentValues DEFAULT_GOALS = new ContentValues();
    static {
        DEFAULT_GOALS.put(PREF_SET_BY_USER, false);
        DEFAULT_GOALS.put(Database.COL_LAST_CHANGED, 0);
        DEFAULT_GOALS.put(Database.COL_STEPS, 10000);
        DEFAULT_GOALS.put(Database.COL_DISTANCE, (int) (7.62f * 1000));
        DEFAULT_GOALS.put(Database.COL_CALORIES, 500);
        DEFAULT_GOALS.put(Database.COL_HEALTHY_MINUTES, 30);
    }

    private static ContentValues getWellnessGoals(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Utils.PREF_NAME_LEARNING, Context.MODE_PRIVATE);

        ContentValues goals = new ContentValues();
        for (String key: DEFAULT_GOALS.keySet()) {
            // DEFAULT_GOALS holds a Boolean for PREF_SET_BY_USER and a count for last_changed, so
            // both keys skip getInt here and are read below with getBoolean and getLong.
            if (!PREF_SET_BY_USER.equals(key) && !Database.COL_LAST_CHANGED.equals(key)) {
                goals.put(key, prefs.getInt(key, DEFAULT_GOALS.getAsInteger(key)));
            }
        }
        goals.put(PREF_SET_BY_USER, prefs.getBoolean(PREF_SET_BY_USER,
                DEFAULT_GOALS.getAsBoolean(PREF_SET_BY_USER)));
        goals.put(Database.COL_LAST_CHANGED, prefs.getLong(Database.COL_LAST_CHANGED,
                DEFAULT_GOALS.getAsLong(Database.COL_LAST_CHANGED)));
        return goals;
    }
}
