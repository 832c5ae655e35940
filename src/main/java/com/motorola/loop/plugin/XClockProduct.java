/*
 * Plugs a watch into the host app as a product with the id "moto360": it decides which discovered
 * Bluetooth devices belong to it, turns them into stored devices, and supplies the detail cards,
 * options menu, summary row and onboarding data for them. Requests to the watch go out as data-map
 * paths through MotoProxyHelper. provisionWatch drives setup in two stages, first asking for the
 * serial while none is stored and then, once a serial exists and the SignInCfg setup is done,
 * running a ProvisionCommand for watches still lacking a deviceId. Static helpers query the device
 * provider by product name for callers that hold no instance.
 */
package com.motorola.loop.plugin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.GenericBluetoothDevice;
import com.motorola.loop.cards.BTDeviceHeaderCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.plugin.ble.BTOptionsMenuCallBack;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.setup.BaseSetupFragment;
import com.motorola.loop.setup.BaseSummaryView;
import com.motorola.loop.setup.PageProductFragment;
import com.motorola.loop.util.LoopPreference;
import com.motorola.motoproxylib.MotoProxyHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class XClockProduct implements Product {
    private static final String TAG = XClockProduct.class.getSimpleName();

    /**
     * Product-specific data stored with each Device; provisionWatch reads serialNum and deviceId,
     * where null means not yet known, and getXClockDeviceFromNodeId matches on wearableNodeId.
     */
    public static class XClockDeviceBundle implements Serializable {
        public boolean isProfileUpdate;
        public String deviceId;
        public String wearableNodeId;
        public String serialNum;
    }

    // this is the Bluetooth UUID of the XClock watch
    public static final ParcelUuid UUID_MOTO_360 = ParcelUuid.fromString("f8385360-cc14-11e3-92c7-0002a5d5c51b");

    /**
     * mContext backs resource strings, new cards and provisioning; mContentResolver is taken once
     * from it for the device deletes and saves.
     */
    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * Adding a watch goes through XClockAddDeviceFragment, which only hands off to the Android
     * Wear app and closes.
     */
    @Override
    public Fragment getAddDeviceRootFragment() {
        return new XClockAddDeviceFragment();
    }

    /**
     * Options menu for the device detail view: items the base class handles are left to it, while
     * connect and disconnect only open a dialog offering to launch the Android Wear app, since
     * this class makes no connection itself.
     */
    private class WatchOptionsCallback extends BTOptionsMenuCallBack {

        public WatchOptionsCallback(Device<?> d, Product p, Context context) {
            super(d, p, context);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
            inflator.inflate(R.menu.detail_options_menu, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // A true result means the base class already handled the item, so no dialog is shown
            // and true is returned; an unknown id falls through to false so other handlers can
            // take it.
            boolean result = super.onOptionsItemSelected(item);

            if (!result) {
                if (item.getItemId() == R.id.action_connect) {
                    showAndroidWearDialog(
                            mActivityContext.getString(R.string.dialog_text_android_wear_connect),
                            mActivityContext);
                } else if (item.getItemId() == R.id.action_disconnect) {
                    showAndroidWearDialog(
                            mActivityContext.getString(R.string.dialog_text_android_wear_disconnect),
                            mActivityContext);
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onPrepareOptionsMenu(Device<?> d,  Menu menu) {
            MenuItem connect = menu.findItem(R.id.action_connect);
            MenuItem disconnect = menu.findItem(R.id.action_disconnect);
            // If the inflated menu lacks either item, visibility is left untouched rather than
            // touching a null item.
            if ((connect == null) || (disconnect == null)) {
                return;
            }
            // Only CONNECTED offers disconnect; every other state offers connect, so exactly one
            // of the two items is visible.
            if (d.connectionState == ConnectionState.CONNECTED) {
                connect.setVisible(false);
                disconnect.setVisible(true);
            } else {
                connect.setVisible(true);
                disconnect.setVisible(false);
            }
        }
    }

    /**
     * create a new instance of the XClockProduct
     * @param context - Context to use for this XClockProduct instance
     */
    public XClockProduct(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * ask the watch for it's battery life
     */
    public static void sendBatteryRequest(Context context) {
        // Uri.Builder.appendPath adds a leading slash, so the data path becomes
        // "/com.motorola.loop.battery"; the data map stays empty, so the path alone names the
        // request.
        Uri.Builder path = new Uri.Builder();
        path.appendPath("com.motorola.loop.battery");
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path.build().getPath());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        MotoProxyHelper.getInstance(context).sendMessage(request, null);
    }

    /**
     * ask the watch serial number
     */
    public static void sendSerialRequest(Context context) {
        // Same shape as sendBatteryRequest with the "/com.motorola.loop.serial" path;
        // provisionWatch sends it while a watch has no serialNum stored.
        Uri.Builder path = new Uri.Builder();
        Log.d(TAG, "send the message");
        path.appendPath("com.motorola.loop.serial");
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path.build().getPath());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        MotoProxyHelper.getInstance(context).sendMessage(request, null);
    }

    /**
     * unique identifier for this product
     * @return String representing this product
     */
    @Override
    public String getId() {
        // clearDevices and registerDeviceInfo use this id as the product name, and the static
        // queries below repeat the literal "moto360", so they must change together.
        return "moto360";
    }

    /**
     * human readable name, might be displayed to the user.
     * @return String that is human understandable
     */
    @Override
    public String getFriendlyName() {
        return mContext.getString(R.string.watch_product_name);
    }

    /**
     * Does this product want to be shown to the user?
     * @return always true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Return the permissions requested by this product
     * @return set of permissions needed
     */
    @Override
    public EnumSet<PrivacyPermission> getPermissions() {
        return EnumSet.of(PrivacyPermission.ACCOUNTS, PrivacyPermission.BLUETOOTH,
                PrivacyPermission.LOCATION, PrivacyPermission.BIOMETRICS,
                PrivacyPermission.NETWORK);
    }

    /**
     * Builds a device of this product from the current cursor row
     * @return device read from the cursor
     */
    @Override
    public Device getDevice(Cursor c) {
        return Device.fromCursor(c, XClockDeviceBundle.class);
    }

    /**
     * Deletes all stored devices of this product
     */
    @Override
    public void clearDevices() {
        // Deletes every stored row whose product_name equals this product's id, leaving other
        // products' devices alone.
        String where = "product_name=?";
        String[] selectionArgs = { getId() };

        mContentResolver.delete(DeviceContentProvider.DEVICES_URI, where, selectionArgs);
    }

    /**
     * asks product if it wants to use a particular device
     * @param deviceId unique device identifier
     * @param discoveryBundle what was previously discovered
     * @return results of the inquiry
     */
    @Override
    public Product.DeviceRegisterResult isDeviceProductMatch(String deviceId,
            Bundle discoveryBundle) {
        // Returns Error only when the discovery bundle has no Bluetooth delegate. Otherwise the
        // name is checked first, so "Moto 360 AB12" matches by its prefix; a device with another
        // or no name still matches when any advertised UUID equals UUID_MOTO_360, and NoMatch
        // comes only after both tests fail.
        BluetoothDeviceDelegate deviceDelegate =
                BluetoothDeviceDelegate.get(discoveryBundle);

        if (deviceDelegate == null) { // cannot make a match without Bluetooth info
            return DeviceRegisterResult.Error;
        }

        String deviceName = deviceDelegate.getName();
        if ((deviceName != null) && deviceName.startsWith("Moto 360")) {
            return DeviceRegisterResult.Match;
        }

        // A null UUID list skips the loop and leads straight to NoMatch.
        if (deviceDelegate.getUuids() != null) {
            for (ParcelUuid uuid : deviceDelegate.getUuids()) {
                if (UUID_MOTO_360.equals(uuid)) {
                    return DeviceRegisterResult.Match;
                }
            }
        }

        return DeviceRegisterResult.NoMatch;
    }

    /**
     * For devices obtained from other source containers, we will disambiguate here.
     * @param deviceId unique identifier (based on source container semantics)
     * @param discoveryBundle optional information
     * @return Possibly a new Device, possibly one to be merged with an existing
     */
    @Override
    public Device<?> registerDeviceInfo(String deviceId, Bundle discoveryBundle) {
        com.motorola.loop.util.Log.v(TAG, "registerDeviceInfo: " + deviceId);
        // Returns null when the bundle has no Bluetooth delegate or the device is unpaired;
        // otherwise it returns the device after saving it.
        Device device = null;

        BluetoothDeviceDelegate deviceDelegate =
                BluetoothDeviceDelegate.get(discoveryBundle);

        if (deviceDelegate == null) {
            device = null;
        } else {
            // Build a device from the discovery info if we don't know about it
            device = GenericBluetoothDevice.getGenericBluetoothDevice(mContext, getId(), deviceId,
                    discoveryBundle, XClockDeviceBundle.class);

            // The discovery action refreshes connectionState: ACL connected sets CONNECTED, ACL
            // disconnected sets DISCONNECTED, and any other or missing action keeps the state the
            // factory built.
            String action = discoveryBundle.getString("discovery_action");

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                device.connectionState = ConnectionState.CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                device.connectionState = ConnectionState.DISCONNECTED;
            }

            // An unpaired device is deleted from storage and null is returned; otherwise
            // provisionWatch runs with the updated connection state and the device is saved
            // afterwards.
            if (device.pairState == PairState.UNPAIRED) {
                device.delete(mContentResolver);
                device = null;
            } else {
                provisionWatch(mContext, device);
                device.save(mContentResolver);
            }
        }

        return device;
    }

    /**
     * The header card of the detail view for a specific device
     * @param d device selected
     * @return header card for the device
     */
    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> d, Context c) {
        // The card is built on the product context while the activity context c is handed over
        // separately; its id comes from the device row id, so d._id must be set.
        BTDeviceHeaderCard productDetailHeader = new BTDeviceHeaderCard(mContext);
        productDetailHeader.setId(d._id.intValue());
        productDetailHeader.setDevice(d);
        productDetailHeader.setProduct(this);
        productDetailHeader.setActivityContext(c);
        return productDetailHeader;

    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context c) {
        com.motorola.loop.util.Log.d(TAG, "getDeviceDetailCards");
        // Every call builds a new location card, while the watch face, data and profile cards come
        // from getInstance keyed by the device row id.
        ArrayList<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();

        XClockLocationCard locationDetailCard = new XClockLocationCard(mContext);
        locationDetailCard.setDevice(device);
        locationDetailCard.setProduct(this);
        locationDetailCard.setActivityContext(c);

        DeviceWatchLaunchEditorCard watchfaceCard = DeviceWatchLaunchEditorCard.getInstance(mContext,
                device._id.intValue());
        watchfaceCard.setDevice(device);
        watchfaceCard.setProduct(this);
        DeviceOmniDataHandlerCard omniDataChooserCard = DeviceOmniDataHandlerCard.getInstance(mContext,
                device._id.intValue());
        omniDataChooserCard.setDevice(device);
        omniDataChooserCard.setProduct(this);

        DeviceOmniUserProfileCard profileCard = DeviceOmniUserProfileCard.getInstance(
                mContext, device._id.intValue());
        profileCard.setDevice(device);
        profileCard.setProduct(this);


        // Returned in this order: watch face editor, user profile, then location.
        cards.add(watchfaceCard);
        cards.add(profileCard);
        cards.add(locationDetailCard);

        return cards;
    }

    @Override
    public List<BaseSetupFragment> getDeviceSetupCards(Device<?> device) {
        ArrayList<BaseSetupFragment> cards = new ArrayList<BaseSetupFragment>();
        // Setup consists of one page, a PageProductFragment created by class name through
        // Fragment.instantiate and cast to BaseSetupFragment.
        BaseSetupFragment product = (BaseSetupFragment)
                Fragment.instantiate(mContext, PageProductFragment.class.getName());
        cards.add(product);

        return cards;
    }

    /**
     * The key for finding the image resource
     * @return the key for managing the image for the given product
     */
    @Override
    public int getImageId() {
        return R.drawable.xclock;
    }

    /** A call back for configuation of the Options menu for the detail view */
    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> d, Context c) {
        // A new callback is made for each call, bound to this device, this product and the given
        // context.
        return (OptionsMenuCallBack) new WatchOptionsCallback(d, this, c);
    }

    /** A summary of the product for the Summary List */
    @Override
    public BaseSummaryView getDeviceSummary(Device<?> device, BaseSummaryView.NextFlowListener flowListener) {
        // The flow listener is set after construction; XClockSummaryView checks it for null before
        // each use.
        BaseSummaryView summary = new XClockSummaryView(mContext, device, this);
        summary.setFlowListener(flowListener);
        return summary;
    }

    /**
     * Returns the information needed to onboard this product
     * @return onboarding information for this product
     */
    @Override
    public Product.OnboardBundle getOnboardBundle() {
        // Onboarding offers the product as enabled, with the same name resource getFriendlyName
        // uses.
        Product.OnboardBundle onboardBundle = new OnboardBundle();

        onboardBundle.description = mContext.getString(R.string.watch_product_description);
        onboardBundle.name = mContext.getString(R.string.watch_product_name);
        onboardBundle.iconResId = R.drawable.ic_xclock;
        onboardBundle.enabled = true;

        return onboardBundle;
    }

    /**
     * Ring-Phone is not supported by this product.
     * @return null
     */
    @Override
    public RingPhoneBundle getRingPhoneBundle() {
        return null;
    }

    @Override
    public Device<?> getUniqueDevice() {
        return null;
    }

    @Override
    public EnumSet<Enabler> getEnablers() {
        return EnumSet.of(Enabler.BLUETOOTH);
    }

    @Override
    public String getHelpLink() {
        return "360";
    }

    /**
     * Builds and shows the dialog on the given context, which must be able to host a dialog; Open
     * launches the Android Wear app with the product's mContext instead and then cancels, and
     * Cancel only closes it.
     */
    private void showAndroidWearDialog(String s, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(R.string.dialog_title_android_wear);

        // set dialog message
        alertDialogBuilder.setMessage(s)
            .setPositiveButton(R.string.button_android_wear_open, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchAndroidWearApp(mContext);
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.button_android_wear_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Starts the Android Wear app when the package manager has a launch intent for it. Otherwise
     * it shows a short toast and opens the app's store listing, first through the market: scheme
     * and, if no activity handles that, through the web store page.
     */
    protected static void launchAndroidWearApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent wearableIntent = packageManager.getLaunchIntentForPackage(
                "com.google.android.wearable.app");

        if (wearableIntent != null) {
            wearableIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(wearableIntent);
        } else{
            Toast.makeText(context, R.string.toast_text_android_wear_not_installed, Toast.LENGTH_SHORT).show();
            try {
                // FLAG_ACTIVITY_NEW_TASK is added to both store intents so they can start from a
                // context that is not an activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.wearable.app"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                Intent store = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.wearable.app"));
                context.startActivity(store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Scans every moto360 row in cursor order and returns the first whose wearableNodeId equals
     * nodeId, or null when none does or the query gives no cursor; nodeId must not be null, and
     * the finally block closes the cursor even on the early return.
     */
    public static Device<XClockProduct.XClockDeviceBundle> getXClockDeviceFromNodeId(
            ContentResolver cr, String nodeId) {
        String whereClause = "product_name=?";
        String[] selectionArgs = { "moto360" };

        Cursor c = cr.query(DeviceContentProvider.DEVICES_URI, null, whereClause,
                selectionArgs, null);

        try {
            if (c != null && c.moveToFirst()) {
                do {
                    Device<XClockDeviceBundle> d = Device.fromCursor(c, XClockDeviceBundle.class);
                    if (nodeId.equals(d.productBundle.wearableNodeId)) {
                        return d;
                    };
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
    /**
     * Returns the first moto360 row whose product_specific_id matches address, which is passed
     * unchanged as the LIKE pattern, so "%" or "_" in it act as wildcards; with no match it
     * returns a blank device instead of null.
     */
    public static Device<XClockDeviceBundle> getXClockDevice(ContentResolver cr, String address) {
        Device<XClockDeviceBundle> xClock = null;

        String whereClause = "product_name=? AND product_specific_id LIKE ?";
        String[] selectionArgs = { "moto360", address };

        Cursor c = cr.query(DeviceContentProvider.DEVICES_URI, null, whereClause,
                selectionArgs, null);

        try {
            if (c != null && c.moveToFirst()) {
                xClock = Device.fromCursor(c, XClockDeviceBundle.class);

            } else {

                // no stored watch: return an empty device
                xClock = new Device<XClockDeviceBundle>();
                // All three bundles are created so callers can set fields such as
                // productBundle.serialNum without a null check.
                xClock.fastBundle = new FastBundle();
                xClock.slowBundle = new SlowBundle();
                xClock.productBundle = new XClockDeviceBundle();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return xClock;
    }

    /**
     * This method will be called after sign in process is complete.
     */
    @Override
    public void onSigninCompleted() {
        // Asks for battery status once, then runs provisionWatch on every stored watch, so watches
        // that already have a serial but no deviceId get another provisioning attempt.
        com.motorola.loop.util.Log.d(TAG, "onSigninCompleted");
        sendBatteryRequest(mContext);
        List<Device<XClockProduct.XClockDeviceBundle>>watchList = getXClockDevices(mContentResolver);
        for (Device<XClockProduct.XClockDeviceBundle>watch: watchList) {
            provisionWatch(mContext, watch);
        }
    }

    // should be called on device discoverd and signin completed
    public static void provisionWatch(Context context, Device<XClockDeviceBundle> xClock) {

        // Three outcomes: a null serialNum sends only a serial request; a serial with a null
        // deviceId runs a ProvisionCommand if the SignInCfg setup is done; a serial with a
        // deviceId does nothing. xClock and its productBundle must not be null.
        if (xClock.productBundle.serialNum == null) {
            com.motorola.loop.util.Log.d(TAG, "provisionWatch - request serial");
            sendSerialRequest(context);
        } else {
            com.motorola.loop.util.Log.d(TAG, "provisionWatch - already have serial");
            if (LoopPreference.isCfgSetup(context, "SignInCfg")
                    && xClock.productBundle.deviceId == null) { // need to provision this watch
                ProvisionCommand pc = new ProvisionCommand(context, xClock);
                pc.execute();
            }
        }
    }

    public static List<Device<XClockProduct.XClockDeviceBundle>>getXClockDevices(
            ContentResolver cr) {
        // Returns every moto360 device in cursor order, as an empty list, never null, when there
        // are none or the query gives no cursor.
        String whereClause = "product_name=?";
        String[] selectionArgs = { "moto360" };

        Cursor c = cr.query(DeviceContentProvider.DEVICES_URI, null, whereClause,
                selectionArgs, null);

        ArrayList<Device<XClockDeviceBundle>>devices = new ArrayList<Device<XClockDeviceBundle>>();

        try {
            if (c != null && c.moveToFirst()) {
                do {
                    Device<XClockProduct.XClockDeviceBundle> xClockDevice = Device.fromCursor(c, XClockDeviceBundle.class);
                    devices.add(xClockDevice);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return devices;
    }

}
