/*
 * Scans for Bluetooth LE devices that match one product, lists them nearest first, and registers
 * the one the user picks. scanDevices starts a scan when the fragment resumes and ends it on pause
 * or after seven seconds. ScanCallback filters each result on the UI thread into the shared data
 * list that backs mListAdapter. When the scan ends the list is handed to the spinner, and the
 * finish button passes the selection to onSpinnerItemClick, which saves the device, starts the
 * service heartbeat and reports to the host. The host activity must implement OnAddDeviceListener,
 * which supplies the product in onCreate.
 */
package com.motorola.loop.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopSpinnerFragment;
import com.motorola.loop.util.UserName;
import com.motorola.loop.util.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanFragment extends LoopSpinnerFragment {

    private static final String TAG = "LoopUI." + BleScanFragment.class.getSimpleName();
    private Product mProduct;
    private SimpleAdapter mListAdapter;
    /**
     * Non-null exactly while a scan is running; scanDevices uses it as the running flag, so
     * repeated start or stop calls do nothing.
     */
    private ScanCallback mLeScanCallback;
    AnimationDrawable mAnimationDrawable;
    /**
     * Created with the fragment on the thread that builds it, so the scan timeout is delivered on
     * that thread's looper.
     */
    Handler mHandler = new Handler();
    private BluetoothAdapterDelegate mBtAdapter =
            new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());

    /**
     * Rows shown by mListAdapter, one per device address; each map holds the address, device,
     * name, RSSI, scan record, title and subtitle keys, and is only changed on the UI thread.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Orders rows by signal bucket, then by name, then by address; both strings compare
     * case-insensitively with null treated as empty.
     */
    private Comparator<Map<String, Object>> mDatumComparator =
            new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                    int retval = rssiValue(lhs.get(BluetoothDevice.EXTRA_RSSI))
                            .compareTo(rssiValue(rhs.get(BluetoothDevice.EXTRA_RSSI)));
                    if (retval == 0) {
                        retval = strCompare(lhs.get("name"), rhs.get("name"));
                    }
                    if (retval == 0) {
                        retval = strCompare(lhs.get("address"), rhs.get("address"));
                    }
                    return retval;
                }

                // Buckets: -80 gives 3, -60 gives 2 and -50 gives 1, so a -50 row sorts ahead of a
                // -60 row whatever their names.
                private Integer rssiValue(Object rssi) {
                    int dist = (Integer) rssi;
                    // Closer devices get a lower rank and sort first
                    return dist < -70 ? 3 : (dist < -55 ? 2 : 1);
                }

                private int strCompare(Object s1, Object s2) {
                    return Strings.nullToEmpty((String) s1).compareToIgnoreCase(
                            Strings.nullToEmpty((String) s2));
                }
            };

    /**
     * Set by the scan timeout so onResume does not rescan after a completed scan; the scan button
     * clears it again.
     */
    private boolean mScanFinished;
    protected BaseAddDeviceFragment.OnAddDeviceListener mListener;

    /**
     * The product id is kept in the arguments so onCreate can resolve it again when the fragment
     * is recreated.
     */
    public static BleScanFragment newInstance(String productId) {
        BleScanFragment fragment = new BleScanFragment();
        Bundle args = new Bundle();
        args.putString("product", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener must be set here because onCreate, which runs after onAttach, uses it to
        // resolve the product.
        try {
            mListener = (BaseAddDeviceFragment.OnAddDeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Each helper looks up every given container in root and wires the matching child button;
        // one listener instance is shared by all those containers.
        setCancelListener(root, R.id.progress_container);
        setScanListener(root, R.id.empty_container);
        setFinishListener(root,  R.id.found_one_container, R.id.list_container);
        setHelpListener(root,
                R.id.progress_container,
                R.id.found_one_container,
                R.id.list_container,
                R.id.empty_container);

        setProductImage(root, R.id.found_one_container, R.id.list_container);
        setProductName(root, R.id.list_container);

        View image = root.findViewById(R.id.anim_view);
        // The anim_view background must be an AnimationDrawable; it is started and stopped
        // together with each scan.
        mAnimationDrawable = (AnimationDrawable) image.getBackground();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mProduct = mListener.getProduct(getArguments().getString("product"));
        }

        String[] from = new String[] {"title", "subtitle"};
        // The adapter wraps the data list itself, so rows added by ScanCallback show up after
        // notifyDataSetChanged; title and subtitle fill the two text lines.
        mListAdapter = new SimpleAdapter(
                getActivity(), data, android.R.layout.simple_list_item_2,
                from, new int[] {android.R.id.text1, android.R.id.text2});
    }

    @Override
    public void onResume() {
        super.onResume();
        // A scan that stopped because of a pause restarts here, but one that ran its full seven
        // seconds does not, so its results stay on screen.
        if (!mScanFinished) {
            scanDevices(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the radio scan whenever the fragment leaves the foreground; mScanFinished stays
        // unset, so onResume scans again.
        scanDevices(false);
    }

    /**
     * Start and stop are both guarded by mLeScanCallback, so asking for the state already reached
     * is a no-op. Rows found in earlier scans stay in data across restarts.
     */
    private void scanDevices(final boolean enable) {
        Log.d(TAG, "scan enabled " + enable);
        if (enable && mLeScanCallback == null) {
            // Start scan
            Activity activity = getActivity();
            if (activity != null) {
                View singleView = activity.findViewById(R.id.found_one_container);
                // Detaching the adapter and hiding the found-one panel keeps old results off
                // screen while scanning.
                setSpinnerAdapter(null);
                setSpinnerShownNoAnimation(false);
                singleView.setVisibility(View.GONE);
            }

            mLeScanCallback = new ScanCallback();
            mBtAdapter.startLeScan(mLeScanCallback);
            mAnimationDrawable.start();
            Log.d(TAG, "Start scan");
            // After 7000 ms the scan counts as finished and ends through the same stop path that
            // onPause uses.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanFinished = true;
                    scanDevices(false);
                    }
                }, 7000);
            } else if (!enable && mLeScanCallback != null) {
                // End scan
                Activity activity = getActivity();
                if (activity != null) {
                    View singleView = activity.findViewById(R.id.found_one_container);
                    // The spinner only gets the list once scanning ends.
                    setSpinnerAdapter(mListAdapter);
                    mListAdapter.notifyDataSetChanged();
                    // With exactly one match the found-one panel shows its title in bold; with
                    // zero or several matches it stays hidden.
                    if (data.size() == 1) {
                        singleView.setVisibility(View.VISIBLE);
                        String t = data.get(0).get(
                                "title").toString();
                        SpannableString text = new SpannableString(t);
                        text.setSpan(
                                new StyleSpan(android.graphics.Typeface.BOLD),
                                0,
                                t.length(),
                                0);
                        TextView textDeviceId = (TextView) singleView
                                .findViewById(R.id.text_device_id);
                        textDeviceId.setText(text);
                    } else {
                        singleView.setVisibility(View.GONE);
                    }
                }
                // Dropping the pending timeout stops a stale runnable from ending a later scan
                // early or from setting mScanFinished after a pause.
                mHandler.removeCallbacksAndMessages(null);
                mBtAdapter.stopLeScan(mLeScanCallback);
                mAnimationDrawable.stop();
                mLeScanCallback = null;
                Log.d(TAG, "Stop scan");
            }
    }

    /**
     * Registers the row at position; spinner and view are not read, so the finish button passes
     * null for them.
     */
    public void onSpinnerItemClick(Spinner spinner, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> datum = (HashMap<String, Object>)
                mListAdapter.getItem(position);
            BluetoothDevice btDevice = (BluetoothDevice) datum.get(BluetoothDevice.EXTRA_DEVICE);
            int rssi = (Integer) datum.get(BluetoothDevice.EXTRA_RSSI);
            byte[] scanRecord =
                    (byte[]) datum.get("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD");
            String deviceId = btDevice.getAddress();

            // The extras use the same keys and short RSSI as ScanCallback, so registerDeviceInfo
            // gets the values that were used for matching.
            Bundle extras = new Bundle();
            extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, btDevice);
            // Narrowing to short loses nothing for normal RSSI values such as -60.
            extras.putShort(BluetoothDevice.EXTRA_RSSI, (short) rssi);
            extras.putByteArray("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

            // Register the selected device with the product
            Device<?> device = mProduct.registerDeviceInfo(deviceId, extras);
            device.setupRequired = false;
            setNewName(device, mProduct);
            // Only the setup_required and friendly_name columns are written.
            device.save(getActivity().getContentResolver(),
                    "setup_required",
                    "friendly_name");

            // Start the BLE heartbeat in the bluetooth service
            Intent startBleHeartbeat = new Intent();
            startBleHeartbeat.setAction(
                    "com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
            startBleHeartbeat.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            getActivity().startService(startBleHeartbeat);
            // Called last, after the device is saved and the heartbeat has been requested.
            mListener.onAddDeviceFinished(device);
    }

    /**
     * Keeps a non-empty friendly name; otherwise uses the product's name, formatted into
     * text_usernames_device after the user name when one is known.
     */
    protected void setNewName(Device<?> device, Product product) {
        String givenName = UserName.getUserName(getActivity());

        String text = device.friendlyName;
        if (TextUtils.isEmpty(text)) {
            text = product.getFriendlyName();
            if (!TextUtils.isEmpty(givenName)) {
                Resources res = getActivity().getResources();
                text = String.format(
                        res.getString(R.string.text_usernames_device),
                        givenName,
                        text);
            }
        }
        device.friendlyName = text;
    }

    /**
     * onLeScan can arrive off the main thread, so each result is reposted to the UI thread before
     * it touches data or any view.
     */
    private class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                final byte[] scanRecord) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        // Edge case where this task runs after the fragment was detached
                        return;
                    }

                    Bundle extras = new Bundle();
                    extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    extras.putShort(BluetoothDevice.EXTRA_RSSI, (short) rssi);
                    extras.putByteArray("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
                    // Only results the product accepts go further; the rest are only logged.
                    if (mProduct.isDeviceProductMatch(device.getAddress(), extras).isMatch()) {
                        // A device whose address is already stored as a product_specific_id in the
                        // provider is skipped, so devices that were added before never appear in
                        // the list.
                        String selection = "product_specific_id=?";
                        String[] selectionArgs = {device.getAddress()};
                        Cursor query = getActivity().getContentResolver().query(
                                DeviceContentProvider.DEVICES_URI, null,
                                selection, selectionArgs, null);
                        try {
                            if (query.getCount() > 0) {
                                Log.d(TAG, "Already added");
                                return;
                            }
                        } finally {
                            if (query != null) {
                                query.close();
                            }
                        }
                        Log.d(TAG, "Found device: "
                                + new BluetoothDeviceDelegate(device));
                        Map<String, Object> datum = null;
                        // Rows are keyed by address: a repeat advertisement refreshes RSSI and
                        // scan record in place, but keeps the old subtitle and sort position.
                        for (Map<String, Object> search : data) {
                            if (search.get("address").equals(device.getAddress())) {
                                Log.d(TAG, "Updated");
                                datum = search;
                                datum.put(BluetoothDevice.EXTRA_RSSI, rssi);
                                datum.put(
                                        "com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD",
                                        scanRecord);
                                break;
                            }
                        }

                        if (datum == null) {
                            Log.d(TAG, "Added");

                            String title = device.getName();
                            // A device without a name is shown as the no_name string in
                            // parentheses.
                            if (TextUtils.isEmpty(title)) {
                                title = "(" + getString(R.string.no_name) + ")";
                            }
                            // Debug builds append the last two characters of the address, so
                            // AA:BB:CC:DD:EE:0F gives a title ending in (0F).
                            if (AppConstants.isDebug()) {
                                String address = device.getAddress();
                                address = address.substring(address.length() - 2);
                                title = title + " (" + address + ")";
                            }

                            String nearby = getString(R.string.far);
                            String subtitle;

                            // Same thresholds as rssiValue: -75 reads far, -60 nearby and -50 very
                            // close.
                            if (rssi < -70) {
                                subtitle = getString(R.string.far);
                            } else if (rssi < -55) {
                                subtitle = getString(R.string.nearby);
                            } else {
                                subtitle = getString(R.string.very_close);
                            }

                            datum = new HashMap<String, Object>();
                            datum.put("address", device.getAddress());
                            datum.put(BluetoothDevice.EXTRA_DEVICE, device);
                            datum.put("name", device.getName());
                            datum.put(BluetoothDevice.EXTRA_RSSI, rssi);
                            datum.put("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
                            datum.put("title", title);
                            datum.put("subtitle", subtitle);
                            data.add(datum);

                            // Sorted again after each insertion so the list stays nearest first.
                            Collections.sort(data, mDatumComparator);

                            Log.d(TAG, "Device count: " + data.size());
                            {
                                View searchView = getActivity().findViewById(
                                        R.id.progress_container);
                                TextView foundDevices =
                                        (TextView) searchView.findViewById(
                                                R.id.text_number_of_found_devices);
                                Resources res = getResources();
                                // The row count picks the plural form and is also the first format
                                // argument; the product name is the second.
                                String text = res.getQuantityString(
                                        R.plurals.text_number_of_found_device,
                                        data.size(),
                                        data.size(),
                                        mProduct.getFriendlyName());
                                foundDevices.setText(text);
                            }
                        }
                    } else {
                        Log.d(TAG, "No match: " + device.getAddress());
                    }
                }});
            }
        }
    }

    private void setCancelListener(View root, int... ids) {
        View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        };

        for (int viewId : ids) {
            View container = root.findViewById(viewId);

            View cancel = container.findViewById(R.id.button_cancel);
            cancel.setOnClickListener(cancelButtonListener);
        }
    }

    private void setScanListener(View root, int... ids) {
        View.OnClickListener scanButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets onResume rescan later; if a scan is already running the
                // call does nothing.
                mScanFinished = false;
                scanDevices(true);
            }
        };

        for (int viewId : ids) {
            View container = root.findViewById(viewId);

            View scan = container.findViewById(R.id.button_scan);
            scan.setOnClickListener(scanButtonListener);
        }
    }

    private void setFinishListener(View root, int... ids) {
        View.OnClickListener finishListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A position of -1 means nothing is selected, so finish does nothing until a
                // device is chosen.
                int index = getSelectedItemPosition();
                if (index != -1) {
                    onSpinnerItemClick(null, null, index, 0);
                }
            }
        };

        for (int viewId : ids) {
            View container = root.findViewById(viewId);

            View finish = container.findViewById(R.id.button_finish);
            finish.setOnClickListener(finishListener);
        }
    }

    private void setHelpListener(
            View root,
            int... ids
    ) {
        View.OnClickListener helpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startHelpActivity(getActivity(), mProduct.getHelpLink());
            }
        };


        for (int viewId : ids) {
            View container = root.findViewById(viewId);
            View help = container.findViewById(R.id.button_help);
            help.setOnClickListener(helpListener);
        }
    }

    private void setProductImage(View root, int... ids) {
        for (int viewId : ids) {
            View container = root.findViewById(viewId);

            ImageView productImage =
                    (ImageView) container.findViewById(R.id.product_image);
            productImage.setImageResource(mProduct.getImageId());
        }
    }

    private void setProductName(View root, int... ids) {
        for (int viewId : ids) {
            View container = root.findViewById(viewId);

            TextView link = (TextView) container.findViewById(R.id.text_choose_device);

            Resources res = getActivity().getResources();
            // The chooser prompt is text_choose_one_device with the product name filled in.
            String text = String.format(
                    res.getString(R.string.text_choose_one_device),
                    mProduct.getFriendlyName());
            link.setText(text);
        }
    }
}
