/*
 * Abstract base for the watch products in this plugin: it tells the host app how to register,
 * store, find, name, provision and display the watches, and how to launch the companion wear app.
 * The supported product list comes from a string array resource of class names. Each class is
 * instantiated once to read its id, and the ids are cached in static fields together with a
 * matching "product_name IN (?, ...)" selection. Every database lookup and delete here combines
 * that selection with those ids as arguments. Bluetooth discovery events enter through
 * registerDeviceInfo, which saves the device and then runs provisionWatch.
 */
package com.motorola.loop.plugin.xclockplugin.products;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.GenericBluetoothDevice;
import com.motorola.loop.cards.BTDeviceHeaderCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.BatteryCard;
import com.motorola.loop.cards.DeviceDetailHelpCard;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.PrivacyPermission;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.xclockplugin.ComponentManager;
import com.motorola.loop.plugin.xclockplugin.DeviceWatchLaunchEditorCard;
import com.motorola.loop.plugin.xclockplugin.DockModeEditorCard;
import com.motorola.loop.plugin.xclockplugin.ProvisionCommand;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.plugin.xclockplugin.WatchOptionMenu;
import com.motorola.loop.plugin.xclockplugin.WearCard;
import com.motorola.loop.plugin.xclockplugin.XClockAddDeviceFragment;
import com.motorola.loop.plugin.xclockplugin.XClockLocationCard;
import com.motorola.loop.plugin.xclockplugin.XClockSummaryView;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.setup.BaseAddDeviceFragment;
import com.motorola.loop.setup.BaseSummaryView;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;
import com.motorola.transport.TransportHandler;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class XClockProduct implements Product, BluetoothEnabled {

    private static final String TAG = XClockProduct.class.getSimpleName();
    /**
     * Static caches shared by every instance and filled lazily on first use; once set they are
     * never recomputed, so resource changes later in the process are not seen.
     */
    public static String[] mSupportedProducts;
    public static String[] mSupportedProducIds;
    public static String mDeviceSelectionString;

    private String mWearAppName = null;

    /**
     * Reads the string array resource only on the first call; later calls return the same cached
     * array object.
     */
    public static String[] getSupportedProducts(Context c) {
       if (mSupportedProducts == null) {
           mSupportedProducts = c.getResources().getStringArray(R.array.supported_products);
       }
       return mSupportedProducts;
    }

    /**
     * Builds one id per supported class name by loading the class and calling its public
     * no-argument constructor. The result array always has the same length as the class-name
     * array, so a class that fails to load leaves a null at its index rather than shortening the
     * array. This keeps the placeholder count in the selection string equal to the number of
     * arguments.
     */
    private static String[] getSupportedProductIds(Context c) {
        if (mSupportedProducIds == null) {
            String[] supportedProds = getSupportedProducts(c);
            mSupportedProducIds = new String[supportedProds.length];

            for (int i = 0; i < supportedProds.length; ++i) {
                String clazzStr = supportedProds[i];
                try {
                    Class<?> clazz = Class.forName(clazzStr);
                    Constructor<?> ctor = clazz.getConstructor();
                    Product p = (Product)ctor.newInstance();
                    mSupportedProducIds[i] = p.getId();
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "XClockProduct not loaded a: " + clazzStr);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "XClockProduct not loaded b: " + clazzStr);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "XClockProduct not loaded c: " + clazzStr);
                } catch (InstantiationException e) {
                    Log.e(TAG, "XClockProduct not loaded d: " + clazzStr);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "XClockProduct not loaded e: " + clazzStr);
                }
            }
        }
        return mSupportedProducIds;
    }

    /**
     * Returns null without caching when there are no ids, so callers must check for null. Worked
     * example for three ids: the loop appends "?, ", "?, ", then "?" for the last index, giving
     * "product_name IN (?, ?, ?)".
     */
    private static String getDeviceSelectionString(Context c) {
        if (mDeviceSelectionString == null) {
            String[] supportedProductIds = getSupportedProductIds(c);
            if (supportedProductIds == null || supportedProductIds.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder(" IN (");
            for (int i = 0; i < supportedProductIds.length; ++i) {
                sb.append(i == supportedProductIds.length - 1 ? "?" : "?, ");
            }
            sb.append(")");
            mDeviceSelectionString = "product_name" + sb.toString();
        }

        return mDeviceSelectionString;
    }

    /**
     * Product-specific fields stored with each watch record and read back through
     * Device.fromCursor; toString leaves out isProfileUpdate.
     */
    public static class XClockDeviceBundle implements Serializable {
        public boolean isProfileUpdate;
        public String deviceId;
        public String serialNum;
        public String productName;
        public String wearableNodeId;
        public int wearSDKVersion;

        @Override
        public String toString() {
            return "XClockDeviceBundle{" +
                    "deviceId='" + deviceId + '\'' +
                    ", serialNum='" + serialNum + '\'' +
                    ", productName='" + productName + '\'' +
                    ", wearableNodeId='" + wearableNodeId + '\'' +
                    ", wearSDKVersion=" + wearSDKVersion +
                    '}';
        }
    }

    /**
     * Cached per instance after the first lookup through the transport handler.
     */
    public String getWearAppName(Context context) {
        if (mWearAppName == null) {
            mWearAppName = TransportHandler.getInstance(context).getWearAppName();
        }
        return mWearAppName;
    }

    /**
     * Picks the add-watch picture according to whether the transport handler reports GMS as
     * available on this phone.
     */
    public int getWearImageId(Context context) {
        int nImgResourceId;
        boolean isGmsEnabled = TransportHandler.getInstance(context).isGmsAvailable(context);
        nImgResourceId = isGmsEnabled ? R.drawable.add_watch_android : R.drawable.add_watch_ticwear;
        return nImgResourceId;
    }

    @Override
    public boolean isEnabled(Context c) {
        return true;
    }

    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device,
            Activity activityContext) {
        // The menu gets this product and the wear app name resolved for the given activity.
        return new WatchOptionMenu(device, this, activityContext, getWearAppName(activityContext));
    }

    @Override
    public EnumSet<PrivacyPermission> getPermissions() {
        return EnumSet.of(PrivacyPermission.ACCOUNTS,
                          PrivacyPermission.BLUETOOTH,
                          PrivacyPermission.LOCATION,
                          PrivacyPermission.BIOMETRICS,
                          PrivacyPermission.NETWORK
                         );
    }

    /**
     * Decodes the row at the cursor's current position using XClockDeviceBundle as the product
     * bundle type.
     */
    @Override
    public Device getDevice(Cursor c) {
        return (Device.fromCursor(c, XClockDeviceBundle.class));
    }

    /**
     * Deletes the rows of every supported product id, not only this product's id, because the
     * selection covers the whole list. Nothing is deleted when the selection or the ids are
     * unavailable.
     */
    @Override
    public void clearDevices(Context c) {
        String selection = getDeviceSelectionString(c);
        String[] selectionArgs = getSupportedProductIds(c);

        if (selection != null && selectionArgs != null) {
            c.getContentResolver().delete(DeviceContentProvider.DEVICES_URI,
                    selection,
                    selectionArgs);
        }
    }

    /**
     * Returns null when the extras carry no Bluetooth delegate or when the event reports that the
     * bond was removed. In every other case it returns the saved device.
     */
    @Override
    public Device<?> registerDeviceInfo(Context c, String deviceId, Bundle extras) {
        Log.d(TAG, "registerDeviceInfo: " + deviceId);

        BluetoothDeviceDelegate bluetoothDelegate = BluetoothDeviceDelegate.get(extras);
        Device<XClockDeviceBundle> xclockDevice = null;

        if (null != bluetoothDelegate) {
            xclockDevice = GenericBluetoothDevice.getGenericBluetoothDevice(c, getId(), deviceId, extras,
                    XClockDeviceBundle.class);
            String discoverAction =
                    extras.getString("discovery_action");
            // Only ACL connect and disconnect events change the connection state. Other actions
            // keep whatever state getGenericBluetoothDevice produced.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(discoverAction)) {
                xclockDevice.connectionState = ConnectionState.CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(discoverAction)) {
                xclockDevice.connectionState = ConnectionState.DISCONNECTED;
            }
            // Defaults to BluetoothDevice.ERROR when the extra is absent, so a bond-state event
            // without a state is never taken as BOND_NONE.
            int bondState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

            // An unpairing event removes the stored record, and returning null tells the caller
            // that the device is gone.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(discoverAction)
                    && BluetoothDevice.BOND_NONE == bondState) {
                xclockDevice.delete(c);
                xclockDevice = null;
            } else {
                // The phone's location is recorded as the watch's last-seen location only while
                // connected and only when the extras carry one. The last-seen date is set at the
                // same time so the two stay consistent.
                if (xclockDevice.connectionState == ConnectionState.CONNECTED) {
                    DeviceLocation location = null;
                    if (extras.containsKey("phone_location")) {
                        location = (DeviceLocation)extras.getSerializable("phone_location");
                    }
                    if (location != null) {
                        xclockDevice.slowBundle.lastSeenLocation = location;
                        xclockDevice.lastSeenDate = new Date();
                    }
                }
                // The save comes before provisioning so that provisionWatch and the
                // ProvisionCommand it may start work on the stored record.
                xclockDevice.save(c);
                provisionWatch(c, xclockDevice);
            }
        }

        return xclockDevice;
    }

    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> device, Context appContext) {
        BaseDeviceDetailCard headerCard = new BTDeviceHeaderCard(appContext);
        headerCard.setId(device._id.intValue());
        headerCard.setDevice(device);
        headerCard.setProduct(this);
        return headerCard;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
        Log.d(TAG, "getDeviceDetailCards");
        // Runs the first-time setup once. It clears the flag, assigns a friendly name, and
        // persists only those two columns so other fields in the record are not overwritten.
        if (device.setupRequired) {
            device.setupRequired = false;
            setNewName(appContext, device);
            device.save(appContext,
                    "setup_required",
                    "friendly_name");
        }

        // The cards are added in this order: battery, watch editor, dock mode, location, help,
        // wear. The location card is built earlier but added after the dock mode card.
        ArrayList<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();

        BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        XClockLocationCard locationCard = new XClockLocationCard(appContext);
        locationCard.setDevice(device);
        locationCard.setProduct(this);

        // The editor, dock, help and wear cards come from getInstance keyed by the device's row
        // id. The battery and location cards are created fresh on each call.
        DeviceWatchLaunchEditorCard watchEditorCard = DeviceWatchLaunchEditorCard.getInstance(
                appContext, device._id.intValue());
        watchEditorCard.setDevice(device);
        watchEditorCard.setProduct(this);
        cards.add(watchEditorCard);

        DockModeEditorCard dockModeCard = DockModeEditorCard.getInstance(appContext, device._id.intValue());
        dockModeCard.setDevice(device);
        dockModeCard.setProduct(this);
        cards.add(dockModeCard);

        cards.add(locationCard);

        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, device._id.intValue());
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        WearCard wearCard = WearCard.getInstance(appContext, device._id.intValue(), getWearAppName(appContext));
        wearCard.setDevice(device);
        wearCard.setProduct(this);
        cards.add(wearCard);

        return cards;
    }

    /**
     * Keeps any existing friendly name. Otherwise it uses the product's friendly name, and when a
     * user name is known it formats the resource string with the user name as the first argument
     * and the product name as the second.
     */
    protected void setNewName(Context c, Device<?> device) {
        String givenName = MotoId.getUserName(c);
        String text = device.friendlyName;
        if (TextUtils.isEmpty(device.friendlyName)) {
            text = getFriendlyName(c);
            if (!TextUtils.isEmpty(givenName)) {
                Resources res = c.getResources();
                text = String.format(res.getString(R.string.text_usernames_device), givenName, text);
            }
        }
        device.friendlyName = text;
    }

    @Override
    public int getImageId(Device<?> device) {
        return R.drawable.xclock;
    }

    @Override
    public BaseSummaryView getDeviceSummary(Context c, Device<?> device) {
        BaseSummaryView summary = new XClockSummaryView(c, device, this);
        return summary;
    }

    /**
     * Each value is fetched from the transport handler, so the package, the store URL and the
     * displayed name always come from the same source.
     */
    public static void launchWearApp(Context context) {

        String packageName = TransportHandler.getInstance(context).getWearPackageName();
        String storeUrl = TransportHandler.getInstance(context).getStoreUrl();
        String appName = TransportHandler.getInstance(context).getWearAppName();

        XClockProduct.launchApp(context, packageName, appName, storeUrl);
    }

    /**
     * With an installed package it starts the app's launch intent. Otherwise it shows a toast and
     * opens the store page: storeUrl when given, or else a market URI built from the package name.
     * When no activity can handle that, it falls back to the web store page for the same package.
     */
    public static void launchApp(Context context, String packageName, String appName, String storeUrl) {
        PackageManager manager = context.getPackageManager();
        Resources res = context.getResources();

        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i != null) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        } else {
            Toast.makeText(context,
                    res.getString(R.string.toast_text_wear_not_installed, appName),
                    Toast.LENGTH_SHORT)
                    .show();
            try {
                // A null storeUrl selects the market scheme URI; a non-null one is used unchanged.
                String s = storeUrl == null ? "market://details?id="+packageName : storeUrl;
                // FLAG_ACTIVITY_NEW_TASK is added to both store intents, which lets them start
                // from a context that is not an activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(s))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Scans every stored row of the supported products and returns the first one whose
     * wearableNodeId equals nodeId, or null when none matches or the selection is unavailable.
     * nodeId must not be null because equals is called on it.
     */
    public static Device<XClockDeviceBundle> getXClockDeviceFromNodeId(Context c, String nodeId) {
        Device<XClockDeviceBundle> device = null;

        String selection = getDeviceSelectionString(c);
        String[] selectionArgs = getSupportedProductIds(c);

        if (selection == null || selectionArgs == null) {
            return device;
        }

        Cursor cursor = c.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                null,
                selection,
                selectionArgs,
                null);

        // The finally block closes the cursor on the early return from inside the loop as well as
        // after a full scan.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    device = Device.fromCursor(cursor, XClockDeviceBundle.class);
                    if (nodeId.equals(device.productBundle.wearableNodeId)) {
                        return device;
                    }
                    // Reset so that a full scan with no match ends with null instead of the last
                    // row read.
                    device = null;
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return device;
    }

    /**
     * Returns only the first row whose product is supported and whose product_specific_id matches
     * the given address, or null.
     */
    public static Device<XClockDeviceBundle> getXClockDevice(Context c, String bluetoothAddress) {
        Device device = null;
        String selection = getDeviceSelectionString(c);
        String[] supportedProductIds = getSupportedProductIds(c);

        if (selection == null || supportedProductIds == null) {
            return device;
        }

        // Worked example for two ids: the selection becomes "product_name IN (?, ?) AND
        // product_specific_id LIKE ?" and the arguments are [id1, id2, address]. The address goes
        // in as the LIKE pattern with no wildcards added.
        selection += " AND product_specific_id LIKE ?";
        String[] selectionArgs = new String[supportedProductIds.length + 1];

        // The ids fill the leading arguments in order, matching the IN placeholders. The address
        // takes the single extra slot at the end.
        System.arraycopy(supportedProductIds, 0, selectionArgs, 0, supportedProductIds.length);
        selectionArgs[selectionArgs.length - 1] = bluetoothAddress;

        Cursor cursor = c.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                null,
                selection,
                selectionArgs,
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                device = Device.fromCursor(cursor, XClockDeviceBundle.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return device;
    }

    /**
     * Describes the watch product for the onboarding list and always marks it as enabled.
     */
    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        OnboardBundle b = new OnboardBundle();
        b.description = c.getString(R.string.watch_product_description);
        b.name = c.getString(R.string.watch_product_name);
        b.iconResId = R.drawable.ic_xclock;
        b.enabled = true;
        return b;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context c) {
        return null;
    }

    @Override
    public BaseAddDeviceFragment getAddDeviceRootFragment() {
        // The fragment is created with this product's id so the add-device flow can tell which
        // product started it.
        return XClockAddDeviceFragment.newInstance(getId());
    }

    @Override
    public Device<?> getUniqueDevice(Context c) {
        return null;
    }

    @Override
    public String getHelpLink() {
        return "360";
    }

    @Override
    public void onSigninCompleted(Context c) {
        Log.d(TAG, "onSigninCompleted");
    }

    /**
     * Called after each save in registerDeviceInfo. While the serial number or the product name is
     * missing it only asks the proxy for the serial. Once both are present, it runs a
     * ProvisionCommand only when the sign-in configuration is set up and no deviceId has been
     * assigned yet. After a deviceId exists, further calls do nothing.
     */
    public static void provisionWatch(Context context, Device<XClockDeviceBundle> device) {
        if (TextUtils.isEmpty(device.productBundle.serialNum) ||
                TextUtils.isEmpty(device.productBundle.productName)) {
            Log.d(TAG, "provisionWatch - request serial");
            MotoProxyClient.sendSerialRequest(context);
        }
        else {
            Log.d(TAG, "provisionWatch - already have serial");

            if (LoopPreference.get().isCfgSetup(context, "SignInCfg")) {
                if (device.productBundle.deviceId == null) {
                    ProvisionCommand pc = new ProvisionCommand(context, device);
                    pc.execute();
                }
            }
        }
    }

    /**
     * Only launch intents carrying the watch-face companion configuration category are redirected.
     * They go to the home activity with the original action and extras copied over and the task
     * cleared. Any other intent yields null.
     */
    @Override
    public Intent getActivityIntentForLaunchIntent(Context c, Intent launchIntent) {
        Intent xclockIntent = null;
        // getCategories returns null when the intent has no categories, so it is checked before
        // contains.
        if (launchIntent.getCategories() != null && launchIntent.getCategories().contains("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION")) {
            xclockIntent = ComponentManager.getXclockHomeActivityIntent(c);
            xclockIntent.setAction(launchIntent.getAction());
            xclockIntent.putExtras(launchIntent);
            xclockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return xclockIntent;
    }

    /**
     * Pairing is always requested, with no fixed PIN and no extra Bluetooth profile proxies (both
     * getters below return null).
     */
    @Override
    public boolean shouldPair() {
        return true;
    }

    @Override
    public String getPairingPin() {
        return null;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return null;
    }
}
