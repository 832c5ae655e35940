/*
 * Starts SensorListenerService with a non-null intent on any broadcast delivered here, which makes
 * that service insert a new step row marked as a fresh boot.
 */
package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerupReceiver extends BroadcastReceiver {
    public PowerupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.LogD("System boot complete, strting sensor listener service", null);
        Intent serviceIntent = new Intent(context, SensorListenerService.class);
        context.startService(serviceIntent);
    }
}
