package com.motorola.loop.device;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

/**
 * Simple serializable holder for a device location
 */
public class DeviceLocation implements Serializable {
    /**
     * Latitude
     */
    public double latitude;

    /**
     * Longitude
     */
    public double longitude;

    /**
     * Accuracy
     */
    public float accuracy;

    /**
     * Altitude information
     */
    public double altitude;

    /**
     * Speed information
     */
    public float speed;

    /**
     * UNIX epoch time at which this position was updated
     */
    public long time;

    /**
     * true if from a mock provider; false otherwise
     */
    public boolean isFromMockProvider;

    /**
     * Degrees
     */
    public float bearing;

    /**
     * isFromMockProvider needs API 18. On older releases it keeps its default of false.
     */
    @SuppressLint("NewApi")
    public static DeviceLocation createFromLocation(Location l) {
        // A null Location gives null, not an empty holder.
        if (l == null)
            return null;

        DeviceLocation dl = new DeviceLocation();

        dl.latitude = l.getLatitude();
        dl.longitude = l.getLongitude();
        dl.speed = l.getSpeed();
        // Location.getTime is milliseconds since the UNIX epoch in UTC.
        dl.time = l.getTime();

        dl.bearing = l.getBearing();
        dl.altitude = l.getAltitude();

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
          dl.isFromMockProvider = l.isFromMockProvider();

        dl.accuracy = l.getAccuracy();

        return dl;
    }

    @Override
    public String toString() {
        // A null Locale applies no localization, so decimals always print with '.', e.g.
        // lat=51.500000.
        return String.format((Locale)null, "%s[lat=%f, lon=%f, time=%d, acc=%f]",
            DeviceLocation.class.getSimpleName(),
            latitude, longitude, time, accuracy);
    }
}
