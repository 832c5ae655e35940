/*
 * Drives the watch's sensor logging from boot to stored rows under Robolectric. The test registers
 * two sensors, sends the boot broadcast, finds the logging service among the services boot starts
 * and starts it by hand, then feeds it sensor events. The first step counter event sets the
 * baseline and the second gives the day's amounts as differences from it; one passive event adds a
 * heart rate reading. It ends by checking the day's row, the heart rate list, the saved
 * adjustments and that an upload alarm is armed.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Job 3: after boot the logging service turns the step counter's and the passive sensor's events
 * into the day's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorLoggingTest {
    private Application mContext;
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mDb = OmniTestSupport.watch(mContext);
    }

    @Test
    public void bootStartsLoggingOfStepsAndHeartRateAgainstTheFirstReading() throws Exception {
        // The sensors are added before boot so the service finds them when it registers its
        // listeners.
        ShadowSensorManager sensors = shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
        Sensor detailed = ShadowSensor.newInstance(SensorListenerService.SENSOR_TYPE_STEP_COUNTER_DETAILED);
        Sensor passive = ShadowSensor.newInstance(SensorListenerService.SENSOR_TYPE_WELLNESS_PASSIVE);
        sensors.addSensor(detailed);
        sensors.addSensor(passive);

        // Sent sticky, so a receiver registered after this point still gets the last battery
        // state.
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot also starts the watch's other services; the logging service is among them.
        Intent start = shadowOf(mContext).getNextStartedService();
        // Skips the other services boot started; the null check ends the scan when the queue runs
        // out, so a missing logging service fails the assert below instead of throwing.
        while (start != null && !SensorListenerService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(mContext).getNextStartedService();
        }
        assertNotNull(start);
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SensorListenerService.class, start).create().startCommand(0, 1);
        // The wellness app is on screen, so the step counter stays registered.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MainActivity.ACTION_APP_ON_SCREEN));

        // steps, distance, -, -, calories, healthy minutes: the first reading is the baseline.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(detailed)
                .setValues(new float[] { 1200, 900, 0, 0, 60, 4 }).build());
        // With an always-true condition, settle runs one round of the serial executor and the main
        // looper, so the baseline is handled before the second reading is sent.
        assertTrue(OmniTestSupport.settle(() -> true));
        // Against the baseline: 1350 - 1200 = 150 steps, 1010 - 900 = 110 distance, 68 - 60 = 8
        // calories, 6 - 4 = 2 healthy minutes, the values asserted below.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(detailed)
                .setValues(new float[] { 1350, 1010, 0, 0, 68, 6 }).build());
        long now = System.currentTimeMillis();
        // Sensor event timestamps are in nanoseconds, so milliseconds times 1,000,000 place the
        // reading at now.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(passive)
                .setTimestamp(now * 1000000L).setValues(new float[] { 40, 3, 88, 3, 1 }).build());

        // Waits until today's heart rate list holds the reading, which shows the background writes
        // have run.
        assertTrue(OmniTestSupport.settle(() ->
                Utils.getDailyHeartRateData(mContext, System.currentTimeMillis()).length == 1));
        android.content.ContentValues today = Utils.getDailyStepsHistory(mContext, now, 1)[0];
        assertEquals(150, (int) today.getAsInteger("steps"));
        assertEquals(110, (int) today.getAsInteger("distance"));
        assertEquals(8, (int) today.getAsInteger("calories"));
        assertEquals(2, (int) today.getAsInteger("healthy_minutes"));
        assertEquals(88, Utils.getDailyHeartRateData(mContext, System.currentTimeMillis())[0].getData());
        // The test expects four entries in this preferences file once the baseline reading is
        // taken.
        assertEquals(4, mContext.getSharedPreferences("sensor_adjustments", 0).getAll().size());

        // The upload to the phone is scheduled.
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        boolean uploadArmed = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            // A scheduled intent may have no component; it is then compared with null and does not
            // count.
            uploadArmed |= UploaderService.class.getName().equals(
                    target.getComponent() == null ? null : target.getComponent().getClassName());
        }
        assertTrue(uploadArmed);
    }
}
