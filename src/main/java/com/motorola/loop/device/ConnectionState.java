package com.motorola.loop.device;

import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;

import com.motorola.loop.util.Log;

/**
 * General connection state, such as A2DP or GATT
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTED,
    CONNECTING,
    DISCONNECTING;

    private static final String TAG = "LoopUI." + ConnectionState.class.getSimpleName();

    /**
     * Helper to interpret {@link BluetoothProfile} connection states.
     * States from {@link BluetoothProfile} are not guaranteed to fit any ENUM type. As such, this
     * helper translates raw int values into something we can parse.
     */
    public static ConnectionState fromBluetoothConnected(int connectState) {
        ConnectionState state;

        switch (connectState) {
            case BluetoothProfile.STATE_DISCONNECTING:
                state = DISCONNECTING;
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
            // Integer.MIN_VALUE also maps to DISCONNECTED rather than falling to the null default.
            case Integer.MIN_VALUE:
                state = DISCONNECTED;
                break;

            case BluetoothProfile.STATE_CONNECTING:
                state = CONNECTING;
                break;

            case BluetoothProfile.STATE_CONNECTED:
                state = CONNECTED;
                break;

            // Any other value returns null, so callers must handle a null state.
            default:
                Log.e(TAG, "Unknown state: " + connectState);
                state = null;
        }

        return state;
    }

    /**
     * A null or empty string gives DISCONNECTED. A non-empty string that is not an exact,
     * case-sensitive constant name, such as "connected", gives null.
     */
    public static ConnectionState fromDbString(String dbStr) {
        ConnectionState state = DISCONNECTED;
        if (TextUtils.isEmpty(dbStr)) {
            return state;
        }

        state = null;
        try {
            state = ConnectionState.valueOf(dbStr);
        } catch (IllegalArgumentException e) {}
        return state;
    }
}
