/*
 * Broadcast receiver that turns a device's next final bond state into a Future result. It must be
 * registered with the filter from getFilter; waitForBondStateChange returns the Future that
 * onReceive completes. Events for other devices and intermediate states are ignored, and the first
 * final BONDED or NONE state sets true if it matches the desired state and false otherwise.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.util.concurrent.SettableFuture;
import com.motorola.loop.util.Log;

public class LockOnBondStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "LoopUI."
            + LockOnBondStateChangeReceiver.class.getSimpleName();

    private final BluetoothDeviceDelegate mDevice;
    private final int mDesiredState;
    /**
     * Guava's SettableFuture accepts only the first set, so later broadcasts cannot change a
     * result once it is decided.
     */
    private final SettableFuture<Boolean> mResult = SettableFuture.create();

    public LockOnBondStateChangeReceiver(BluetoothDeviceDelegate device, int desiredState) {
        this.mDevice = device;
        this.mDesiredState = desiredState;
    }

    public SettableFuture<Boolean> waitForBondStateChange() {
        return mResult;
    }

    public IntentFilter getFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
        // Broadcasts about any other device are skipped, leaving the Future pending.
        if (!mDevice.equals(device)) {
            Log.d(TAG, "More than one device doing stuff at a time...");
            return;
        }

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to ERROR, which is neither final state and so is ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR);
            // Only final bond states resolve the result
            if (BluetoothDevice.BOND_BONDED == state
                    || BluetoothDevice.BOND_NONE == state) {
                // For example, waiting for BOND_BONDED and receiving BOND_NONE sets false;
                // BOND_BONDING never resolves the Future.
                mResult.set(mDesiredState == state);
            }
        }
    }
}
