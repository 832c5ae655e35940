/*
 * Robolectric tests of the heart-rate and health views that MainActivity opens from its target
 * intents. setUp gets a database from OmniTestSupport.watch and marks both tutorials as seen, so
 * the activity shows the pages directly. The heart test seeds four readings, registers a fake
 * heart sensor and pushes one live value. The health test seeds one steps row.
 * OmniTestSupport.settle polls until text that loads asynchronously has appeared.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.motorola.loop.Screen;
import com.motorola.targetnotif.R;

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
 * Job 2's views: live heart rate from the sensor, the day's heart rate zones, healthy minutes
 * against the 30 minute goal.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartAndHealthViewsTest {
    private Context mContext;
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mDb = OmniTestSupport.watch(mContext);
        // With these flags unset, the heart target would show its intro pages instead, as
        // MainActivityTest expects on a first open.
        TutorialUtils.setScreenSeenStatus(mContext, TutorialUtils.HEART_TUTORIAL_SEEN, true);
        TutorialUtils.setScreenSeenStatus(mContext, TutorialUtils.HEALTH_TUTORIAL_SEEN, true);
    }

    /**
     * Reads the text of a view by id. It throws if that view is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void heartViewShowsTheLiveRateAndTheDaysZones() throws Exception {
        long now = System.currentTimeMillis();
        // Default age 35: resting below 92, normal below 129, active up to 185.
        OmniTestSupport.heartRateRow(mDb, now - 4000, 60);
        OmniTestSupport.heartRateRow(mDb, now - 3000, 70);
        OmniTestSupport.heartRateRow(mDb, now - 2000, 100);
        OmniTestSupport.heartRateRow(mDb, now - 1000, 150);
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        // The sensor is added before the activity is built, so the view can find it and register a
        // listener.
        Sensor hr = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowSm.addSensor(hr);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.TARGET_HEART_RATE)).setup().get();
        // Before any sensor event arrives, the live field shows the detecting text.
        assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("Detecting…"));

        // The shadow delivers this event straight to the registered listeners, so 72 is on screen
        // without idling.
        shadowSm.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(hr).setValues(new float[] { 72f }).build());
        assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("72"));

        // Two of four readings under 92 gives 50% resting. One under 129 gives 25% normal, and one
        // up to 185 gives 25% active. Only the first value is polled, since the others are filled
        // in the same pass.
        assertTrue(OmniTestSupport.settle(
                () -> text(activity, R.id.summary_resting_percentage).equals("50%")));
        assertEquals("25%", text(activity, R.id.summary_normal_percentage));
        assertEquals("25%", text(activity, R.id.summary_active_percentage));
        assertEquals("40-92 bpm", text(activity, R.id.summary_ranges_resting));
    }

    @Test
    public void healthViewCountsHealthyMinutesTowardTheDayAndWeekGoals() throws Exception {
        // The 20 in this row, set against the 30-minute goal, leaves the 10 minutes to go that are
        // checked below.
        OmniTestSupport.stepsRow(mDb, System.currentTimeMillis(), 3000, 20, 1);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.TARGET_HEALTH)).setup().get();
        assertTrue(activity.findViewById(R.id.pager) != null);
        // Both texts are polled together, because the minutes are loaded asynchronously after the
        // pager appears.
        assertTrue(OmniTestSupport.settle(() -> Screen.texts(activity.getWindow().getDecorView())
                .contains("minutes to go today")
                && Screen.texts(activity.getWindow().getDecorView()).contains("10")));
        // No day of this week has reached 30 minutes: 5 days to go.
        assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("5"));
        assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("days to go this week"));
    }
}
