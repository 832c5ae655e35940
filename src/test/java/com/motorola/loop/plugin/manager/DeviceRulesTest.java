/*
 * Drives the plugin manager's device registry with the extras bundles that Bluetooth events arrive
 * as: a delegate for the device, a discovery action, and each action's own state extra. The tests
 * check which product claims a new bond by the device's name, how connection and bond states are
 * stored or dropped, and when a fob's battery reading posts, repeats or clears a low-battery
 * notification. Each test signs in first and works on the single PluginManager instance.
 */
package com.motorola.loop.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the device updates rest on, as the Bluetooth receivers hand them to the registry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /**
     * Builds the bundle that registerDeviceUpdate takes: the device wrapped in a
     * BluetoothDeviceDelegate under the delegate extra key, and the broadcast action under
     * discovery_action. Callers add the state extra for that action.
     */
    private static Bundle update(String address, String name, int type, String action) {
        Bundle extras = new Bundle();
        extras.putParcelable("com.motorola.device.delegate.extra.DEVICE",
                new BluetoothDeviceDelegate(Devices.accessory(address, name, type)));
        extras.putString("discovery_action", action);
        return extras;
    }

    @Test
    public void aNewBondIsClaimedByTheProductWhoseModelNameTheDeviceCarries() throws Exception {
        Devices.signedIn();
        PluginManager pm = PluginManager.get();
        // Each row is an address, an advertised name and the product name expected to claim it;
        // null means no product takes the device, as with an unrelated speaker name.
        String[][] cases = {
                {"00:11:22:33:55:01", "Motorola Keylink", "Orleans"},
                {"00:11:22:33:55:02", "Moto Pulse", "o2"},
                {"00:11:22:33:55:03", "Power Pack Micro", "Quartz"},
                {"00:11:22:33:55:04", "Someone's speaker", null},
        };
        for (String[] c : cases) {
            Bundle bonded = update(c[0], c[1], BluetoothDevice.DEVICE_TYPE_DUAL,
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bonded.putInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            pm.registerDeviceUpdate(c[0], bonded);
            Device<?> d = pm.getDeviceForProductSpecificId(c[0]);
            // The advertised name is the assertion message, so a failing row names the device at
            // fault.
            assertEquals(c[1], c[2], d == null ? null : d.productName);
        }
        // any other event for an unknown device adds nothing
        pm.registerDeviceUpdate("00:11:22:33:55:05", update("00:11:22:33:55:05", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.ACTION_ACL_CONNECTED));
        assertNull(pm.getDeviceForProductSpecificId("00:11:22:33:55:05"));
    }

    @Test
    public void connectionAndBondStatesFollowTheBroadcastsAndAHeadsetIsForgottenWhenUnpaired()
            throws Exception {
        Devices.signedIn();
        PluginManager pm = PluginManager.get();
        String addr = "00:11:22:33:55:10";
        Device<?> headset = Devices.stored("swift_lite", addr, "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // A stored headset starts unpaired: its pair state equals the one mapped from BOND_NONE.
        assertEquals(PairState.fromBluetoothBond(BluetoothDevice.BOND_NONE), headset.pairState);

        Bundle connecting = update(addr, "Moto Surround", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        connecting.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTING);
        // The adapter-level connection-state extra STATE_CONNECTING becomes
        // ConnectionState.CONNECTING on the stored device.
        pm.registerDeviceUpdate(addr, connecting);
        assertEquals(ConnectionState.CONNECTING, pm.getDeviceForProductSpecificId(addr).connectionState);

        // an event that carries no state keeps the stored one
        pm.registerDeviceUpdate(addr, update(addr, "Moto Surround", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                BluetoothDevice.ACTION_ACL_CONNECTED));
        assertEquals(ConnectionState.CONNECTING, pm.getDeviceForProductSpecificId(addr).connectionState);

        // Bluetooth off: every link counts as down
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter disabled, an ACL disconnect stores DISCONNECTED even though the bundle
        // carries no state extra.
        pm.registerDeviceUpdate(addr, update(addr, "Moto Surround", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals(ConnectionState.DISCONNECTED, pm.getDeviceForProductSpecificId(addr).connectionState);
        // The adapter is turned back on so the unpair step below runs with Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Bundle unpaired = update(addr, "Moto Surround", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        unpaired.putInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        // A bond change to BOND_NONE for the classic headset removes its entry, so the lookup
        // returns null.
        pm.registerDeviceUpdate(addr, unpaired);
        assertNull(pm.getDeviceForProductSpecificId(addr));
    }

    @Test
    public void fobBatteryWarnsAtOneMonthThenTwoWeeksOnlyWhenFallingAndClearsWhenCharged()
            throws Exception {
        Context ctx = Devices.signedIn();
        PluginManager pm = PluginManager.get();
        String addr = "00:11:22:33:55:20";
        Devices.stored("Orleans", addr, "Motorola Keylink", BluetoothDevice.DEVICE_TYPE_LE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sequence: 50% posts nothing; 4% posts the one-month warning; after cancelling, 4% again
        // posts nothing because the level did not fall; 2% posts the two-week warning; 60% removes
        // it.
        battery(pm, addr, 50);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        battery(pm, addr, 4);
        assertEquals("Battery runs out in about a month", text(nm));
        // Cancelling here lets the repeated 4% reading show that it adds no notification of its
        // own.
        nm.cancelAll();
        battery(pm, addr, 4);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        battery(pm, addr, 2);
        assertEquals("Battery runs out in about 2 weeks", text(nm));
        battery(pm, addr, 60);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Sends a GATT read result for the fob's battery level, in the form the Bluetooth service
     * reports it.
     */
    private static void battery(PluginManager pm, String addr, int percent) {
        Bundle read = update(addr, "Motorola Keylink", BluetoothDevice.DEVICE_TYPE_LE,
                "com.motorola.loop.bluetoothservice.action.GATT_READ");
        // The key is the string form of the battery service and level characteristic pair, and the
        // value is the percent as one byte, so 4 gives {4}.
        read.putByteArray(new GattIdentifier(BleServiceUuids.Battery,
                BleCharacteristicUuids.Battery_Level).toString(), new byte[] {(byte) percent});
        pm.registerDeviceUpdate(addr, read);
    }

    private static String text(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be present; the list is the failure message, so extra or
        // missing notifications show up.
        assertTrue(all.toString(), all.size() == 1);
        // Returns the body text, EXTRA_TEXT, as a string.
        return String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
