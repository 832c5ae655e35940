// Stand-in for Mobvoi's API (com.mobvoi.android.location.LocationServices): the fused location API, working
// through the Google stand-in's (the platform LocationManager).
package com.mobvoi.android.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.mobvoi.android.common.MobvoiDataConverter;
import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.common.api.PendingResult;
import com.mobvoi.android.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = com.google.android.gms.location.LocationServices.API;

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, com.google.android.gms.location.LocationListener>
                mListeners =
                new HashMap<LocationListener, com.google.android.gms.location.LocationListener>();

        public Location getLastLocation(MobvoiApiClient client) {
            return com.google.android.gms.location.LocationServices.FusedLocationApi
                    .getLastLocation(client.getClient());
        }

        public PendingResult<Status> requestLocationUpdates(MobvoiApiClient client,
                LocationRequest request, final LocationListener listener) {
            com.google.android.gms.location.LocationListener bridge =
                    new com.google.android.gms.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            listener.onLocationChanged(location);
                        }
                    };
            synchronized (mListeners) {
                mListeners.put(listener, bridge);
            }
            return new PendingResult<Status>(MobvoiDataConverter.convertToMobvoi(
                    com.google.android.gms.location.LocationServices.FusedLocationApi
                            .requestLocationUpdates(client.getClient(), request.toGoogle(), bridge)
                            .await()));
        }

        public PendingResult<Status> removeLocationUpdates(MobvoiApiClient client,
                LocationListener listener) {
            com.google.android.gms.location.LocationListener bridge;
            synchronized (mListeners) {
                bridge = mListeners.remove(listener);
            }
            com.google.android.gms.common.api.Status status =
                    new com.google.android.gms.common.api.Status(0);
            if (bridge != null) {
                status = com.google.android.gms.location.LocationServices.FusedLocationApi
                        .removeLocationUpdates(client.getClient(), bridge).await();
            }
            return new PendingResult<Status>(MobvoiDataConverter.convertToMobvoi(status));
        }
    }
}
