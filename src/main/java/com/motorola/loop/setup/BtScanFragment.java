package com.motorola.loop.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.bluetooth.BTClassHelper;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopSpinnerFragment;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spinner fragment that asks the Bluetooth service to discover devices of a product and lists
 * the devices found, so that one of them can be added.
 */
public class BtScanFragment extends LoopSpinnerFragment {
    private static final String TAG = "LoopUI." + BtScanFragment.class.getSimpleName();

    private BluetoothAdapterDelegate mBtAdapter = new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());
    // data shown in the list
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private Context mAppContext;
    protected BaseAddDeviceFragment.OnAddDeviceListener mListener;
    private BtDeviceReceiver mBtDeviceReceiver = null;
    private SimpleAdapter mListAdapter;
    private Product mProduct;
    private boolean mScanFinished;

    public static BtScanFragment newInstance(String productId) {
        final BtScanFragment fragment = new BtScanFragment();
        final Bundle args = new Bundle();
        args.putString("product", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (BaseAddDeviceFragment.OnAddDeviceListener) activity;
            mAppContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The helpers below read mProduct, which onCreate has already set because onCreate runs
        // before onCreateView. Each container id must hold the button or view each helper looks
        // up.
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        setCancelListener(root, R.id.progress_container);
        setScanListener(root, R.id.empty_container);
        setFinishListener(root, R.id.found_one_container, R.id.list_container);
        setHelpListener(root, R.id.progress_container, R.id.empty_container);
        setProductImage(root, R.id.found_one_container, R.id.list_container);
        setSetupImageAndText(root, R.id.empty_container);
        setProductName(root, R.id.list_container);

        if (AppConstants.isDebug()) {
            setAddFakeListener(root, R.id.empty_container);
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // mListener is set in onAttach, which runs before onCreate, so it can resolve the
            // product id here. mProduct stays null when no arguments were given.
            mProduct = mListener.getProduct(getArguments().getString("product"));
        }

        final String[] from = {"title", "subtitle"};
        mListAdapter = new SimpleAdapter(getActivity(), data,
                R.layout.search_two_line_list, from, new int[] {
                        android.R.id.text1, android.R.id.text2
                });
        mListAdapter.setDropDownViewResource(R.layout.search_two_line_drop_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Discovery restarts on every resume unless mScanFinished is set. The matching stop is in
        // onPause, so no discovery runs while the fragment is paused.
        if (!mScanFinished) {
            scanDevices(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        scanDevices(false);
    }

    /**
     * Starts or stops discovery for mProduct. A non-null mBtDeviceReceiver is what marks a scan as
     * running, so repeated start or stop calls do nothing. Starting clears the list view and hides
     * the single-device view. Stopping shows the list, or the single-device view in its place when
     * exactly one device was found.
     */
    private void scanDevices(boolean enable) {
        Log.d(TAG, "scan enabled " + enable);
        if (enable && mBtDeviceReceiver == null) {

            final Activity activity = getActivity();
            if (activity != null) {
                final View singleView = activity.findViewById(R.id.found_one_container);

                /*
                 * Hide the spinner and the single device view, then slide in the search title.
                 */
                setSpinnerAdapter(null);
                setSpinnerShownNoAnimation(false);
                singleView.setVisibility(View.GONE);

                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
                final View searchTitle = activity.findViewById(R.id.search_title);
                searchTitle.startAnimation(animation);
            }

            // Nothing is registered or started without the application context, so
            // mBtDeviceReceiver stays null and a later call can try again.
            if (mAppContext != null) {
                mBtDeviceReceiver = new BtDeviceReceiver();
                LocalBroadcastManager.getInstance(mAppContext).registerReceiver(
                        mBtDeviceReceiver, mBtDeviceReceiver.getFilter());

                /*
                 * Register a receiver that stops the scan once the discovery task reports
                 * completion.
                 */
                BroadcastReceiver receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(this);

                        if (mBtDeviceReceiver != null) {
                            mScanFinished = true;
                        }
                        scanDevices(false);
                    }
                };
                // The completion filter is for the same action as the start intent below. The two
                // must match, or the scan is never stopped by completion.
                IntentFilter intentFilter = BluetoothServiceActions.getTaskCompleteIntentFilter(
                        "com.motorola.loop.bluetoothservice.action.START_DISCOVERY");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                        intentFilter);

                Intent startScan = new Intent();
                startScan.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                startScan.setAction("com.motorola.loop.bluetoothservice.action.START_DISCOVERY");
                startScan.putExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_PRODUCT",
                        mProduct.getId());
                startScan.putExtra("priority", 50);
                getActivity().startService(startScan);
            }

            Log.d(TAG, "Start scan");
        } else if (!enable && mBtDeviceReceiver != null) {

            final Activity activity = getActivity();
            if (activity != null) {
                final View singleView = activity.findViewById(R.id.found_one_container);
                final View listView = activity.findViewById(R.id.list_container);

                setSpinnerAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();

                if (data.size() == 1) {
                    singleView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                    final String title = mProduct.getFriendlyName(mAppContext);
                    final TextView textDeviceId =
                            (TextView) singleView.findViewById(R.id.text_device_id);
                    textDeviceId.setText(title);
                } else {
                    singleView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            // The found-device receiver is only unregistered when the application context is set.
            // The field is cleared here too, so the next start registers a fresh receiver.
            if (mAppContext != null) {
                Intent stopScan = new Intent();
                stopScan.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                stopScan.setAction("com.motorola.loop.bluetoothservice.action.STOP_DISCOVERY");
                stopScan.putExtra("priority", 50);
                mAppContext.startService(stopScan);

                LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mBtDeviceReceiver);
                mBtDeviceReceiver = null;
            }

            Log.d(TAG, "Stop scan");
        }
    }

    /**
     * Only position is used, and parent and view may be null because the finish button passes null
     * for both. The chosen device is saved with setup turned off and its friendly name before any
     * service call. Then the listener is told the device is added.
     */
    public void onSpinnerItemClick(Spinner parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> datum =
                (HashMap<String, Object>) mListAdapter.getItem(position);

        final BluetoothDeviceDelegate btDevice = (BluetoothDeviceDelegate) datum.get(
                "android.bluetooth.device.extra.DEVICE");
        // RSSI is stored as a Short by the receiver, so this unboxing cast holds for every entry
        // it added.
        final short rssi = (Short) datum.get("android.bluetooth.device.extra.RSSI");
        byte[] scanRecord = (byte[]) datum.get("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD");

        final String deviceId = btDevice.getAddress();

        final Bundle extras = new Bundle();
        extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", btDevice);
        extras.putShort("android.bluetooth.device.extra.RSSI", rssi);
        extras.putByteArray("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

        final Device<?> device = mProduct.registerDeviceInfo(getActivity(), deviceId, extras);

        device.setupRequired = false;
        setNewName(device, mProduct);
        device.save(getActivity(), "setup_required", "friendly_name");

        // The order of service calls depends on the product type. A BLE product connects over GATT
        // first and then pairs, with priority 50. A classic Bluetooth product pairs first and then
        // connects, and sends no priority extra. BleEnabled is checked first, so a product that is
        // both takes the BLE path.
        if (mProduct instanceof BleEnabled) {
            Intent connectDevice = new Intent();
            connectDevice.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            connectDevice.setAction("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
            connectDevice.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            connectDevice.putExtra("priority", 50);
            connectDevice.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    GattEnabled.class);
            getActivity().startService(connectDevice);

            Intent pairDevice = new Intent();
            pairDevice.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            pairDevice.setAction("com.motorola.loop.bluetoothservice.action.PAIR_DEVICE");
            pairDevice.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            pairDevice.putExtra("priority", 50);
            getActivity().startService(pairDevice);
        } else if (mProduct instanceof BluetoothEnabled) {
            Intent pairDevice = new Intent();
            pairDevice.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            pairDevice.setAction("com.motorola.loop.bluetoothservice.action.PAIR_DEVICE");
            pairDevice.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            getActivity().startService(pairDevice);

            Intent connectDevice = new Intent();
            connectDevice.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            connectDevice.setAction("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
            connectDevice.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            connectDevice.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    BluetoothEnabled.class);
            getActivity().startService(connectDevice);
        }

        mListener.onAddDeviceFinished(device);
    }

    /**
     * Constructs a user-readable name for the added device.
     *
     * @param device
     *            the device to name
     * @param product
     *            the product of the device
     */
    protected void setNewName(Device<?> device, Product product) {
        // An existing friendly name is kept. Otherwise the product name is used, and it is
        // combined with the user's name through R.string.text_usernames_device when a user name is
        // set.
        final String givenName = MotoId.getUserName(getActivity());
        String text = device.friendlyName;

        /*
         * If the device already has a friendly name set, we don't
         * want to override it.
         */
        if (TextUtils.isEmpty(text)) {
            text = product.getFriendlyName(getActivity());

            if (!TextUtils.isEmpty(givenName)) {
                    final Resources res = getActivity().getResources();
                    // The user name is the first format argument and the product name the second.
                    text = String.format(res.getString(R.string.text_usernames_device), givenName, text);
            }
        }

        device.friendlyName = text;
    }

    /**
     * Cancel button + logic/listener.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the button to set the
     *            {@link View.OnClickListener} upon
     */
    private void setCancelListener(View root, int... ids) {
        final View.OnClickListener cancelButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        };

        // Every id must name a view that holds R.id.button_cancel, or the lookup result is null
        // and setting the listener throws.
        for (int id : ids) {
            View container = root.findViewById(id);
            View cancel = container.findViewById(R.id.button_cancel);
            cancel.setOnClickListener(cancelButtonListener);
        }
    }

    /**
     * Scan button + logic/listener.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the button to set the
     *            {@link View.OnClickListener} upon
     */
    private void setScanListener(View root, int... ids) {
        final View.OnClickListener scanButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A manual rescan clears mScanFinished so the next resume also scans again.
                mScanFinished = false;
                scanDevices(true);
            }
        };

        for (int id : ids) {
            View container = root.findViewById(id);
            View scan = container.findViewById(R.id.button_scan);
            scan.setOnClickListener(scanButtonListener);
        }
    }

    /**
     * "Pretend" to add a device, only for debug purposes.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the button to set the
     *            {@link View.OnClickListener} upon
     */
    private void setAddFakeListener(View root, int... ids) {
        /*
         * This OnClickListener creates a fake, unpaired device and
         * adds it to the database, ultimately calling onAddDeviceFinished.
         */
        final View.OnClickListener addFakeListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Bundle extras = new Bundle();
                extras.putString("com.motorola.loop.extra.FAKE_DEVICE", "filler");

                final Device<?> device = mProduct.registerDeviceInfo(getActivity(), "00:00:00:00:00:00", extras);
                device.save(getActivity());
                device.productSpecificId = BTClassHelper.longToMacAddress(device._id);
                device.save(getActivity());

                mListener.onAddDeviceFinished(device);
            }

        };

        for (int id : ids) {
            final View container = root.findViewById(id);
            final View addFakeBtn = container.findViewById(R.id.button_addfake);

            addFakeBtn.setOnClickListener(addFakeListener);
            // The button and its spacer start hidden in the layout and are only shown in debug
            // builds.
            addFakeBtn.setVisibility(View.VISIBLE);

            final View space = container.findViewById(R.id.space_addfake);
            space.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "Finish" button that completes the setup with the selected device.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the button to set the
     *            {@link View.OnClickListener} upon
     */
    private void setFinishListener(View root, int... ids) {
        final View.OnClickListener finishListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing happens when no item is selected.
                final int index = getSelectedItemPosition();
                if (index != AdapterView.INVALID_POSITION) {
                    onSpinnerItemClick(null, null, index, 0);
                }
            }
        };

        for (int id : ids) {
            final View container = root.findViewById(id);
            final View finish = container.findViewById(R.id.button_finish);
            finish.setOnClickListener(finishListener);
        }
    }

    /**
     * Help button.  Opens the help link of the product.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the button to set the
     *            {@link View.OnClickListener} upon
     */
    private void setHelpListener(View root, int... ids) {
        final View.OnClickListener helpListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WebViewActivity.startHelpActivity(getActivity(), mProduct.getHelpLink());
            }
        };

        for (int id : ids) {
            final View container = root.findViewById(id);
            final View help = container.findViewById(R.id.button_help);
            help.setOnClickListener(helpListener);
        }
    }

    /**
     * Set the product image in the {@link View}.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the {@link ImageView} for the product image
     */
    private void setProductImage(View root, int... ids) {
        for (int id : ids) {
            final View container = root.findViewById(id);
            final ImageView productImage = (ImageView)container.findViewById(R.id.product_image);
            productImage.setImageResource(mProduct.getImageId(null));
        }
    }

    /**
     * Set the product setup image/text in the {@link View}.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the {@link ImageView} for the instructional setup
     *            image
     */
    private void setSetupImageAndText(View root, int... ids) {
        for (int id : ids) {
            final View container = root.findViewById(id);
            final ImageView productImage =
                    (ImageView) container.findViewById(R.id.product_assist_image);
            // Image and text both come from the product's onboard bundle.
            productImage.setImageResource(mProduct.getOnboardBundle(getActivity()).setupImage);

            final TextView productDescription =
                    (TextView) container.findViewById(R.id.product_assist_text);
            productDescription.setText(mProduct.getOnboardBundle(getActivity()).setupDescription);
        }
    }

    /**
     * Set the product name into the given {@link View}s.
     *
     * @param root
     *            The root view containing the given vararg ids
     * @param ids
     *            Zero or more views that contain the {@link TextView} to set the Product name upon
     */
    private void setProductName(View root, int... ids) {
        for (int id : ids) {
            final View container = root.findViewById(id);
            final TextView link = (TextView) container.findViewById(R.id.text_choose_device);
            final Resources res = getActivity().getResources();

            final String text = String.format(res.getString(R.string.text_choose_one_device),
                    mProduct.getFriendlyName(getActivity()));
            link.setText(text);
        }
    }

    /**
     * Orders devices closest first, then by name, then by address. RSSI is grouped into three
     * bands rather than compared raw, so within a band the order stays alphabetical while readings
     * change. For example, -50 gives 1 and -60 gives 2, so -50 sorts before -60, but -56 and -69
     * are both 2 and tie.
     */
    private Comparator<Map<String, Object>> mDatumComparator = new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            int retval =
                    rssiValue(lhs.get("android.bluetooth.device.extra.RSSI")).compareTo(
                            rssiValue(rhs.get("android.bluetooth.device.extra.RSSI")));
            if (retval == 0) {
                retval = strCompare(lhs.get("name"), rhs.get("name"));
            }
            if (retval == 0) {
                retval = strCompare(lhs.get("address"), rhs.get("address"));
            }
            return retval;
        }

        // The value must be a boxed Short, which is what the receiver stores. An Integer here
        // would throw ClassCastException. The bands are below -70, then below -55, then the rest.
        // They match the far, nearby and very close labels the receiver picks.
        private Integer rssiValue(Object rssi) {
            short dist = (Short) rssi;
            return dist < -70 ? 3
                    : dist < -55 ? 2
                            : 1;
        }

        // A null name or address counts as the empty string, so unnamed devices sort before named
        // ones. Case is ignored.
        private int strCompare(Object s1, Object s2) {
            return Strings.nullToEmpty((String) s1).compareToIgnoreCase(
                    Strings.nullToEmpty((String) s2));
        }

    };

    /***
     * Listener for Bluetooth Device found broadcasts
     ***/
    private class BtDeviceReceiver extends BroadcastReceiver {
        // return the filter for the BLE and Bluetooth device found intents
        public IntentFilter getFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.loop.bluetoothservice.action.BLE_FOUND");
            intentFilter.addAction("com.motorola.loop.bluetoothservice.action.BT_FOUND");

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * Called when Bluetooth devices are found; updates the list with device name
             * and signal strength.
             */

            BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
            // A missing RSSI extra becomes -100, which falls in the far band.
            short rssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI",
                    (short) -100);

            byte[] scanRecord = intent.getByteArrayExtra("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD");

            // update the device signal strength if it's already in the list
            Map<String, Object> datum = null;
            // Devices are matched by address, so a repeat broadcast for a known device only
            // refreshes its RSSI and scan record and never adds a second row. Such an update keeps
            // its place in the list and its subtitle.
            for (Map<String, Object> search : data) {
                if (search.get("address").equals(device.getAddress())) {
                    Log.d(TAG, "Updated");
                    datum = search;
                    datum.put("android.bluetooth.device.extra.RSSI", rssi);
                    datum.put("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
                    break;
                }
            }
            // add the device to the BtScanFragment's list
            if (datum == null) {
                Log.d(TAG, "Added");
                String title = device.getName();
                if (TextUtils.isEmpty(title)) {
                    title = "(" + getString(R.string.no_name) + ")";
                }

                if (AppConstants.isDebug()) {
                    String addressTail = device.getAddress();
                    // Appends the last two characters of the address so devices with the same name
                    // can be told apart, for example "AA:BB:CC:DD:EE:FF" gives "(FF)". The address
                    // must be at least two characters long.
                    addressTail = addressTail.substring(addressTail.length() - 2);
                    title += " (" + addressTail + ")";
                }

                final String subtitle = getString(R.string.far);
                final String signalStrength;
                // The same thresholds as rssiValue, so the label and the sort band always agree.
                if (rssi < -70) {
                    signalStrength = getString(R.string.far);
                } else if (rssi < -55) {
                    signalStrength = getString(R.string.nearby);
                } else {
                    signalStrength = getString(R.string.very_close);
                }

                datum = new HashMap<String, Object>();
                datum.put("address", device.getAddress());
                datum.put("android.bluetooth.device.extra.DEVICE", device);
                datum.put("name", device.getName());
                datum.put("android.bluetooth.device.extra.RSSI", rssi);
                datum.put("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
                datum.put("title", title);
                datum.put("subtitle", signalStrength);
                data.add(datum);
                // The list is sorted again after every add so the adapter always sees the order of
                // mDatumComparator.
                Collections.sort(data, mDatumComparator);

                Log.d(TAG, "Device count: " + data.size());

                // Update number of found devices.
                final View searchView = getActivity().findViewById(R.id.progress_container);
                final TextView foundDevices =
                        (TextView) searchView.findViewById(R.id.text_number_of_found_devices);
                final Resources res = getResources();
                // The count picks the plural form and is also the first format argument. The
                // product name is the second.
                final String text = res.getQuantityString(R.plurals.text_number_of_found_device,
                        data.size(), data.size(), mProduct.getFriendlyName(getActivity()));
                foundDevices.setText(text);

                final Animation animation =
                        AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                foundDevices.startAnimation(animation);
            }
        }
    }
}
