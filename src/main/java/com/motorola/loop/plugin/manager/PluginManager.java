/*
 * Loads the product plugins named in a string-array resource by reflection, keeps those that
 * report themselves enabled, and routes device lookups, registrations, sign-in and clearing to
 * them. Stored device rows are read through DeviceContentProvider, and each row's product_name is
 * matched against the enabled products' ids so the owning product can build the Device object.
 * Construction happens once, through get(), and posts a cleanup that deletes rows of products not
 * enabled. Registration attaches the phone location captured at the last connect or disconnect
 * before handing the extras to the matching product.
 */
package com.motorola.loop.plugin.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;

import com.motorola.loop.LoopApplication;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.location.LocationProvider;
import com.motorola.loop.location.LocationProviderManager;
import com.motorola.loop.ota.OtaUtil;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.PrivacyPermission;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.enablers.OtaEnabled;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class PluginManager {

    static final String TAG = "LoopUI." + PluginManager.class.getSimpleName();

    private static PluginManager sInstance;

    private final Context mContext;
    /**
     * Enabled products in resource-array order, with any XClockProduct entry replaced by the
     * classes it lists; fixed after construction, so the lookups and cached flags below never go
     * stale.
     */
    private final List<Product> mProducts;
    private LocationProvider mLocationProvider;
    // stays false unless an enabled product supports OTA, so the OTA service is only bound when needed
    private boolean mUseOtaService =  false;

    /**
     * Null means not yet computed; shouldAllowScan and shouldAllowHeartbeat fill these on first
     * call and reuse them afterwards.
     */
    private Boolean mAllowScan = null;
    private Boolean mAllowHeartbeat = null;

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that first calls
     * get(), which is where removeUnknownDevices runs.
     */
    Handler mHandler;

    /**
     * Location taken at the last ACL connect or disconnect; stays null until then, or if the
     * provider was not connected at that moment.
     */
    private DeviceLocation mRecentLocation;

    private PluginManager(Context c) {
        mContext = c;
        mHandler = new Handler();

        String[] products = c.getResources().getStringArray(R.array.array_plugins);
        List<Product> loadedProducts = new ArrayList<Product>();
        for (String clazzStr : products) {
            boolean productLoaded = false;
            try {
                Class<?> clazz = Class.forName(clazzStr);
                // For this one class, its getSupportedProducts(Context) is called reflectively and
                // returns further class names; each of those is instantiated through its public
                // no-arg constructor instead of the listed class itself.
                if (clazz.getSimpleName().equals("XClockProduct")) {
                    Method m = clazz.getDeclaredMethod("getSupportedProducts", new Class [] {Context.class});
                    String[] xclockProducts = (String[])m.invoke(clazz, mContext);
                    for (String xClazzStr : xclockProducts) {
                        clazz = Class.forName(xClazzStr);
                        Constructor<?> ctor = clazz.getConstructor();
                        loadedProducts.add((Product)ctor.newInstance());
                    }
                }
                else {
                    Constructor<?> ctor = clazz.getConstructor();
                    loadedProducts.add((Product)ctor.newInstance());
                }
                productLoaded = true;
                Log.d(TAG, "Product loaded: " + clazzStr);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Product not loaded a: " + clazzStr);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Product not loaded b: " + clazzStr);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Product not loaded c: " + clazzStr);
            } catch (InstantiationException e) {
                Log.e(TAG, "Product not loaded d: " + clazzStr);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Product not loaded e: " + clazzStr);
            }

            // Any reflective failure for an entry aborts construction, so a bad resource entry
            // makes get() throw rather than return a manager with a missing product.
            if (!productLoaded) {
                throw new RuntimeException("Failed to load product: " + clazzStr);
            }
        }

        List<Product> enabledProducts = new ArrayList<Product>();
        for (Product testProduct : loadedProducts) {
            // Loaded but disabled products are dropped here and are invisible to every other
            // method.
            if (testProduct.isEnabled(mContext)) {
                enabledProducts.add(testProduct);
                if (testProduct instanceof OtaEnabled) {
                    mUseOtaService = true;
                }
            }
        }

        // The same unmodifiable list is returned by getSupportedProducts, so callers cannot change
        // the product set.
        mProducts = Collections.unmodifiableList(enabledProducts);
        mLocationProvider = LocationProviderManager.getProvider(c);
        // remove stored devices of unsupported products later on the handler
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeUnknownDevices();
            }
        });
    }

    /**
     * Synchronized so concurrent first callers build only one instance; the application context is
     * used, not a caller's.
     */
    public synchronized static PluginManager get() {
        if (sInstance == null) {
            sInstance = new PluginManager(LoopApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Builds a selection such as product_name NOT IN ('a','b') from the enabled ids 'a' and 'b',
     * and deletes every stored device row whose product is not in that set.
     */
    private void removeUnknownDevices() {
        StringBuilder whereBldr = new StringBuilder();
        for (Product p : mProducts) {
            if (whereBldr.length() > 0) {
                whereBldr.append(",");
            }
            whereBldr.append("'");
            whereBldr.append(p.getId());
            whereBldr.append("'");
        }

        String where = null;
        // With no enabled products the builder stays empty, where remains null and the delete runs
        // with no selection.
        if (whereBldr.length() > 0) {
            where = "product_name NOT IN (" + whereBldr + ")";
        }

        Log.d(TAG, "Removing products: " + where);

        // Stays 0 when the delete throws, so a failure is only logged and nothing else changes.
        int deleted = 0;
        try {
            deleted = mContext.getContentResolver()
                    .delete(DeviceContentProvider.DEVICES_URI, where, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException, content resolver may not be ready");
        } catch (SQLException exp) {
            Log.e(TAG, "SQLException : " + exp.getMessage());
        }

        if (deleted > 0) {
            Log.i(TAG, "Removed " + deleted + " previous devices because they are unsupported by this version of Connect");
        }
    }

    /**
     * True as soon as any enabled product implements BluetoothEnabled; computed once, which is
     * sound because mProducts never changes.
     */
    public boolean shouldAllowScan() {
        if (mAllowScan == null) {
            mAllowScan = false;
            for (Product p : mProducts) {
                if (p instanceof BluetoothEnabled) {
                    mAllowScan = true;
                    break;
                }
            }
        }
        return mAllowScan;
    }

    /**
     * Same caching scheme as shouldAllowScan, keyed on BleEnabled instead.
     */
    public boolean shouldAllowHeartbeat() {
        if (mAllowHeartbeat == null) {
            mAllowHeartbeat = false;
            for (Product p : mProducts) {
                if (p instanceof BleEnabled) {
                    mAllowHeartbeat = true;
                    break;
                }
            }
        }
        return mAllowHeartbeat;
    }

    public EnumSet<PrivacyPermission> getEnabledProductPermissions() {
        // NETWORK is always present, so with no products, or only products returning null
        // permissions, the result is just {NETWORK}.
        EnumSet<PrivacyPermission> retval = EnumSet.of(PrivacyPermission.NETWORK);
        for (Product p : mProducts) {
            EnumSet<PrivacyPermission> permissions = p.getPermissions();
            if (permissions != null) {
                retval.addAll(permissions);
            }
        }
        return retval;
    }

    public List<Product> getSupportedProducts() {
        return mProducts;
    }

    /**
     * Returns null when no row has this id or when the row's product is not enabled; if several
     * rows match, the first one is used after a warning.
     */
    public Device getDeviceForInternalId(long deviceId) {
        Device device = null;

        Cursor c = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_ID_URI(deviceId),
                null, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with id: " + deviceId);
                    }

                    device = getDeviceForCursor(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return device;
    }

    /**
     * Matches the product_specific_id column through a bound argument; as above, the first row
     * wins and duplicates are only logged.
     */
    public Device getDeviceForProductSpecificId(String productSpecificId) {
        Device device = null;
        String selection = "product_specific_id=?";
        String[] selectionArgs = new String[] { productSpecificId };
        Cursor c = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                null, selection, selectionArgs, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with product id: " + productSpecificId);
                    }

                    device = getDeviceForCursor(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return device;
    }

    /**
     * The cursor must be positioned on a row. If its product_name is not the id of an enabled
     * product, null is returned.
     */
    public Device getDeviceForCursor(Cursor c) {
        // Throws IllegalArgumentException if the cursor has no product_name column.
        final String productNameString = c.getString(c.getColumnIndexOrThrow("product_name"));
        final Product deviceProduct = getProductFromId(productNameString);
        Device device = deviceProduct != null ? deviceProduct.getDevice(c) : null;
        return device;
    }

    public Product getProductForDevice(Device device) {
        Product deviceProduct = null;
        // A null device or a device without productName yields null rather than a lookup.
        if (device != null && device.productName != null) {
            deviceProduct = getProductFromId(device.productName);
        }
        return deviceProduct;
    }

    /**
     * Linear search by id over enabled products only; returns null when nothing matches.
     */
    public Product getProductForProductId(String productId) {
        for (Product product : mProducts) {
            if (product.getId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * A product is kept if it is an instance of any of the given classes, and the break keeps it
     * from being added twice when it matches several. A null or empty argument selects nothing, so
     * the result is an empty list without a query.
     */
    public List<Device> getDevicesForEnabler(Class<?>... enablers) {
        if (enablers == null) {
            enablers = new Class<?>[0];
        }

        List<Device> retval = new ArrayList<Device>();
        List<Product> enabledProducts = new ArrayList<Product>();
        for(Product p : mProducts) {
            for (Class<?> enabler : enablers) {
                if (enabler.isInstance(p)) {
                    enabledProducts.add(p);
                    break;
                }
            }
        }

        // For enabled ids 'a' and 'b' the selection becomes product_name='a' OR product_name='b',
        // so only rows of enabled products are read.
        if (!enabledProducts.isEmpty()) {
            StringBuilder selectBldr = new StringBuilder();
            for (Product p : enabledProducts) {
                if (selectBldr.length() > 0) {
                    selectBldr.append(" OR ");
                }
                selectBldr.append("product_name");
                selectBldr.append("='");
                selectBldr.append(p.getId());
                selectBldr.append("'");
            }

            Cursor query = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                    null, selectBldr.toString(), null, null);
            try {
                // Each row goes through getDeviceForCursor, so the product that owns the row
                // builds the Device.
                while (query.moveToNext()) {
                    retval.add(getDeviceForCursor(query));
                }
            } finally {
                query.close();
            }
        }
        return retval;
    }

    /**
     * Gives the same result as getDevicesForEnabler(BleEnabled.class).
     */
    public List<Device> getBleDevices() {
        List<Device> retval = new ArrayList<Device>();
        List<Product> bleProducts = new ArrayList<Product>();
        for(Product p : mProducts) {
            if (p instanceof BleEnabled) {
                bleProducts.add(p);
            }
        }

        if (!bleProducts.isEmpty()) {
            StringBuilder selectBldr = new StringBuilder();
            for (Product p : bleProducts) {
                if (selectBldr.length() > 0) {
                    selectBldr.append(" OR ");
                }
                selectBldr.append("product_name");
                selectBldr.append("='");
                selectBldr.append(p.getId());
                selectBldr.append("'");
            }

            Cursor query = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                    null, selectBldr.toString(), null, null);
            try {
                while (query.moveToNext()) {
                    retval.add(getDeviceForCursor(query));
                }
            } finally {
                query.close();
            }
        }
        return retval;
    }

    /**
     * Gives the same result as getDevicesForEnabler(BluetoothEnabled.class).
     */
    public List<Device> getBtDevices() {
        List<Device> retval = new ArrayList<Device>();
        List<Product> btProducts = new ArrayList<Product>();
        for(Product p : mProducts) {
            if (p instanceof BluetoothEnabled) {
                btProducts.add(p);
            }
        }

        if (!btProducts.isEmpty()) {
            StringBuilder selectBldr = new StringBuilder();
            for (Product p : btProducts) {
                if (selectBldr.length() > 0) {
                    selectBldr.append(" OR ");
                }
                selectBldr.append("product_name");
                selectBldr.append("='");
                selectBldr.append(p.getId());
                selectBldr.append("'");
            }

            Cursor query = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                    null, selectBldr.toString(), null, null);
            try {
                while (query.moveToNext()) {
                    retval.add(getDeviceForCursor(query));
                }
            } finally {
                query.close();
            }
        }
        return retval;
    }

    /**
     * First looks for a stored device with this id and returns its enabled product. Only when none
     * is stored and the discovery_action extra is a bond state change are the products asked, in
     * list order, whether they claim the device; the first to answer true wins. extras must not be
     * null.
     */
    public Product tryGetProductIfMatch(String deviceId, Bundle extras) {
        Product existingDeviceProfile = getProductForProductSpecificId(deviceId);

        boolean pairStateChange = "android.bluetooth.device.action.BOND_STATE_CHANGED".equals(extras.getString("discovery_action"));
        if (existingDeviceProfile == null && pairStateChange) {
            Log.d(TAG, "Looking for product for paired device");
            for (Product test : mProducts) {
                if (test.isDeviceProductMatch(deviceId, extras)) {
                    existingDeviceProfile = test;
                    break;
                }
            }
        }

        if (existingDeviceProfile == null) {
            Log.d(TAG, "No device found for ID: " + deviceId);
        }

        return existingDeviceProfile;
    }

    /**
     * Synchronized so the location refresh and the product's registration are not interleaved
     * between threads.
     */
    public synchronized void registerDeviceUpdate(String deviceId, Bundle extras) {
        Log.d(TAG, "Device registered: " + deviceId);

        final String actionExtra = extras.getString("discovery_action", null);

        if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(actionExtra) || "android.bluetooth.device.action.ACL_CONNECTED".equals(actionExtra)) {
            // on connect or disconnect, refresh the phone location
            mRecentLocation = getLocation();
        }
        // Every registration carries a location, but for actions other than connect or disconnect
        // it is the one kept from an earlier event, or null if none was obtained yet.
        extras.putSerializable("phone_location", mRecentLocation);

        // The location is put into extras before matching, so both isDeviceProductMatch and
        // registerDeviceInfo see it.
        final Product existingDeviceProfile = tryGetProductIfMatch(deviceId, extras);
        if (existingDeviceProfile != null) {
            Log.d(TAG, "Found existing device & profile, registering device");
            existingDeviceProfile.registerDeviceInfo(mContext, deviceId, extras);
        }
    }

    /**
     * Each product clears its own devices; the OTA service is then disconnected whether or not it
     * was ever connected.
     */
    public void clearDevices() {
        for (Product p : mProducts) {
            p.clearDevices(mContext);
        }
        OtaUtil.get().disconnectOtaService();
    }

    /**
     * Products are notified first; the OTA service is connected only when some enabled product
     * implements OtaEnabled.
     */
    public void notifySigninCompleted() {
        Log.d(TAG, "notifySigninCompleted");
        for (Product p : mProducts) {
            p.onSigninCompleted(mContext);
        }
        if (mUseOtaService) {
            OtaUtil.get().connectOtaService();
        }
    }

    /**
     * Same search as getProductForProductId; kept private for the cursor and row-based lookups.
     */
    private Product getProductFromId(String productId) {
        Product retval = null;
        for (Product p : mProducts) {
            if (p.getId().equals(productId)) {
                retval = p;
                break;
            }
        }
        return retval;
    }

    /**
     * Returns null when no provider can be obtained or when it is not yet connected; in the latter
     * case connect() is started, so a later call may return the last location. The first
     * ACL_CONNECTED after start-up can therefore store null in mRecentLocation.
     */
    public DeviceLocation getLocation() {
        if (mLocationProvider == null) {
            //try again
            mLocationProvider = LocationProviderManager.getProvider(mContext);
        }
        if (mLocationProvider != null) {
            if (mLocationProvider.isConnected()) {
                Log.d(TAG, "provider connected and got Last Location");
                return mLocationProvider.getLastLocation();
            } else {
                Log.d(TAG, "LocationClient not connected, try again");
                mLocationProvider.connect();
            }
        }
        return null;
    }

    private Product getProductForProductSpecificId(String productSpecificId) {
        Product product = null;
        // Only product_name is requested, since just the owning product is needed, not a full
        // Device.
        final String[] projection = { "product_name" };
        final String selection = "product_specific_id=?";
        final String[] selectionArgs = new String[] { productSpecificId };
        Cursor query = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                    projection, selection, selectionArgs, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    // Duplicates are logged as an error and the first row's product is used.
                    if (query.getCount() > 1) {
                        Log.e(TAG, "More than one device with id: " + productSpecificId);
                    }
                    // Returns null here too if the stored product is not among the enabled ones.
                    final String productString = query.getString(query.getColumnIndexOrThrow("product_name"));
                    product = getProductFromId(productString);
                }
            }
            finally {
                if (query != null) {
                    query.close();
                }
            }
        }
        return product;
    }

    /**
     * Products are asked in list order and the first non-null intent is returned; a null launch
     * intent, or no product answering, gives null.
     */
    public Intent getActivityIntentForLaunchIntent(Intent launchIntent) {
        Log.d(TAG, "Getting activity for launch intent " + launchIntent);
        if (launchIntent != null) {
            for (Product p : mProducts) {
                Intent retval = p.getActivityIntentForLaunchIntent(mContext, launchIntent);
                if (retval != null) {
                    return retval;
                }
            }
        }
        return null;
    }
}
