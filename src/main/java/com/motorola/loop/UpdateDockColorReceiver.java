/*
 * Handles the dock-color broadcast action. It decodes the DataMap held in the PutDataRequest extra
 * and stores its DOCK_COLOR value as the color preference. If the key is missing, the first ring
 * color is used instead.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.DockUtils;

public class UpdateDockColorReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateDockColorReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(action != null && action.equals("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE")) {
            final PutDataRequest request =
                    intent.getParcelableExtra("data_item_changed");
            DataMap dataMap = DataMap.fromByteArray(request.getData());
            // Data that decodes to no DataMap is logged and the broadcast is dropped.
            if (dataMap == null) {
                Log.e(TAG, "No data provided for action: " + action);
                return;
            }
            final int color = dataMap.getInt("DOCK_COLOR",
                                             DockModeUtils.ringColors[0]);

            DockUtils.setColorPreference(context, color);
        }
    }
}
