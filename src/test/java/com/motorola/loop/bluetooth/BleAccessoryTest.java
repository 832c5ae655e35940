/*
 * Checks how the signed-in app reacts to broadcasts from its Bluetooth service. A GATT_CONNECTED
 * local broadcast for a stored fob, carrying a battery reading of 3, is sent in. The app must then
 * start a GATT direct write of 0 to the Link Loss service, store a battery level of 0.03 and post
 * one notification. Bluetooth turning on must start the heartbeat action first. Each test clears
 * started services beforehand, so the next started service is one the broadcast caused.
 */
package com.motorola.loop.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleAccessoryTest {

    /**
     * Prefix shared by the Bluetooth service's action names and extra keys.
     */
    private static final String SERVICE = "com.motorola.loop.bluetoothservice.";

    @Test
    public void gattConnectWritesLinkLossAndNotifiesLowBattery() throws Exception {
        // Each test starts from a signed-in app context.
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:AA", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        // Drops services started during sign-in and storing the fob, so the write read below comes
        // from the broadcast.
        shadowOf((android.app.Application) ctx).clearStartedServices();

        // what the GATT callback reports once the fob is connected and its values read
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(SERVICE + "action.GATT_CONNECTED")
                .putExtra("com.motorola.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress("00:11:22:33:44:AA"))
                .putExtra(new GattIdentifier(BleServiceUuids.Battery,
                        BleCharacteristicUuids.Battery_Level).toString(), new byte[] {3}));
        // LocalBroadcastManager delivers through a main-thread handler, so idling the main looper
        // runs the receivers before the checks.
        ShadowLooper.idleMainLooper();

        Intent write = shadowOf((android.app.Application) ctx).getNextStartedService();
        // The write must be the first service started after the broadcast.
        assertEquals(SERVICE + "action.GATT_DIRECT_WRITE", write.getAction());
        assertEquals(BleServiceUuids.Link_Loss,
                write.getSerializableExtra(SERVICE + "extra.GATT_SERVICE_UUID"));
        // The Link Loss characteristic is written with the single byte 0.
        assertArrayEquals(new byte[] {0},
                write.getByteArrayExtra(SERVICE + "extra.GATT_CHARACTERISTIC_VALUE"));
        // The raw Battery_Level byte 3 is stored as a fraction from 0 to 1: 3 / 100 = 0.03.
        assertEquals(0.03f, PluginManager.get().getDeviceForInternalId(fob._id).fastBundle.batteryLevel, 0.001f);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted after a battery reading of 3.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void bluetoothTurningOnStartsTheHeartbeat() throws Exception {
        Context ctx = Devices.signedIn();
        shadowOf((android.app.Application) ctx).clearStartedServices();
        // Plays the system's adapter state broadcast reporting STATE_ON.
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();

        // The heartbeat must be the first service started after the clear.
        assertEquals(SERVICE + "action.BLE_HEARTBEAT",
                shadowOf((android.app.Application) ctx).getNextStartedService().getAction());
    }
}
