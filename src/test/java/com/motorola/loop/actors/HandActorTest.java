/*
 * Checks the angle rule on the hands of the default face. Each hand gets the TimeChangeEvent of
 * its own type for 15:30:45 and must land exactly on a whole-unit angle. The hour hand goes to 90,
 * the minute hand to 180 and the second hand to 270, so the minutes and seconds past do not move
 * the hour or minute hand.
 */
package com.motorola.loop.actors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.motorola.loop.WatchFaceActivity;
import com.motorola.loop.WatchFaceTest;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The angle rule the analog faces rest on: hands that tick stand on whole hours, minutes and
 * seconds (30°, 6° and 6° each), counted clockwise from twelve.
 */
@RunWith(RobolectricTestRunner.class)
public class HandActorTest {
    @Before
    public void setUp() throws Exception {
        TransportHandlerTest.resetTransport();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.type.watch", true);
    }

    @Test
    public void ticksToWholeUnits() throws Exception {
        WatchFaceActivity.WallpaperEngine engine = WatchFaceTest.showFace(WatchFaceActivity.class);
        // Only these three fields are set; the date and milliseconds stay at the current time, and
        // the expected angles do not depend on them.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 30);
        time.set(Calendar.SECOND, 45);
        for (HandActor hand : WatchFaceTest.actorsOf(engine, HandActor.class)) {
            // Any hand that is neither hour nor minute is treated as a second hand.
            if ("hour".equals(hand.mTypeString)) {
                hand.update(new TimeChangeEvent(Event.Type.TIME_CHANGE_HOUR, time));
                // 15 o'clock is 3 on the dial, and 3 × 30 = 90; a sweeping hand would add 15
                // degrees for the 30 minutes, so a delta of 0 proves it ticks.
                assertEquals(90f, hand.mAngle, 0f);
            } else if ("minute".equals(hand.mTypeString)) {
                hand.update(new TimeChangeEvent(Event.Type.TIME_CHANGE_MINUTE, time));
                // Minute 30 × 6 = 180; the 45 seconds would add 4.5 degrees if the hand swept.
                assertEquals(180f, hand.mAngle, 0f);
            } else {
                hand.update(new TimeChangeEvent(Event.Type.TIME_CHANGE_SECOND, time));
                // Second 45 × 6 = 270.
                assertEquals(270f, hand.mAngle, 0f);
            }
        }
    }
}
