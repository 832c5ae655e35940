// Stand-in for Mobvoi's API (com.mobvoi.android.location.LocationRequest).
package com.mobvoi.android.location;

public final class LocationRequest {
    private final com.google.android.gms.location.LocationRequest mRequest =
            com.google.android.gms.location.LocationRequest.create();

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mRequest.setPriority(priority);
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mRequest.setInterval(millis);
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mRequest.setFastestInterval(millis);
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mRequest.setSmallestDisplacement(meters);
        return this;
    }

    com.google.android.gms.location.LocationRequest toGoogle() {
        return mRequest;
    }
}
