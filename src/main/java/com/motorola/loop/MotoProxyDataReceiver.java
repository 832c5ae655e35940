/*
 * Acts on proxy broadcasts only when TransportHandler reports this device as a watch. Battery and
 * serial requests are answered through MotoProxyClient. The watch face inner and complication
 * actions are re-sent in-process via LocalBroadcastManager, carrying their data_item_changed
 * extra. A dock color update is matched against DockModeUtils.ringColors, and the matching index
 * is saved.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

/**
 * Receives Moto proxy data events.
 */
public class MotoProxyDataReceiver extends BroadcastReceiver {
    public static String TAG = MotoProxyDataReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Phone and watch share one manifest; on the phone these actions are the watch's answers,
        // which the phone's own receivers handle.
        if (!TransportHandler.getInstance(context).isWatch()) {
            return;
        }

        // A broadcast with no action is ignored once the watch check has passed.
        if (action != null) {
            Log.d(TAG, "onReceive() action: " + action);

            if ("com.motorola.loop.battery".equals(action)) {
                MotoProxyClient.sendBatteryStatus(context);
            } else if ("com.motorola.loop.serial".equals(action)) {
                MotoProxyClient.sendDeviceInfo(context);
            } else if ("com.motorola.loop.watchface.inner".equals(action)
                    || "com.motorola.loop.watchface.complication".equals(action)) {
                Intent sendIntent = new Intent(action);
                // The cast selects the Parcelable overload of putExtra, so the extra is forwarded
                // under the same key.
                sendIntent.putExtra("data_item_changed",
                        (Parcelable) intent.getParcelableExtra("data_item_changed"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
            } else if ("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE".equals(action)) {
                PutDataRequest item = intent.getParcelableExtra("data_item_changed");
                DataMap map = DataMap.fromByteArray(item.getData());
                if (map == null) {
                    Log.e(TAG, "No data provided for action: " + action);
                } else {
                    // When the map has no DOCK_COLOR entry, a fixed default color is used and
                    // matched like any other value.
                    int docColor = map.getInt("DOCK_COLOR", -16732473);

                    // The loop does not stop at a match, so if a color appears twice, the later
                    // index is saved last. A color with no match saves nothing.
                    for (int counter = 0; counter < DockModeUtils.ringColors.length; counter++) {
                        if (docColor == DockModeUtils.ringColors[counter]) {
                            DockModeUtils.saveDocRingColorIndex(counter,context);
                        }
                    }
                }
            }
        }
    }
}
