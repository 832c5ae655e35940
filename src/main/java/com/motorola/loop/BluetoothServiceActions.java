package com.motorola.loop;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.PatternMatcher;

public final class BluetoothServiceActions {
    /** Component of the Bluetooth service. */
    public static final ComponentName SERVICE_COMPONENT = new ComponentName("com.motorola.targetnotif", "com.motorola.loop.BluetoothService");

    /** Filter for completion of the given action. */
    public static IntentFilter getTaskCompleteIntentFilter(String actionCompleted) {
        IntentFilter filter = new IntentFilter("com.motorola.loop.bluetoothservice.action.TASK_COMPLETE");
        filter.addDataScheme("motoloop");
        filter.addDataAuthority("intent", null);// Null port means match all ports.

        filter.addDataPath('/' + actionCompleted, PatternMatcher.PATTERN_LITERAL);
        return filter;
    }

}
