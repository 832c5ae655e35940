/*
 * Builds a Device record for a Bluetooth product by name and product-specific id, starting from
 * the stored row in DeviceContentProvider when one exists. With no row, it starts from a blank
 * Device with empty bundles and a product bundle made through tclass's no-arg constructor. It then
 * stamps in the name and id, refreshes the Bluetooth name and pair state from the bundle's device
 * when the adapter is enabled, and ensures enablerConnectionState is set.
 */
package com.motorola.loop.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.motorola.loop.device.EnablerConnectionState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.FastBundle;
import com.motorola.loop.plugin.SlowBundle;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.Log;

public class GenericBluetoothDevice {
    private static final String TAG = "LoopUI." + GenericBluetoothDevice.class.getSimpleName();

    public static <T> Device<T> getGenericBluetoothDevice(Context context, String constName, String constId, Bundle bundle, Class<T> tclass) {
        BluetoothAdapterDelegate adapter = BluetoothAdapterDelegate.getDefaultAdapter();
        BluetoothDeviceDelegate deviceDelegate = BluetoothDeviceDelegate.get(bundle);

        String where = "product_name =? and product_specific_id =?";
        String[] whereArgs = new String[] {constName, constId};
        Cursor cursor = context.getContentResolver().query(DeviceContentProvider.DEVICES_URI, null, where, whereArgs, null);

        Device<T> retval;
        try {
            // A null cursor is treated the same as no matching row; if tclass has no usable public
            // no-arg constructor, productBundle stays unset and only an error is logged.
            if (cursor == null || cursor.getCount() == 0) {
                retval = new Device<T>();
                retval.fastBundle = new FastBundle();
                retval.slowBundle = new SlowBundle();
                try {
                    retval.productBundle = tclass.getConstructor().newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "No default constructor somehow?");
                }
            } else {
                // Several matching rows are logged, but only the first row is used.
                if (cursor.getCount() != 1) {
                    Log.e(TAG, "More than one match? Weird");
                }
                cursor.moveToFirst();
                retval = Device.fromCursor(cursor, tclass);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        retval.productName = constName;
        retval.productSpecificId = constId;
        // With the adapter off, the name and pair state keep the stored values, or the defaults
        // for a new Device.
        if (adapter.isEnabled()) {
            retval.productSpecificName = deviceDelegate.getName();
            retval.pairState = PairState.fromBluetoothBond(deviceDelegate.getBondState());
        }
        // Older or blank records may lack this state, so it is filled with a fresh one so callers
        // need not check for null.
        if (retval.enablerConnectionState == null) {
            retval.enablerConnectionState = new EnablerConnectionState();
        }

        return retval;
    }
}
