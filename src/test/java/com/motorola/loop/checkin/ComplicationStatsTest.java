/*
 * Plays Android's part after a boot broadcast by creating and starting each service the app asks
 * for, in order, until the check-in service has run. The test then sends the watch's complication
 * stats as a broadcast and polls the app tracker for hits. It checks that only the complication
 * used for over an hour produced a hit.
 */
package com.motorola.loop.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.motorola.loop.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The watch's complication use, checked in from the phone: after boot the check-in services run;
 * the stats the watch sends are logged, in whole hours, for each complication used over an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplicationStatsTest {

    /** Creates and starts the services Android is asked to start, until service runs. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app, String service) throws Exception {
        // Up to 200 rounds of about 25 ms. After the last round it returns whether or not the
        // service ran, leaving the assertions to decide.
        for (int i = 0; i < 200; i++) {
            // Idling first lets work queued on the main looper start its services before the queue
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(25);
                continue;
            }
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new instance with start id 1, so a service started twice is
            // created twice.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Services started before the named one are run too, so the chain set off by boot can
            // reach it.
            if (cls.getName().equals(service)) {
                return;
            }
        }
    }

    @Test
    public void complicationUseOverAnHourIsLoggedInHours() throws Exception {
        Start.phone();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(app, "com.motorola.loop.analytics.CheckinServiceGA");

        // As the transport listener relays the watch's stats (seconds per complication).
        PutDataMapRequest stats = PutDataMapRequest.create("/com.motorola.loop.analytics.ACTION_COMPLICATION_STATS");
        // 7300 s is just over two hours and 1200 s is 20 minutes, so only WEATHER should be
        // logged, as 2 whole hours.
        stats.getDataMap().putLong("WEATHER", 7300L);
        stats.getDataMap().putLong("STEPS", 1200L);
        app.sendBroadcast(new Intent("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")
                .setPackage(app.getPackageName())
                .putExtra("data_item_changed", stats.asPutDataRequest()));

        List<Map<String, String>> hits = GoogleCheckin.getInstance(app)
                .getTracker(GoogleCheckin.TrackerName.APP_TRACKER).getHits();
        // Hits may arrive after the broadcast returns, so they are polled for up to about 5 s.
        for (int i = 0; i < 200 && hits.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            hits = GoogleCheckin.getInstance(app).getTracker(GoogleCheckin.TrackerName.APP_TRACKER).getHits();
        }
        assertEquals(1, hits.size());
        assertEquals("MOTO_WATCH_COMPLICATION_STATS", hits.get(0).get("&ec"));
        assertEquals("WEATHER", hits.get(0).get("&ea"));
        assertEquals("2", hits.get(0).get("&ev"));
        // The stats event is sent with no label.
        assertTrue(!hits.get(0).containsKey("&el"));
    }
}
