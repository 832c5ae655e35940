/*
 * Options menu callback for BLE device screens that inflates the BLE detail menu and adds handling
 * for the notification setting item on top of the base class.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.ble.BTOptionsMenuCallBack;
import com.motorola.loop.plugininterface.R;

public class BleOptionsMenuCallBack extends BTOptionsMenuCallBack {

    public BleOptionsMenuCallBack(Device<?> mDevice, Product mProduct,
            Context mActivityContext) {
        super(mDevice, mProduct, mActivityContext);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        inflator.inflate(R.menu.ble_detail_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at every item.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            handled = true;
            // Only when the base declines is the notification setting item checked; any other id
            // returns false so the caller can handle it.
            switch (item.getItemId()) {
            case R.id.action_notification_setting:
                BatteryNotif.startNotificationSetting(mActivityContext, mDevice);
                break;
            default:
                handled = false;
                break;
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> mDevice, Menu menu) {
        // Preparation is left entirely to the base class.
        super.onPrepareOptionsMenu(mDevice, menu);
    }
}
