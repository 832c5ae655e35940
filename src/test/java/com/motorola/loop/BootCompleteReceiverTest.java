/*
 * Follows the watch from boot to its first daily check-in. A sticky battery broadcast puts the
 * watch on a wireless charger with setup done, so boot is expected to open ChargeActivity, disable
 * SportActivity and start the analytics and Play Store services. runServices plays those started
 * services by hand, since Robolectric only records them. The charger is then removed, the next
 * scheduled alarm fired and its services run, after which the check-in events must hold watch-face
 * and health stats.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.motorola.checkin.api.Checkin;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * After boot the watch sets its components for the product, starts the usage analytics and the
 * Play Store check; the analytics' daily alarm logs the day's usage into check-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    @Test
    public void bootStartsAnalyticsWhoseDailyAlarmChecksIn() throws Exception {
        Application app = TransportHandlerTest.watch();
        // the watch boots on its wireless charger, set up
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 41)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        // setup_wizard_has_run set to 1 marks a watch that is past its setup wizard.
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
        // Addressed to BootCompleteReceiver by class, so no other BOOT_COMPLETED receiver in the
        // app runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setClass(app, BootCompleteReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ChargeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SportActivity.class)));
        // containsAll rather than equality, so further loop services may start as well; the list
        // is printed on failure.
        List<String> started = runServices(app);
        assertTrue(started.toString(), started.containsAll(List.of("WAIntentService",
                "WAService", "PlayStoreAvailabilityService")));

        // taken off the charger
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Plugged 0 at level 90 is the unplug; the health event checked at the end is expected to
        // contain ebl=[0/90/.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sends the next scheduled alarm's PendingIntent directly instead of advancing the clock;
        // the test takes it to be the analytics daily alarm.
        alarms.getNextScheduledAlarm().operation.send();
        runServices(app);

        List<String> events = new ArrayList<>();
        // Ordered by date, though the assertions only need each kind of event to be present
        // somewhere.
        Cursor c = app.getContentResolver().query(Checkin.Events.CONTENT_URI, null, null, null, "date");
        while (c.moveToNext()) {
            events.add(c.getString(c.getColumnIndex("value")));
        }
        c.close();
        // Each event value starts with its bracketed ID, so startsWith picks the kind.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("[ID=WatchFaceStats;")));
        assertTrue(events.toString(), events.stream().anyMatch(
                e -> e.startsWith("[ID=HealthyStats;") && e.contains("ebl=[0/90/")));
    }

    /**
     * Runs the watch-face app's services started so far, and those they start, each intent handled
     * as the system would (an IntentService's on this thread); gives their simple names.
     */
    static List<String> runServices(Application app) throws Exception {
        List<String> names = new ArrayList<>();
        // onHandleIntent is protected, so reflection opens it to be called on this thread rather
        // than on an IntentService worker.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Drains Robolectric's record of started services; services started while one runs are
        // appended and taken by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // the transport listener's stats go by action to this package
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            // Services outside com.motorola.loop are taken off the queue without being run.
            if (!name.startsWith("com.motorola.loop.")) {
                continue; // the account and wellness services have their own tests
            }
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            // create() runs onCreate first, as the system does before delivering a start.
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                handle.invoke(service, intent);
            } else {
                // Flags 0 and start id 1, as for a first start.
                service.onStartCommand(intent, 0, 1);
            }
            names.add(cls.getSimpleName());
            // Idling after each service lets work it posted to the main looper run before the next
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names;
    }
}
