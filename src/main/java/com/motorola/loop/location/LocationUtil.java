package com.motorola.loop.location;

import android.location.Location;

/**
 * Converts coordinates between a "lat,long" string and a two-element array, and measures and
 * rounds coordinates.
 */
public class LocationUtil {

    /**
     * Example: " 42.28 , -71.12" gives {42.28, -71.12}. Null input, a missing comma or non-numeric
     * parts give null, and parts after the second are ignored.
     */
    public static double[] latLongFromString(String locationString) {
        double[] output = null;
        try {
            output = new double[2];
            String[] locationParts = locationString.split(",");
            output[0] = Double.parseDouble(locationParts[0].trim());
            output[1] = Double.parseDouble(locationParts[1].trim());
        } catch(Exception e) {
            output = null;
        }

        return output;
    }

    public static String latLongToString(double[] latLong) {
        String longLat = null;

        try {
            // A null array or one with fewer than two entries makes this return null.
            longLat = latLong[0] + "," + latLong[1];
        } catch(Exception e) {

        }

        return longLat;
    }

    public static float distanceBetween(double lat1, double long1, double lat2, double long2) {
        float results[] = new float[1];
        Location.distanceBetween(lat1, long1, lat2, long2, results);
        // Location.distanceBetween writes the distance in meters into results[0].
        return results[0];
    }

    /**
     * round a double[] to the closest 2 point decimal value. (ie. 42.28457, -71.12313 to 42.28, -71.12)
     */
    public static double[] round(double[] latLong) {
        try {
            // The values are changed in place and the same array is returned; a null array is
            // returned unchanged.
            latLong[0] = Math.round(latLong[0] * 100) / 100.0d;
            latLong[1] = Math.round(latLong[1] * 100) / 100.0d;
        } catch (Exception e) {
        }

        return latLong;
    }
}
