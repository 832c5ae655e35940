/*
 * Walks the add-device flow for a Bluetooth LE fob. It goes from the launcher's add button to
 * AddDeviceActivity and picks the Orleans product, which starts discovery through the Bluetooth
 * service. Local broadcasts then report the found fob and the end of the scan, and the test
 * presses the Add button. Finally it checks the stored device, the order of the service requests
 * that follow, and the device detail screen that opens.
 */
package com.motorola.loop.ui.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.motorola.loop.R;
import com.motorola.loop.Screen;
import com.motorola.loop.Start;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Action prefix of the Bluetooth service. The matching extra key is built by replacing
     * "action" with "extra", giving com.motorola.loop.bluetoothservice.extra.DISCOVERY_PRODUCT.
     */
    private static final String SERVICE = "com.motorola.loop.bluetoothservice.action.";

    @Test
    public void pickAFoundFobFromTheScanAddsItAndConnectsBeforePairing() throws Exception {
        Devices.signedIn();
        Activity launcher = Start.launch();
        launcher.findViewById(com.motorola.targetnotif.R.id.button_add_device).performClick();
        // The intent the launcher started is reused to build the activity.
        Intent add = shadowOf(launcher).getNextStartedActivity();
        // Services started so far are cleared, so nextService returns only the ones the add flow
        // starts, in order.
        shadowOf(launcher.getApplication()).clearStartedServices();
        Activity activity = Robolectric.buildActivity(AddDeviceActivity.class, add).setup().get();
        ShadowLooper.idleMainLooper();

        // choose the product (row 0 is the header)
        ListView products = (ListView) activity.findViewById(android.R.id.list);
        int row = -1;
        // The search starts at 1 because row 0 is not a Product; the last row with id Orleans
        // wins, and -1 stays if none matches.
        for (int i = 1; i < products.getAdapter().getCount(); i++) {
            if ("Orleans".equals(((com.motorola.loop.plugin.Product) products.getAdapter().getItem(i)).getId())) {
                row = i;
            }
        }
        shadowOf(products).performItemClick(row);
        ShadowLooper.idleMainLooper();

        // Bluetooth is on, so the scan starts at once
        Intent scan = nextService(activity);
        assertEquals(SERVICE + "START_DISCOVERY", scan.getAction());
        assertEquals("Orleans", scan.getStringExtra(SERVICE.replace("action", "extra") + "DISCOVERY_PRODUCT"));

        // the service reports the fob in range, then the end of the scan
        BluetoothDevice fob = Devices.accessory("00:11:22:33:44:66", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        // BLE_FOUND carries the fob as a delegate and an RSSI of -50 as a short, the type
        // EXTRA_RSSI uses.
        lbm.sendBroadcast(new Intent(SERVICE + "BLE_FOUND")
                .putExtra("com.motorola.device.delegate.extra.DEVICE", new BluetoothDeviceDelegate(fob))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // The completion's data URI names the finished action, START_DISCOVERY, under the motoloop
        // intent scheme.
        lbm.sendBroadcast(new Intent(SERVICE + "TASK_COMPLETE")
                .setData(Uri.parse("motoloop://intent/" + SERVICE + "START_DISCOVERY")));
        ShadowLooper.idleMainLooper();
        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        // the single-device panel stands in place of the list: one Add button
        assertTrue(texts.toString(), texts.contains("Found it"));
        // Counting the finish label shows that only one Add button is on screen.
        assertEquals(texts.toString(), 1, Collections.frequency(texts, activity.getString(R.string.button_finish)));

        activity.findViewById(R.id.found_one_container).findViewById(R.id.button_finish).performClick();

        Device<?> added = PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:66");
        // The stored friendly name is Keylink, not the advertised name Motorola Keylink.
        assertEquals("Keylink", added.friendlyName);
        // Requests must come in this order: stop the scan, connect through the GATT enabler, then
        // pair.
        assertEquals(SERVICE + "STOP_DISCOVERY", nextService(activity).getAction());
        Intent connect = nextService(activity);
        assertEquals(SERVICE + "CONNECT_DEVICE", connect.getAction());
        assertEquals(GattEnabled.class,
                connect.getSerializableExtra(SERVICE.replace("action", "extra") + "CONNECT_ENABLER"));
        assertEquals(SERVICE + "PAIR_DEVICE", nextService(activity).getAction());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the new row's internal id as a long extra, read with -1 as the
        // default when absent.
        assertEquals((long) added._id, detail.getLongExtra("device_id", -1));
    }

    private static Intent nextService(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }
}
