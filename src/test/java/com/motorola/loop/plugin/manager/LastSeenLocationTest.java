/*
 * Checks that a headset connecting while the phone has a GPS fix gets that fix as its last-seen
 * location. The system's ACL and connection-state broadcasts go through the manifest receiver. The
 * test runs each resulting service intent by hand in PluginService, then reads the stored row back
 * from the plugin manager.
 */
package com.motorola.loop.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LastSeenLocationTest {

    @Test
    public void connectingHeadsetIsLastSeenWhereThePhoneIs() throws Exception {
        Context ctx = Devices.signedIn();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.8781);
        here.setLongitude(-87.6298);
        // The GPS provider is enabled and given a last known fix of 41.8781, -87.6298, the values
        // the stored location must carry.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BluetoothDevice bt = Devices.accessory("00:11:22:33:44:CC", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Device<?> headset = Devices.stored("swift_lite", "00:11:22:33:44:CC", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);

        // the system's broadcasts as the headset connects
        deliver(ctx, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        deliver(ctx, new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bt)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED));

        // The row is looked up by internal id, so it is the same stored headset that the
        // broadcasts updated.
        Device<?> stored = PluginManager.get().getDeviceForInternalId(headset._id);
        assertEquals(ConnectionState.CONNECTED, stored.connectionState);
        DeviceLocation seen = stored.slowBundle.lastSeenLocation;
        assertEquals(41.8781, seen.latitude, 1e-6);
        assertEquals(-87.6298, seen.longitude, 1e-6);
    }

    /** The manifest receiver hands the update to PluginService, which runs it. */
    private static void deliver(Context ctx, Intent broadcast) {
        // Clearing first makes the next started service the one this broadcast caused, not one
        // left by an earlier delivery.
        shadowOf((Application) ctx).clearStartedServices();
        ctx.sendBroadcast(broadcast);
        // Broadcast receivers run on the main looper, so the looper is idled before the started
        // service is taken.
        ShadowLooper.idleMainLooper();
        Intent update = shadowOf((Application) ctx).getNextStartedService();
        // The service is created with the update intent and its handler is called directly, so the
        // update finishes on the test thread before deliver returns.
        PluginService service = Robolectric.buildService(PluginService.class, update).create().get();
        service.onHandleIntent(update);
    }
}
