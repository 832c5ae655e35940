/*
 * Decides whether the add-device flow can go straight to scanning. showScan swaps this fragment
 * for BtScanFragment. It can be reached from three places: onResume when Bluetooth is already on,
 * the turn-on button, and the state receiver on STATE_ON. mScanShown lets only the first call
 * commit, and isResumed stops a call while paused. The receiver is registered only between
 * onResume and onPause.
 */
package com.motorola.loop.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.Log;

/**
 * First add-device screen of the Bluetooth products. With Bluetooth on it goes straight to the
 * scan (BtScanFragment); otherwise it asks to turn Bluetooth on and goes on once it is.
 */
public class BtEnableFragment extends BaseAddDeviceFragment {

    private static final String TAG = "LoopUI." + BtEnableFragment.class.getSimpleName();

    /**
     * Set once the scan fragment is committed and never reset, so later broadcasts or clicks do
     * nothing.
     */
    private boolean mScanShown;

    public static BtEnableFragment newInstance(String productId) {
        final BtEnableFragment fragment = new BtEnableFragment();
        final Bundle args = new Bundle();
        args.putString("product", productId);
        fragment.setArguments(args);
        return fragment;
    }

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default so an intent without a state never counts as on; intermediate
            // states such as turning on are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                showScan();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_bt_off, container, false);
        // The product id comes from the arguments set in newInstance; with an unknown product the
        // layout's own image stays.
        Product product = mListener.getProduct(getArguments().getString("product"));
        if (product != null) {
            ((ImageView) root.findViewById(R.id.product_image))
                    .setImageResource(product.getImageId(null));
        }
        root.findViewById(R.id.button_turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling is asynchronous, so the check below usually still fails and the
                // STATE_ON broadcast does the switch instead.
                BluetoothAdapter.getDefaultAdapter().enable();
                if (BluetoothAdapterDelegate.getDefaultAdapter().isEnabled()) {
                    showScan();
                }
            }
        });
        root.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the whole activity, not just this step.
                getActivity().finish();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the isEnabled check, so Bluetooth turning on just after that check
        // still reaches the receiver.
        getActivity().registerReceiver(mStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (BluetoothAdapterDelegate.getDefaultAdapter().isEnabled()) {
            showScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mStateReceiver);
    }

    private void showScan() {
        // No transaction while paused, where a commit after the state has been saved would throw.
        if (mScanShown || !isResumed()) {
            return;
        }
        mScanShown = true;
        Log.d(TAG, "Bluetooth on, scanning");
        getFragmentManager().beginTransaction()
                .replace(getId(), BtScanFragment.newInstance(getArguments().getString("product")))
                .commit();
    }
}
