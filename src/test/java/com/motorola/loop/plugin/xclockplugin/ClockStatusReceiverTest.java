/*
 * Tests the phone side of a watch connection. Bonding stores the watch, then the link reports its
 * serial, product and node, and on a later connection its battery. bondWatch feeds a bond
 * broadcast to BluetoothReceiver and runs the PluginService start that results. The test then
 * pumps the transport until the XClock row shows the expected fields. ProvisionCommandTest reuses
 * withBluetooth and bondWatch.
 */
package com.motorola.loop.plugin.xclockplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.bluetooth.BluetoothReceiver;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginService;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;
import com.motorola.watchstub.WatchPeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;


@RunWith(RobolectricTestRunner.class)
public class ClockStatusReceiverTest {
    /**
     * The watch's Bluetooth address is the link's own, so the bonded device and the connected peer
     * share one row.
     */
    private static final String ADDRESS = WatchLink.ADDRESS;
    @Rule
    public final WatchLink link = new WatchLink();

    /** The phone with Bluetooth turned on. */
    static Context withBluetooth(Context mContext) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return mContext;
    }

    /** Bonding a watch stores it, as the Bluetooth receiver hands it to the plugin service. */
    static void bondWatch(Context mContext) {
        // The remote device is named and marked bonded on its shadow, so reads of its name and
        // bond state agree with the broadcast extras.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("Moto 360 1A2B");
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        new BluetoothReceiver().onReceive(mContext, bond);
        // The receiver answers by starting PluginService; that intent is taken and run with
        // startCommand, with flags 0 and start id 1.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PluginService.class, update).create().startCommand(0, 1);
    }

    /**
     * A connecting watch reports its serial and product, then its battery; the row keeps them, and
     * the user is asked to open the app.
     */
    @Test
    public void connectedWatchIsTracked() throws Exception {
        final Context ctx = withBluetooth(link.context);
        bondWatch(ctx);
        WatchPeer watch = link.connect();
        // The serial arrives over the link after connect, so the test pumps until the row exists
        // with serial SER123.
        TransportHandlerTest.pump(() -> {
            Device<XClockProduct.XClockDeviceBundle> d = XClockProduct.getXClockDevice(ctx, ADDRESS);
            return d != null && "SER123".equals(d.productBundle.serialNum);
        });
        Device<XClockProduct.XClockDeviceBundle> d = XClockProduct.getXClockDevice(ctx, ADDRESS);
        assertEquals("moto360", d.productBundle.productName);
        assertEquals("node-1", d.productBundle.wearableNodeId);

        // Known now by its node: the next connection asks for the battery.
        watch.disconnect(ctx);
        // The watch reports 57, which is stored as a fraction: 57 / 100 = 0.57.
        watch.batteryLevel = 57;
        watch.connect(ctx);
        // Pumps until a battery value is stored after the reconnect.
        TransportHandlerTest.pump(() -> XClockProduct.getXClockDevice(ctx, ADDRESS)
                .fastBundle.batteryLevel != null);
        d = XClockProduct.getXClockDevice(ctx, ADDRESS);
        assertEquals(0.57f, d.fastBundle.batteryLevel, 0.001f);
        assertEquals(ConnectionState.CONNECTED, d.connectionState);
        // The phone must have sent the watch a message on the battery path.
        assertNotNull(watch.lastMessage("/com.motorola.loop.battery"));
        // The first connection of a known watch asks the user to open the app.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The open-the-app notification is posted under id 100.
        assertNotNull(shadowOf(nm).getNotification(100));
    }
}
