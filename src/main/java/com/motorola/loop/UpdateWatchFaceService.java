/*
 * Handles watch-face update intents one at a time on the IntentService worker thread. For the
 * inner action, it decodes a DataMap from the PutDataRequest extra. A sync request only notifies
 * the update listener. Any other request saves the description and the selected face name and then
 * notifies the listener. Separately, a customization.json entry forwards its JSON to the same
 * listener.
 */
package com.motorola.loop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.plugin.BackgroundPickerCursorLoader;
import com.motorola.loop.plugin.DeviceWatchSettingPreference;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;

public class UpdateWatchFaceService extends IntentService {

    public UpdateWatchFaceService() {
        super("UpdateWatchFaceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(UpdateWatchFaceService.class.getSimpleName(),
                "onHandleIntent(): intent:" + intent);

        // A null intent or action is ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Context context = getApplicationContext();
        if (intent.getAction().equals("com.motorola.loop.watchface.inner")) {
            com.motorola.loop.util.Log.d(UpdateWatchFaceService.class.getSimpleName(),
                    "Handling watchface update");

            final Parcelable parcelable = intent.getParcelableExtra("data_item_changed");
            // instanceof is false for null, so an extra that is missing or of another type is
            // ignored.
            if (parcelable != null && parcelable instanceof PutDataRequest) {

                PutDataRequest request = (PutDataRequest) parcelable;
                com.motorola.loop.util.Log.d(UpdateWatchFaceService.class.getSimpleName(),
                        "onMessageReceived(): request:" + request.getUri().getPath());

                // The listener comes from the client singleton through a weak reference. Each use
                // checks get() for null and skips the callback when it is null.
                WeakReference<MotoProxyClient.OnWatchFaceUpdateListener> updateListenerWeakRef = new WeakReference<>(
                        MotoProxyClient.getInstance(context).getOnWatchFaceUpdateListener());
                DataMap dataMap = DataMap.fromByteArray(request.getData());
                if (dataMap != null) {
                    String name = dataMap.getString("watchface");
                    String desc = dataMap.getString("xml");
                    boolean sync = dataMap.getBoolean("sync");
                    String mmuuid = dataMap.getString("motomaker");
                    String customId = dataMap.getString("customid");
                    // A custom face whose customid is "DEFAULT", in any case, is mapped to the
                    // expected default background id before the listener sees it.
                    if (name != null && name.equalsIgnoreCase("custom") &&
                            customId != null && customId.equalsIgnoreCase("DEFAULT")) {
                        customId = BackgroundPickerCursorLoader.EXPECTED_DEFAULT_BACKGOUND_URI_ID;
                    }
                    // Both the name and the xml are required. getBoolean returns false when sync
                    // is missing, so the save path runs. The save path stores the description and
                    // the selected face before notifying, so the listener sees saved state.
                    if(name != null && desc != null) {
                        if (sync) {
                            MotoProxyClient.OnWatchFaceUpdateListener listener = updateListenerWeakRef.get();
                            if (listener != null) {
                                listener.OnSyncWatchFaceXML(
                                        name, desc, customId);
                            }
                        } else {
                            WatchFaceDescription.saveWatchFaceDescription(context, name, desc);
                            DeviceWatchSettingPreference.saveSelectedWatchFace(
                                    context, name);
                            MotoProxyClient.OnWatchFaceUpdateListener listener = updateListenerWeakRef.get();
                            if (listener != null) {
                                listener.OnWatchFaceUpdate(
                                        name, desc, customId);
                            }
                        }
                    }
                    // Runs whether or not the branch above ran. The mmuuid match is
                    // case-sensitive, and the JSON is forwarded only when both it and the listener
                    // are present.
                    if(mmuuid != null && mmuuid.equals("customization.json")) {
                        String json = dataMap.getString("json");
                        MotoProxyClient.OnWatchFaceUpdateListener listener = updateListenerWeakRef.get();
                        if(json != null && listener != null) {
                            listener.OnMotoMakerInfoUpdate(json);
                        }
                    }
                }
            }
        }
    }
}
