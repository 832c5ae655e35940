/*
 * Logs one device operation through CheckinManager and checks that the app tracker's newest hit
 * carries its four arguments, in order, as the &ec, &ea, &el and &ev fields.
 */
package com.motorola.loop.checkin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The app's own analytics calls reach the analytics sink. */
@RunWith(RobolectricTestRunner.class)
public class CheckinManagerTest {

    @Test
    public void deviceOperationIsSentAsAnEvent() {
        Context app = RuntimeEnvironment.getApplication();
        CheckinManager.getInstance(app).logDeviceOp("BT_HEADSET", "PAIR", "success", 3);

        List<Map<String, String>> hits = GoogleCheckin.getInstance(app)
                .getTracker(GoogleCheckin.TrackerName.APP_TRACKER).getHits();
        // The last hit is taken because the shared tracker may already hold hits from other
        // logging; the numeric value arrives as the string "3".
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("BT_HEADSET", hit.get("&ec"));
        assertEquals("PAIR", hit.get("&ea"));
        assertEquals("success", hit.get("&el"));
        assertEquals("3", hit.get("&ev"));
    }
}
