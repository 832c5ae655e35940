/*
 * Drives the charging dock screen on a watch application prepared by the transport test helper. A
 * sticky battery broadcast reports level 57 of 100 on wireless charging. One test reads the
 * battery text, then swipes across the screen and expects the stored ring colour index to go from
 * 0 to 1. The other opens the dock settings and clicks rows, turning weather on and switching its
 * units to Celsius.
 */
package com.motorola.loop.dockMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.ChargeActivity;
import com.motorola.loop.customize.CustomizeTest;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.targetnotif.R;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dock screen while the watch charges: battery level, a swipe to the next ring colour (saved
 * for the next time), and its settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DockScreenTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
        // Sent sticky, so a receiver the activity registers later still gets this battery state;
        // level 57 on scale 100 shows as 57%.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        // Idling lets the broadcast be delivered before any activity is built.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a single-pointer event with the gesture's shared down time, the current event time
     * and meta state 0, so all the moves read as one gesture.
     */
    private static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void showsChargeAndSwipeChangesRingColour() throws Exception {
        ChargeActivity dock = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        assertEquals("57%", ((TextView) dock.findViewById(R.id.textLow)).getText().toString());
        // A fresh application starts at ring colour index 0.
        assertEquals(0, DockModeUtils.getDockRingColorIndex(mApp));

        // the screen lies on its side on the charger; a swipe to the left
        long down = SystemClock.uptimeMillis();
        // x falls from 260 to 60 in steps of 60, 80 and 60 while y stays at 160, a 200-pixel
        // horizontal move with no vertical change.
        dock.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 260, 160));
        dock.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200, 160));
        dock.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 120, 160));
        dock.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 60, 160));
        dock.onTouchEvent(event(down, MotionEvent.ACTION_UP, 60, 160));
        // The new index is saved asynchronously, so the test waits for it to reach 1 before
        // asserting.
        TransportHandlerTest.pump(() -> DockModeUtils.getDockRingColorIndex(mApp) == 1);
        assertEquals(1, DockModeUtils.getDockRingColorIndex(mApp));
    }

    @Test
    public void settingsTurnWeatherOnAndSwitchUnits() {
        DockCustomizeActivity settings =
                Robolectric.buildActivity(DockCustomizeActivity.class).setup().get();
        assertEquals("OFF", DockModeUtils.getWeatherState(mApp));
        // Rows are clicked by list position: row 1 toggles weather from OFF to ON, then row 2 sets
        // the units to CELSIUS. Reordering the list changes what these clicks hit.
        CustomizeTest.clickRow(settings, 1);
        assertEquals("ON", DockModeUtils.getWeatherState(mApp));
        CustomizeTest.clickRow(settings, 2);
        assertEquals("CELSIUS", DockModeUtils.getWeatherUnitsText(mApp));
    }
}
