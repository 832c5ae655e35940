/*
 * Chooses, on first use, the location provider shared by the whole app; the only candidate is
 * BestAvailableLocation.
 */
package com.motorola.loop.location;

import android.content.Context;

import com.motorola.loop.util.Log;

public class LocationProviderManager {

    private static final String TAG = "LoopUI." + LocationProviderManager.class.getSimpleName();

    private static LocationProvider sInstance = null;

    public static LocationProvider getProvider(Context context) {

        // Returns null while BestAvailableLocation is unsupported. Nothing is cached in that case,
        // so a later call checks again, for example after permission is granted.
        if (sInstance == null) {
            if (BestAvailableLocation.isSupported(context)) {
                Log.d(TAG, "use non google service for localization");
                sInstance = BestAvailableLocation.getInstance(context);
            }
        }
        return sInstance;
    }
}
