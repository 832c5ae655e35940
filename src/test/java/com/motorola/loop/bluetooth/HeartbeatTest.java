/*
 * Checks the delay the BLE heartbeat schedules for its next run. Each heartbeat2 call runs on its
 * own thread while the test answers its LE scan as the stored fob and idles the main looper. The
 * delay is then read from the next BLE_HEARTBEAT service start the call leaves behind. Intents
 * carrying the reschedule extra lengthen the delay, and one without it starts again from the first
 * value.
 */
package com.motorola.loop.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.BleReconnectUtil;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    private static final String HEARTBEAT = "com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT";

    @Test
    public void rescheduledHeartbeatsBackOffAndAFreshOneStartsOver() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:66:01", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        fob.slowBundle.ringPhoneEnabled = true;
        fob.save(ctx, "bundle_slow");
        BleReconnectUtil reconnect = new BleReconnectUtil(ctx);

        List<Integer> delays = new ArrayList<Integer>();
        Intent fresh = new Intent(HEARTBEAT);
        Intent rescheduled = new Intent(HEARTBEAT).putExtra("reschedule", true);
        // The same two intents are reused in this order because each delay depends on the beats
        // before it.
        for (Intent beat : new Intent[] {fresh, rescheduled, rescheduled, fresh}) {
            delays.add(heartbeat(ctx, reconnect, beat));
        }

        // Two reschedules in a row give 22000 then 37000, and the last fresh beat is back at 14000
        // rather than going on from 37000.
        assertEquals("[14000, 22000, 37000, 14000]", delays.toString());
    }

    /** Runs one heartbeat while the fob answers its scan; returns the delay of the next one. */
    private static int heartbeat(Context ctx, BleReconnectUtil reconnect, Intent beat) throws Exception {
        // Cleared so the lookup at the end sees only starts made by this heartbeat.
        shadowOf((Application) ctx).clearStartedServices();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // Run off the test thread so this thread stays free to answer the scan and idle the main
        // looper until the call returns.
        Future<Boolean> done = thread.submit(() -> reconnect.heartbeat2(beat));
        // Waits for a scan to be registered, but also stops if the call ends first, in which case
        // no scan result is delivered.
        while (adapter.getLeScanCallbacks().isEmpty() && !done.isDone()) {
            Thread.sleep(10);
        }
        for (BluetoothAdapter.LeScanCallback scan : adapter.getLeScanCallbacks()) {
            // Every registered callback gets the fob's address with an RSSI of -50 and no scan
            // record.
            scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:66:01"),
                    -50, null);
        }
        while (!done.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // get rethrows any exception heartbeat2 threw, so a failure inside it fails the test.
        done.get();
        thread.shutdown();
        Intent next;
        // Other started services are skipped; -1 means this heartbeat scheduled no further one.
        while ((next = shadowOf((Application) ctx).getNextStartedService()) != null) {
            if (HEARTBEAT.equals(next.getAction())) {
                return next.getIntExtra("delay", -1);
            }
        }
        return -1;
    }
}
