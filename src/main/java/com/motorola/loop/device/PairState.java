/*
 * Maps Android bond states and stored names to pairing states; unmatched input yields null, while
 * an empty stored string means UNPAIRED.
 */
package com.motorola.loop.device;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * Pairing state for the device. Corresponds directly to android.bluetooth.BluetoothDevice
 * bonding states.
 */
public enum PairState {
    UNPAIRED,
    PAIRED,
    PAIRING,
    UNPAIRING;

    /**
     * Only BOND_BONDING, BOND_BONDED and BOND_NONE map; no bond state gives UNPAIRING, and any
     * other int returns null.
     */
    public static PairState fromBluetoothBond(int bondState) {
        PairState state = null;

        switch (bondState) {
            case BluetoothDevice.BOND_BONDING:
                state = PAIRING;
                break;

            case BluetoothDevice.BOND_BONDED:
                state = PAIRED;
                break;

            case BluetoothDevice.BOND_NONE:
                state = UNPAIRED;
                break;
        }

        return state;
    }

    public static PairState fromDbString(String dbStr) {
        PairState state = UNPAIRED;
        if (TextUtils.isEmpty(dbStr)) {
            return state;
        }

        state = null;
        try {
            // valueOf matches exact, case-sensitive names, so paired returns null.
            state = PairState.valueOf(dbStr);
        } catch (IllegalArgumentException illException) {}

        return state;
    }
}
