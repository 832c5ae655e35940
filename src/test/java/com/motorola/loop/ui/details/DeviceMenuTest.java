/*
 * Tests the device detail screen's options menu against a signed-in session with one stored
 * device. Each test opens the detail activity for that device and taps a menu item through select.
 * It then answers the dialog the item raises, runs the main looper, and checks what followed. The
 * remove test checks the started services, the device lookup and that the screen finishes. The
 * rename test checks the stored friendly name.
 */
package com.motorola.loop.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;

import com.motorola.loop.R;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {

    private static final String SERVICE = "com.motorola.loop.bluetoothservice.action.";

    /**
     * Opens the detail screen for the given device by passing its _id as the "device_id" extra.
     * Main-thread work queued during set-up is run first. The services it started are then
     * cleared, so a test's getNextStartedService calls see only the services its menu action
     * starts.
     */
    private static Activity open(Context ctx, Device<?> device) {
        Intent intent = new Intent(ctx, DeviceDetailActivity.class).putExtra("device_id", device._id);
        Activity activity = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        // Without this idle, work posted during set-up could run later and put its services ahead
        // of the ones the test asserts.
        ShadowLooper.idleMainLooper();
        shadowOf(activity.getApplication()).clearStartedServices();
        return activity;
    }

    /** The options menu as the action bar builds it, then a tap on one item. */
    private static void select(Activity activity, int itemId) {
        // A fresh RoboMenu stands in for the action bar's menu. The create and prepare calls fill
        // it and set item state just as the framework would before a tap.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // findItem looks up the item by id in the menu that was just prepared, so the item must
        // exist in that menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    @Test
    public void removeDisconnectsUnpairsAndDeletesTheRow() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:99", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        // The same address is registered as a nearby accessory and marked bonded, so the remove
        // path has a bonded device to unpair.
        ShadowBluetoothDevice bt = Shadow.extract(Devices.accessory("00:11:22:33:44:99",
                "Motorola Keylink", BluetoothDevice.DEVICE_TYPE_LE));
        bt.setBondState(BluetoothDevice.BOND_BONDED);
        Activity activity = open(ctx, fob);

        select(activity, R.id.action_remove);
        // The remove item opens a confirmation dialog; nothing happens until its positive button
        // is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the service starts and the row
        // delete have happened before the asserts.
        ShadowLooper.idleMainLooper();

        // getNextStartedService takes services in the order they started, so these two asserts
        // require the disconnect to come before the unpair.
        assertEquals(SERVICE + "DISCONNECT_DEVICE",
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertEquals(SERVICE + "UNPAIR_DEVICE",
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
        // Once the row is deleted, a lookup by the device's internal id returns null.
        assertNull(PluginManager.get().getDeviceForInternalId(fob._id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:9A", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        Activity activity = open(ctx, fob);

        select(activity, com.motorola.targetnotif.R.id.action_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(com.motorola.targetnotif.R.id.edit_text)).setText("Car keys");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The name is read back from the stored device, not from the screen.
        assertEquals("Car keys", PluginManager.get().getDeviceForInternalId(fob._id).friendlyName);
    }
}
