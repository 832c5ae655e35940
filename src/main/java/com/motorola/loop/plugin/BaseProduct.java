/*
 * Common product base that keeps the product id and the class of the product-specific bundle,
 * builds fresh Device objects and loads stored ones from DeviceContentProvider.
 * getOrCreateDeviceForProductSpecificId queries by product_specific_id and falls back to
 * newDevice, which stamps productName with getId(). clearDevices deletes rows by that same
 * product_name, so it removes the devices this product created.
 */
package com.motorola.loop.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.loop.device.EnablerConnectionState;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.Log;

import java.io.Serializable;

public abstract class BaseProduct<T> implements Product, Serializable {
    private static final String TAG = "LoopUI." + BaseProduct.class.getSimpleName();

    protected final String mId;
    /**
     * Used both to construct new bundles and to decode cursor rows in getDevice.
     */
    protected final Class<T> mBundleClass;

    public BaseProduct(Class<T> bundleClass, String id) {
        mId = id;
        mBundleClass = bundleClass;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Intent getActivityIntentForLaunchIntent(Context ctx, Intent launchIntent) {
        return null;
    }

    /**
     * Default ctor for new devices, with a default-constructed product bundle.
     *
     * @param deviceId Product-specific id
     * @return An empty device that can be added to the device database
     */
    protected Device<T> newDevice(String deviceId) {
        Device<T> device = new Device<T>();
        device.slowBundle = new SlowBundle();
        device.fastBundle = new FastBundle();
        try {
            // Reflection needs a public no-argument constructor on the bundle class; if that
            // fails, the error is logged and the device is returned without a product bundle.
            device.productBundle = mBundleClass.getConstructor().newInstance();
        } catch (Exception e) {
           Log.e(TAG, "No default constructor somehow?");
        }
        device.productName = getId();
        device.productSpecificId = deviceId;
        device.enablerConnectionState = new EnablerConnectionState();
        return device;
    }

    /**
     * If a device doesn't already exist for the given deviceId, then create a new one
     *
     * @param productSpecificId product-specific id
     * @return a (possibly new) device
     */
    public Device<T> getOrCreateDeviceForProductSpecificId(ContentResolver cr,
                                                         String productSpecificId) {
        Device<T> device = getDeviceForProductSpecificId(cr, productSpecificId);
        if (device == null) {
            // The new device is not inserted here; it has no _id until the caller saves it.
            device = newDevice(productSpecificId);
        }
        return device;
    }

    @Override
    public Device<T> getDevice(Cursor c) {
        return Device.fromCursor(c, mBundleClass);
    }

    public Device<T> getDeviceForId(ContentResolver cr, Long deviceId) {
        Device<T> d = null;
        Cursor c = cr.query(DeviceContentProvider.DEVICES_ID_URI(deviceId), null, null, null, null);
        // Only the first row is read, and the cursor is closed in finally; null is returned when
        // the cursor is null or empty, and several matching rows only produce a warning.
        try {
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 1) {
                    Log.w(TAG, "More than 1 device with id: " + deviceId);
                }
                d = getDevice(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return d;
    }

    @SuppressWarnings("unchecked")
    public Device<T> getDeviceForProductSpecificId(ContentResolver cr, String productSpecificId) {
        Device<T> d = null;
        // The id is bound as a selection argument, so it is passed as a value rather than spliced
        // into the where clause.
        String where = "product_specific_id" + "=?";
        String[] args = {
            productSpecificId
        };

        Cursor c = cr.query(DeviceContentProvider.DEVICES_URI, null, where, args, null);
        try {
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 1) {
                    Log.w(TAG, "More than 1 device with product id: " + productSpecificId);
                }
                d = getDevice(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return d;
    }

    @Override
    public void clearDevices(Context ctx) {
        String where = "product_name" + "=?";
        String[] args = {
            getId()
        };
        ctx.getContentResolver().delete(DeviceContentProvider.DEVICES_URI, where, args);
    }

}
