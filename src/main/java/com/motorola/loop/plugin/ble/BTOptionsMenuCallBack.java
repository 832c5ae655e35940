/*
 * Supplies the options menu for a Bluetooth device screen and handles its one action, removing the
 * device. The menu host first inflates the menu through onCreateOptionsMenu, and then routes
 * clicks to onOptionsItemSelected. On the remove item, a confirmation dialog opens. If the user
 * confirms, the code asks the Bluetooth service component to disconnect and, if the device is
 * bonded, to unpair it. It then closes the screen and deletes the stored device record. All three
 * fields are set once in the constructor and read later from the dialog's click handler.
 */
package com.motorola.loop.plugin.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.BatteryNotif;

/**
 * Class which takes care of changes in menus. This class and it's inheritances hanlde all the menu
 * header icon changes
 */
public class BTOptionsMenuCallBack implements Product.OptionsMenuCallBack{
    /**
     * The device being shown; its productSpecificId is used as the Bluetooth address when removing
     * it.
     */
    protected Device<?> mDevice;
    /**
     * This must be an Activity, because the confirm handler casts it to finish the screen.
     */
    protected Context mActivityContext;
    protected Product mProduct;

    /**
     * Keeps the references for use in later callbacks; no menu work happens here.
     */
    public BTOptionsMenuCallBack(Device<?> device, Product product, Context activityContext) {
        mDevice = device;
        mActivityContext = activityContext;
        mProduct = product;
    }

    /**
     * This callback is called for the inflator to populate menu icons.
     * @param menu
     * @param inflater
     */
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        // Puts the ble_options_menu items, including action_remove, into the host's menu.
        inflater.inflate(R.menu.ble_options_menu, menu);
    }

    /**
     * This callback is called before the menu appears to insert the appropriate icons in the action
     * bar
     * @param device device
     * @param menu menu icons
     */
    public void onPrepareOptionsMenu(Device<?> device, Menu menu) {}

    /**
     * This method is invoked when an action bar item is clicked
     * @param item menu item clicked
     * @return menu is touched / not
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the remove item is handled; any other id returns false so the host can process it.
        if (item.getItemId() == R.id.action_remove) {
            final Resources resources = mActivityContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
            String alertTitle = resources.getString(R.string.dialog_title_remove,
                    mProduct.getFriendlyName());
            Object[] objs = {mProduct.getFriendlyName()};
            // The friendly name fills the format argument of the confirmation text, as it does for
            // the title.
            String alertMessage = resources.getString(R.string.dialog_text_remove_are_you_sure, objs);
            // Cancelable is false, so the dialog can only be dismissed through one of its two
            // buttons.
            builder.setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                        // Runs only after the user confirms. Note that onOptionsItemSelected has
                        // already returned true by then.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // getRemoteDevice expects a valid Bluetooth address string and rejects
                            // a malformed one with IllegalArgumentException.
                            BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter()
                                    .getRemoteDevice(mDevice.productSpecificId);
                            Intent disconnectIntent = new Intent();
                            disconnectIntent.setComponent(BluetoothServiceActions
                                    .SERVICE_COMPONENT);
                            disconnectIntent.setAction(
                                    "com.motorola.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                            disconnectIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                            // A priority extra of 50 goes to the service along with the disconnect
                            // request.
                            disconnectIntent.putExtra("priority", 50);
                            mActivityContext.startService(disconnectIntent);

                            // Unpairing is requested only for a bonded device, so an unbonded one
                            // only gets the disconnect request.
                            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                Intent unpairIntent = new Intent();
                                unpairIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                unpairIntent.setAction(
                                        "com.motorola.loop.bluetoothservice.action.UNPAIR_DEVICE");
                                unpairIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                                mActivityContext.startService(unpairIntent);
                            }
                            // The screen is closed right after the service requests are sent,
                            // without waiting for them to finish.
                            dialog.cancel();
                            ((Activity)mActivityContext).finish();
                            ((Activity) mActivityContext).overridePendingTransition(0,
                                    R.anim.fade_out_top);
                            // The battery notification is cleared first, and then the device row
                            // is deleted through the content resolver.
                            BatteryNotif.cancelBatteryNotif(mActivityContext, mDevice);
                            mDevice.delete(mActivityContext.getContentResolver());
                        }
                    })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                        // Declining only closes the dialog; the device and the screen stay as they
                        // are.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
            // True tells the host the click was consumed, even though removal waits on the dialog.
            return true;
        } else {
            return false;
        }
    }
}
