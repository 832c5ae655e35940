/*
 * Supplies the device's last known location straight from the platform LocationManager, with no
 * connection to keep open, and picks one provider on each call: GPS first, then network, then
 * passive. One process-wide instance holds only the application context. Callers check isSupported
 * before using it, as LocationProviderManager does. getLastLocation repeats the permission check
 * and the provider choice on every call, so a change in permission or in enabled providers between
 * calls is picked up.
 */
package com.motorola.loop.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.util.Log;

import java.util.List;

public class BestAvailableLocation implements LocationProvider {

    private static final String TAG = "LoopUI." + BestAvailableLocation.class.getSimpleName();
    private Context mContext;

    private static BestAvailableLocation sInstance = null;

    /**
     * Returns false when fine location permission is denied. Otherwise it returns true only if
     * LocationManager knows the provider that getBestAccurateProvider picks at this moment.
     */
    public static boolean isSupported(Context context) {
        boolean ret = false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_DENIED) {
            LocationManager locManager = (LocationManager) context.getSystemService(Context
                    .LOCATION_SERVICE);
            ret = locManager.getProvider(getBestAccurateProvider(context)) != null;
        }
        return ret;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is stored rather than the caller's context, so the singleton does not hold on to an
     * Activity.
     */
    public static synchronized BestAvailableLocation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BestAvailableLocation(context.getApplicationContext());
        }
        return sInstance;
    }

    private BestAvailableLocation(Context context) {
        mContext = context;
    }

    @Override
    public void connect() {
        //no-op
    }

    /**
     * Always reports connected because LocationManager lookups need no session, which is also why
     * connect does nothing.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Returns null when permission is denied. Otherwise it passes the chosen provider's cached fix
     * to DeviceLocation.createFromLocation as it is, and that fix can be null if the provider has
     * none yet.
     */
    @Override
    @Nullable
    public DeviceLocation getLastLocation() {
        DeviceLocation loc;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            loc = null;
        } else {
            LocationManager locManager = (LocationManager) mContext.getSystemService(Context
                    .LOCATION_SERVICE);
            Location location = locManager.getLastKnownLocation(getBestAccurateProvider(mContext));
            Log.d(TAG, "New location " + location);
            loc = DeviceLocation.createFromLocation(location);
        }
        return loc;
    }

    @Nullable
    private static String getBestAccurateProvider(Context context) {
        String bestProvider;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            bestProvider = null;
        } else {
            LocationManager locManager = (LocationManager) context.getSystemService(Context
                    .LOCATION_SERVICE);
            // Passing true lists only the providers that are currently enabled.
            List<String> providers = locManager.getProviders(true);
            for (String s : providers) {
                Log.d(TAG, "PROVIDER " + s);
            }
            // A provider wins only if it is enabled and already holds a cached fix, so an enabled
            // GPS with no fix falls through to network. Passive is the fallback even when it has
            // no fix. For example, enabled providers [gps, network] with only network cached yield
            // network.
            if (providers.contains(LocationManager.GPS_PROVIDER) && locManager.getLastKnownLocation
                    (LocationManager.GPS_PROVIDER) != null) {
                Log.d(TAG, "BEST PROVIDER GPS");
                bestProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER) && locManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                Log.d(TAG, "BEST PROVIDER NETWORK");
                bestProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                Log.d(TAG, "BEST PROVIDER PASSIVE");
                bestProvider = LocationManager.PASSIVE_PROVIDER;
            }
        }
        return bestProvider;
    }
}
