/*
 * Runs a started service whose lifetime brackets observation by the PlayStoreAvailabilityManager
 * singleton. onCreate starts observing and onDestroy stops it, both through the application
 * context. Callers start the service with sendActionStart, and onBind returns null, so binding
 * gives no interface.
 */
package com.motorola.loop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.motorola.loop.utils.Log;

public class PlayStoreAvailabilityService extends Service {

    private static final String TAG = "PlayStoreAvailability";

    public PlayStoreAvailabilityService() {
    }

    public static void sendActionStart(Context context) {
        // The check is strictly greater than, so Lollipop itself (API 21) is also skipped and only
        // logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new Intent(context, PlayStoreAvailabilityService.class);
            context.startService(i);
        } else {
            Log.d(TAG, "PlayStoreAvailability service not supported on this platform version.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "PlayStoreAvailability service created");
        PlayStoreAvailabilityManager.getInstance(getApplicationContext()).startObserving();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "PlayStoreAvailability service destroyed");
        PlayStoreAvailabilityManager.getInstance(getApplicationContext()).stopObserving();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
