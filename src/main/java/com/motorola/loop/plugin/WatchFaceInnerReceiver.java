/*
 * Takes the watch-face name that the watch reports in a data-item broadcast, stores it as the last
 * face from the watch, and passes a copy of the same intent to UpdateWatchFaceService.
 */
package com.motorola.loop.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.UpdateWatchFaceService;

public class WatchFaceInnerReceiver extends BroadcastReceiver {
    private static final String TAG = WatchFaceInnerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable p = intent.getParcelableExtra("data_item_changed");
        // instanceof is false for null, so intents without a PutDataRequest extra are ignored.
        if (!(p instanceof PutDataRequest)) return;
        PutDataRequest dataReq = (PutDataRequest) p;
        final String action = intent.getAction();
        if (action.equalsIgnoreCase("com.motorola.loop.watchface.inner")) {
            DataMap dataMap = DataMap.fromByteArray(dataReq.getData());
            if (dataMap == null) return;
            String watchFace = dataMap.getString("watchface");
            Context c = context.getApplicationContext();
            // The name is saved before the service starts and is null when the DataMap has no
            // watchface key.
            DeviceWatchSettingPreference.saveLastWatchFaceFromWatch(c, watchFace);
            // The face editor learns the reported face through UpdateWatchFaceService.
            c.startService(new Intent(intent).setClass(c, UpdateWatchFaceService.class));

        }

    }
}
