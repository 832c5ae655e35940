/*
 * Sticky service that stores activity sensor data in the app database. On each start it either
 * resumes today's row in the steps table or inserts a new one. It keeps the passive wellness
 * sensor registered for its whole life and appends each reading to passive_data. It registers the
 * detailed step counter when the display turns on or the app comes on screen. Unless the app is on
 * screen, each step reading unregisters the counter and a delayed handler message registers it
 * again an hour later. Step values are stored minus a baseline kept in shared preferences across
 * sticky restarts.
 */
package com.motorola.omni;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SensorListenerService extends Service implements SensorEventListener {

    private static final String TAG = SensorListenerService.class.getName();

    /**
     * Device-private sensor types start at 0x10000 on Android, the two private types are offsets
     * from it, and 21 matches the platform heart-rate type.
     */
    private static final int SENSOR_TYPE_DEVICE_PRIVATE_BASE = 65536;
    public static final int SENSOR_TYPE_STEP_COUNTER_DETAILED = SENSOR_TYPE_DEVICE_PRIVATE_BASE + 1;
    public static final int SENSOR_TYPE_WELLNESS_PASSIVE = SENSOR_TYPE_DEVICE_PRIVATE_BASE + 2;
    public static final int SENSOR_TYPE_HEART_RATE = 21;

    /**
     * One hour in milliseconds: the delay before an unregistered step counter is registered again.
     */
    private static final long UPDATE_PERIOD_STEPS = 3600000;

    private static final String SENSOR_ADJ_PREF_NAME = "sensor_adjustments";

    private DisplayReceiver mDisplayReceiver = null;
    private AppStatusReceiver mAppStatusReceiver = null;
    private SensorRegistrationHandler mSensorRegistrationHandler = null;
    /**
     * Whether a listener is registered, keyed by sensor type; a missing key reads as false.
     */
    private final SparseArray<Boolean> mSensorStatus = new SparseArray<>();
    /**
     * Set only by AppStatusReceiver; while it is false, every step reading unregisters the step
     * counter.
     */
    private boolean mAppOnScreen = false;

    /**
     * Shared between the main thread and the serial executor thread, which updates both after each
     * step write.
     */
    private volatile long mLastStepsUpdateTime = 0;
    private volatile long mCurrentStepsRecordId = 0;

    /**
     * True only after a start with an intent, so the first step reading becomes the new baseline;
     * a sticky restart keeps the stored baseline instead.
     */
    private boolean mFirstReading = false;
    /**
     * Baseline per column name, subtracted from each raw step reading before it is stored.
     */
    private final Map<String, Integer> mAdjustments = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Database db = Database.getInstance(this);
        // A non-null intent means an explicit start, such as from PowerupReceiver; START_STICKY
        // restarts deliver null.
        if (intent != null) {
            // Initial start, create new record.
            mLastStepsUpdateTime = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("timestamp", mLastStepsUpdateTime);
            values.put("steps", 0);
            values.put("distance", 0);
            values.put("calories", 0);
            // fresh_boot is 1 only on rows created by an explicit start; every other insert stores
            // 0.
            values.put("fresh_boot", 1);
            mCurrentStepsRecordId = db.insert("steps", values);
            Utils.LogD("Service initial start, inserting new record and scheduling upload", null);
            Utils.scheduleUpload(this, false);
        } else {
            // Sticky restart by the system, no intent delivered
            Cursor c = db.query("steps", new String[] { "_id", "timestamp" },
                    "timestamp > 0 ORDER BY _id DESC LIMIT 1");
            // Holds the newest row by _id with a positive timestamp. With no row, id and time stay
            // 0, which lies before today and forces a new row.
            long id = 0;
            long lastUpdateTime = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    lastUpdateTime = c.getLong(c.getColumnIndex("timestamp"));
                }
                c.close();
            }

            // Local midnight of today and of tomorrow bound a half-open day window; a last update
            // at 23:50 yesterday falls outside it and starts a new row.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long today = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            long tomorrow = cal.getTimeInMillis();

            // Resume the row still within today so this restart keeps writing to it.
            if ((lastUpdateTime >= today) && (lastUpdateTime < tomorrow)) {
                mLastStepsUpdateTime = lastUpdateTime;
                mCurrentStepsRecordId = id;
            } else {
                mLastStepsUpdateTime = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("timestamp", mLastStepsUpdateTime);
                values.put("steps", 0);
                values.put("distance", 0);
                values.put("calories", 0);
                values.put("fresh_boot", 0);
                mCurrentStepsRecordId = db.insert("steps", values);
                Utils.LogD("Service restart, inserting new record because last update "
                        + "was done before today", null);
                Utils.LogD("Cureent time: " + mLastStepsUpdateTime, null);
                Utils.LogD("Last updated: " + lastUpdateTime, null);
            }

            // Baselines are reloaded only on this path, because an explicit start captures a fresh
            // one from its first reading.
            loadAdjustments();
        }
        HeartUtils.updateUserProfileAge(this);

        mFirstReading = (intent != null);

        // The passive sensor is registered on every start, whatever the display state.
        registerSensorListener(SENSOR_TYPE_WELLNESS_PASSIVE);

        // Created before the step counter is registered, because the step branch of
        // onSensorChanged and both receivers post to it.
        mSensorRegistrationHandler = new SensorRegistrationHandler(this);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();

        if (screenOn) {
            registerSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
            NotificationUtils.postScreenOnNotificationsIfRequired(getApplicationContext());
        } else {
            // With the display off, the step counter waits an hour. The message what is the sensor
            // type, which the handler registers.
            mSensorRegistrationHandler.sendEmptyMessageDelayed(SENSOR_TYPE_STEP_COUNTER_DETAILED,
                    UPDATE_PERIOD_STEPS);
        }

        mDisplayReceiver = new DisplayReceiver(this);
        registerReceiver(mDisplayReceiver, DisplayReceiver.getFilter());

        mAppStatusReceiver = new AppStatusReceiver(this);
        // Only local broadcasts within the app reach this receiver, filtered to the on-screen and
        // off-screen actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppStatusReceiver,
                AppStatusReceiver.getFilter());

        NotificationUtils.startNotificationAlarms(getApplicationContext());

        // START_STICKY lets the system restart the service with a null intent, which takes the
        // resume branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.LogD("Destroying the listener service", null);
        if (mAppStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppStatusReceiver);
            mAppStatusReceiver = null;
        }
        if (mDisplayReceiver != null) {
            unregisterReceiver(mDisplayReceiver);
            mDisplayReceiver = null;
        }
        // Cancel pending registrations so no sensor is registered after the service is gone; the
        // -1 below unregisters every sensor and clears the status map.
        mSensorRegistrationHandler.removeCallbacksAndMessages(null);
        mSensorRegistrationHandler = null;
        unregisterSensorListener(-1);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerSensorListener(int sensorType) {
        // Skips a type that is already registered. The stored status is the registration result,
        // so a failed attempt stays false and a later call tries again.
        if (!mSensorStatus.get(sensorType, false)) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            boolean status = sm.registerListener(this, sm.getDefaultSensor(sensorType),
                    SensorManager.SENSOR_DELAY_UI);
            mSensorStatus.put(sensorType, status);
            Utils.LogD("Registering " + Integer.toHexString(sensorType) + " sensor listener, "
                    + "status: " + status, null);
        } else {
            Utils.LogD("Sensor " + Integer.toHexString(sensorType) +  " listener is already "
                    + "registered", null);
        }
    }

    private void unregisterSensorListener(int sensorType) {
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // -1 is the sentinel for every sensor.
        if (-1 == sensorType) {
            Utils.LogD("Unregistering all sensors", null);
            sm.unregisterListener(this);
            mSensorStatus.clear();
        }  else if (mSensorStatus.get(sensorType, false)) {
            Utils.LogD("Unregistering sensor " + Integer.toHexString(sensorType) + " listener", null);
            sm.unregisterListener(this, sm.getDefaultSensor(sensorType));
            // Marked false rather than removed; both read the same through get with a false
            // default.
            mSensorStatus.put(sensorType, false);
        } else {
            Utils.LogD("Sensor " + Integer.toHexString(sensorType) + " listener is "
                    + "already unregistered or was never registered", null);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case SENSOR_TYPE_STEP_COUNTER_DETAILED:
                // Event values at indices 0, 1, 4 and 5 are taken as steps, distance, calories and
                // healthy minutes, truncated to int.
                int steps = (int) event.values[0];
                int distance = (int) event.values[1];
                int calories = (int) event.values[4];
                int healthyMinutes = (int) event.values[5];

                Utils.LogD("Step sensor callback\n"
                        + "Steps: " + steps + "\n"
                        + "Calories: " + calories + "\n"
                        + "Distance: " + distance + "\n"
                        + "HealthMinutes: " + healthyMinutes, null);
                // The first reading after an explicit start is saved as the baseline, so this
                // reading itself is stored as zeros.
                if (mFirstReading) {
                    mFirstReading = false;
                    mAdjustments.put("steps", steps);
                    mAdjustments.put("distance", distance);
                    mAdjustments.put("calories", calories);
                    mAdjustments.put("healthy_minutes", healthyMinutes);
                    storeAdjustments();
                    Utils.LogD("First callback after reboot, setting received values as baseline", null);
                }

                // Outside the app each registration gives one reading: the counter is dropped now
                // and re-armed for an hour later.
                if (!mAppOnScreen) {
                    Utils.LogD("Application is off screen, no longer need steps sensor", null);
                    unregisterSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                    mSensorRegistrationHandler.sendEmptyMessageDelayed(
                            SENSOR_TYPE_STEP_COUNTER_DETAILED, UPDATE_PERIOD_STEPS);
                }

                ContentValues values = new ContentValues();
                values.put("steps", steps);
                values.put("distance", distance);
                values.put("calories", calories);
                values.put("healthy_minutes", healthyMinutes);
                // Subtract the baseline per column: a raw 1500 steps with a baseline of 1200
                // stores 300. Only existing keys are rewritten, so the key set being iterated does
                // not change.
                for (String key : values.keySet()) {
                    if (mAdjustments.containsKey(key)) {
                        values.put(key, values.getAsInteger(key) - mAdjustments.get(key));
                    }
                }

                // The day window is computed on this thread when the reading arrives and handed to
                // the task.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long today = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                long tomorrow = cal.getTimeInMillis();

                // Writes go through the serial executor, so they apply in order. Each write
                // records the row id and write time used by the next reading.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        Database db = (Database) params[0];
                        long today = (Long) params[1];
                        long tomorrow = (Long) params[2];
                        ContentValues values = (ContentValues) params[3];
                        // Update the current row if the last write fell in today's window.
                        // Otherwise the day has changed, so a new row is inserted and made
                        // current: a write at 23:58 followed by a reading at 00:03 inserts a row.
                        boolean update = (mLastStepsUpdateTime >= today)
                                && (mLastStepsUpdateTime < tomorrow);
                        long id = mCurrentStepsRecordId;
                        long ts = System.currentTimeMillis();
                        values.put("timestamp", ts);
                        if (update) {
                            db.update("steps", values, "_id = " + Long.toString(id));
                            Utils.LogD("Updating current record, id: " + id, null);
                        } else {
                            values.put("fresh_boot", 0);
                            id = db.insert("steps", values);
                            Utils.LogD("Inserting new record because of the date change. "
                                    + "Last updated: " + mLastStepsUpdateTime, null);
                        }
                        mLastStepsUpdateTime = ts;
                        mCurrentStepsRecordId = id;
                        return new long[] { ts, id };
                    }
                }.executeOnExecutor(Utils.SERIAL_EXECUTOR,
                        Database.getInstance(this),
                        today, tomorrow, values);
                break;
            case SENSOR_TYPE_WELLNESS_PASSIVE:
                // SensorEvent timestamps are in nanoseconds; dividing by 1,000,000 gives
                // milliseconds, and a zero result drops the reading.
                long ts = event.timestamp / 1000000;
                int ppaSteps = (int) event.values[0];
                int ppaCalories = (int) event.values[1];
                int heartRate = (int) event.values[2];
                int heartRateConfidence = (int) event.values[3];
                int ppaHealthyMinutes = (int) event.values[4];

                if (0 == ts) {
                    Utils.LogD("Ingoring invalid passive sensor data", null);
                } else {
                    Utils.LogD("Passive data sensor callback\n"
                            + "Time: " + ts + "\n"
                            + "Steps: " + ppaSteps + "\n"
                            + "Calories: " + ppaCalories + "\n"
                            + "HeartRate: " + heartRate + "\n"
                            + "HRConfidence: " + heartRateConfidence + "\n"
                            + "HealthyMinutes: " + ppaHealthyMinutes, null);

                    // Reuses the values variable declared in the step case, which stays in scope
                    // across the switch.
                    values = new ContentValues();
                    values.put("timestamp", ts);
                    values.put("steps", ppaSteps);
                    values.put("calories", ppaCalories);
                    values.put("heart_rate", heartRate);
                    values.put("heart_rate_confidence", heartRateConfidence);
                    values.put("healthy_minutes", ppaHealthyMinutes);
                    // Passive rows are only appended, with the sensor's own time, on the same
                    // serial executor.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            Database db = (Database) params[0];
                            ContentValues values = (ContentValues) params[1];
                            db.insert("passive_data", values);
                            return null;
                        }
                    }.executeOnExecutor(Utils.SERIAL_EXECUTOR, Database.getInstance(this), values);
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Copies every stored preference into the baseline map; the cast assumes integer values, as
     * storeAdjustments writes them.
     */
    private void loadAdjustments() {
        SharedPreferences prefs = getSharedPreferences(SENSOR_ADJ_PREF_NAME, MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        for (String key : map.keySet()) {
            mAdjustments.put(key, (Integer) map.get(key));
        }
    }

    /**
     * Writes all baselines to the same preference file; apply does not wait for the disk write.
     */
    private void storeAdjustments() {
        SharedPreferences prefs = getSharedPreferences(SENSOR_ADJ_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : mAdjustments.keySet()) {
            editor.putInt(key, mAdjustments.get(key));
        }
        editor.apply();
    }


    /**
     * Delayed messages carry a sensor type in what. The weak reference lets a destroyed service be
     * collected, and a message that arrives after that only logs an error.
     */
    private static class SensorRegistrationHandler extends Handler {

        private WeakReference<SensorListenerService> mServiceRef = null;

        private SensorRegistrationHandler(SensorListenerService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorListenerService service = mServiceRef.get();
            if (service == null) {
                Utils.LogE("Delayed sensor registration request while host service is dead", null);
            } else {
                Utils.LogD("Delayed sensor registration, " +
                        "type: " + Integer.toHexString(msg.what), null);
                service.registerSensorListener(msg.what);
            }
        }
    }

    /**
     * The on-screen action cancels any pending hourly registration and registers the step counter
     * now. The off-screen action unregisters it and schedules the hourly registration.
     */
    public static class AppStatusReceiver extends BroadcastReceiver {

        private WeakReference<SensorListenerService> mServiceRef = null;

        public AppStatusReceiver(SensorListenerService service) {
            mServiceRef = new WeakReference<>(service);
        }

        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(MainActivity.ACTION_APP_ON_SCREEN);
            filter.addAction(MainActivity.ACTION_APP_OFF_SCREEN);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SensorListenerService service = mServiceRef.get();
            if (service == null) {
                return;
            }
            String action = intent.getAction();
            if (MainActivity.ACTION_APP_ON_SCREEN.equals(action)) {
                Utils.LogD("Application is on screen", null);
                service.mAppOnScreen = true;
                // Drop the queued delayed message so it is not left pending once the counter is
                // registered directly.
                service.mSensorRegistrationHandler.removeMessages(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                service.registerSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
            } else if (MainActivity.ACTION_APP_OFF_SCREEN.equals(action)) {
                Utils.LogD("Application is off screen", null);
                service.mAppOnScreen = false;
                service.unregisterSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                service.mSensorRegistrationHandler.sendEmptyMessageDelayed(
                        SENSOR_TYPE_STEP_COUNTER_DETAILED, UPDATE_PERIOD_STEPS);
            }
        }
    }

    /**
     * Switches the step counter on display on and off without touching mAppOnScreen; display on
     * also posts any screen-on notifications.
     */
    public static class DisplayReceiver extends BroadcastReceiver {

        private WeakReference<SensorListenerService> mServiceRef = null;

        public DisplayReceiver(SensorListenerService service) {
            mServiceRef = new WeakReference<>(service);
        }

        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SensorListenerService service = mServiceRef.get();
            if (service == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Utils.LogD("Display is ON", null);
                service.mSensorRegistrationHandler.removeMessages(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                service.registerSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                NotificationUtils.postScreenOnNotificationsIfRequired(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Utils.LogD("Display is OFF", null);
                service.unregisterSensorListener(SENSOR_TYPE_STEP_COUNTER_DETAILED);
                service.mSensorRegistrationHandler.sendEmptyMessageDelayed(
                        SENSOR_TYPE_STEP_COUNTER_DETAILED, UPDATE_PERIOD_STEPS);
            }
        }
    }
}
