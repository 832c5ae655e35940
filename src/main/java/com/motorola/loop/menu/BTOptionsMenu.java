/*
 * Adds a remove action to a device screen's options menu and, once the user confirms, removes the
 * device and closes the screen. A logical parent is removed through each of its physical children,
 * and a plain device is removed directly. Each physical device is disconnected through the
 * bluetooth service, unpaired if bonded, has its low battery notification canceled, is deleted
 * through Device.delete and is logged as removed. deleteDevice is public and static, so it can be
 * called without the menu.
 */
package com.motorola.loop.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.BaseProduct;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.BatteryNotif;

import java.util.List;

public class BTOptionsMenu implements Product.OptionsMenuCallBack {
    protected Device<?> mDevice;
    protected Product   mProduct;
    protected Activity  mActivityContext;

    public BTOptionsMenu(Device<?> device, Product product, Activity activityContext) {
        mDevice = device;
        mProduct = product;
        mActivityContext = activityContext;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bt_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean ret = false;
        // Only the remove item is handled here; returning false for any other item leaves it to
        // other handlers.
        if (item.getItemId() == R.id.action_remove) {
            removeDevice(mDevice, mProduct, mActivityContext);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> device, Menu menu) {}

    private static void removeDevice (final Device<?> device, final Product product, final
                                      Activity activityContext) {

        Resources res = activityContext.getResources();
        String title = res.getString(R.string.dialog_title_remove, product.getFriendlyName(activityContext));
        String message = res.getString(R.string.dialog_text_remove_are_you_sure, product.getFriendlyName(activityContext));

        // The dialog is not cancelable, so it closes only through the yes or no button.
        new AlertDialog.Builder(activityContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming deletes the device and then finishes the Activity, replacing
                        // the exit animation with no enter animation (0) and a fade out to the
                        // top.
                        deleteDevice(device, product, activityContext);
                        dialog.cancel();
                        activityContext.finish();
                        activityContext.overridePendingTransition(0, R.anim.fade_out_top);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public static void deleteDevice(Device<?> device, Product product, final Context
            activityContext) {
        final ContentResolver cr = activityContext.getContentResolver();

        // A logical parent stands for several physical devices. They are found by the parent's id
        // and each is removed in turn; the parent itself never goes through deletePhysicalDevice.
        if (!device.isLogicalParent()) {
            deletePhysicalDevice(device, product, activityContext);
        } else {
            List<Pair> physicals = device.getChildrenIdForSameParent(cr, device._id);
            for (Pair physical : physicals) {
                // The first element of each pair holds the child's row id. The lookup casts the
                // product to BaseProduct, so a logical parent's product must be one.
                long physicalId = (long) physical.first;
                Device physicalDevice = ((BaseProduct) product).getDeviceForId(cr, physicalId);
                deletePhysicalDevice(physicalDevice, product, activityContext);
            }
        }
    }

    private static void deletePhysicalDevice (Device<?> device, Product product, final Context activityContext) {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // productSpecificId is used as the Bluetooth hardware address of the remote device.
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(device.productSpecificId);

        // let the bluetooth service clean up any related states
        final Intent disconnectIntent = new Intent();
        // Both requests go to the same bluetooth service component and differ only in their action
        // and extras.
        disconnectIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        disconnectIntent.setAction("com.motorola.loop.bluetoothservice.action.DISCONNECT_DEVICE");
        disconnectIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        disconnectIntent.putExtra("priority", 50);
        activityContext.startService(disconnectIntent);

        // only a bonded device needs to be unpaired
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Intent unpairDeviceIntent = new Intent();
            unpairDeviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            unpairDeviceIntent.setAction("com.motorola.loop.bluetoothservice.action.UNPAIR_DEVICE");
            unpairDeviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
            activityContext.startService(unpairDeviceIntent);
        }

        // Cancels any low battery notification for this device before its record is deleted.
        BatteryNotif.sendBatteryNotif(activityContext,
                device, product, BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL);

        device.delete(activityContext);

        // Logged as a success once deletion has been started, with no check of the service
        // results.
        CheckinManager.getInstance(activityContext)
                .logDeviceOp("REMOVE", device.productName, "SUCCESS", 0L);
    }
}
