package com.google.android.clockwork.sogou;

import android.os.Bundle;

/**
 * Encapsulates information from a sgLocationService.
 */
public class LocationInfo {
    // The original location
    private static final String ORI_LOCATION_KEY = "ori_location";

    // The latitude.
    private static final String LATITUDE_KEY = "latitude";

    // The longitude.
    private static final String LONGITUDE_KEY = "longitude";

    // The latitude, in degrees, in the WGS84 coordinate system
    private static final String LAT_DEG = "lat_deg";

    // The longitude, in degrees, in the WGS84 coordinate system
    private static final String LNG_DEG = "lng_deg";

    // The latitude, in degrees, in the GCJ02 coordinate system
    private static final String LAT_GCJ02 = "lat_gcj02";

    // The longitude, in degrees, in the GCJ02 coordinate system
    private static final String LNG_GCJ02 = "lng_gcj02";

    // The altitude
    private static final String ALTITUDE_KEY = "altitude";

    // The accuracy
    private static final String ACCURACY_KEY = "accuracy";

    // The speed of movement.
    private static final String SPEED_KEY = "speed";

    // The bearing
    private static final String BEARING_KEY = "bearing";

    // The city to which the latitude and longitude point to.
    private static final String CITY_KEY = "city";

    // Locates the province to which the point to.
    private static final String PROVINCE_KEY = "province";

    // Locates the country id to which the point to.
    private static final String COUNTRY_KEY = "country";

    // The formatted address.
    private static final String ADDRESS_KEY = "address";

    // The return code.
    private static final String CODE_KEY = "code";

    // The descriptive message.
    private static final String MESSAGE_KEY = "message";

    // the confidence, range from 0 to 10.
    private static final String CONFIDENCE_KEY = "confidence";

    // the creation time.
    private static final String CREATE_CLOCK_KEY = "create_clock";

    // the creation time, verified.
    private static final String CREATE_TIME_KEY = "create_time";

    // the type of inference.
    private static final String TYPE_KEY = "type";

    // The backing bundle.
    private final Bundle mBundle;

    /**
     * Keeps the given bundle without copying it, and every getter reads it on each call, so later
     * changes to that bundle show through here.
     */
    private LocationInfo(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Latitude, in degrees, on the WGS84 coordinate system.
     */
    public double getLatitude() {
        // Every getter falls back to zero or an empty string when its key is absent, so a missing
        // field reads the same as a real zero value.
        return mBundle.getDouble(LATITUDE_KEY, 0);
    }

    /**
     * Longitude, in degrees, on the WGS84 coordinate system.
     */
    public double getLongitude() {
        return mBundle.getDouble(LONGITUDE_KEY, 0);
    }

    /**
     * Latitude, in degrees, on the WGS84 coordinate system.
     */
    public double getLatitudeDegrees() {
        // This pair and the latitude and longitude pair above are read from different keys and can
        // hold different values for the same fix.
        return mBundle.getDouble(LAT_DEG, 0);
    }

    /**
     * Longitude, in degrees, on the WGS84 coordinate system.
     */
    public double getLongitudeDegrees() {
        return mBundle.getDouble(LNG_DEG, 0);
    }

    /**
     * Latitude, in degrees, on the GCJ02 coordinate system.
     */
    public double getLatitudeGcj02() {
        // GCJ02 values come from their own keys; nothing in this class converts between the two
        // coordinate systems.
        return mBundle.getDouble(LAT_GCJ02, 0);
    }

    /**
     * Longitude, in degrees, on the GCJ02 coordinate system.
     */
    public double getLongitudeGcj02() {
        return mBundle.getDouble(LNG_GCJ02, 0);
    }

    /**
     * The altitude of the point above the WGS84 reference ellipsoid, in meters.
     */
    public double getAltitude() {
        return mBundle.getDouble(ALTITUDE_KEY, 0);
    }

    /**
     * The estimated accuracy, in meters.
     */
    public float getAccuracy() {
        return mBundle.getFloat(ACCURACY_KEY, 0f);
    }

    /**
     * Ground speed, measured in meters per second.
     */
    public float getSpeed() {
        return mBundle.getFloat(SPEED_KEY, 0f);
    }

    /**
     * Heading with respect to north.
     */
    public float getBearing() {
        return mBundle.getFloat(BEARING_KEY, 0f);
    }

    /**
     * The city to which the latitude and longitude point to.
     */
    public String getCity() {
        return mBundle.getString(CITY_KEY, "");
    }

    /**
     * The province to which the latitude and longitude point to.
     */
    public String getProvince() {
        return mBundle.getString(PROVINCE_KEY, "");
    }

    /**
     * The country id to which the latitude and longitude point to.
     */
    public String getCounty() {
        // Reads the country key.
        return mBundle.getString(COUNTRY_KEY, "");
    }

    /**
     * The formatted address of the latitude and the longitude point to.
     */
    public String getAddress() {
        return mBundle.getString(ADDRESS_KEY, "");
    }

    /**
     * The return code.
     */
    public int getCode() {
        return mBundle.getInt(CODE_KEY, 0);
    }

    /**
     * The descriptive message.
     */
    public String getMessage() {
        return mBundle.getString(MESSAGE_KEY, "");
    }

    /**
     * The confidence, range from 0 to 10.
     */
    public byte getConfidence() {
        // Stored as a byte; the 0 to 10 range is not checked here.
        return mBundle.getByte(CONFIDENCE_KEY, (byte)0);
    }

    /**
     * Timestamp for when this fix was generated in ms since the boot.
     */
    public long getCreateClock() {
        // Milliseconds since boot, not wall-clock time; compare it only with other boot-relative
        // clocks.
        return mBundle.getLong(CREATE_CLOCK_KEY, 0L);
    }

    /**
     * Timestamp for when this fix was generated in ms UTC.
     */
    public long getCreateTime() {
        // Wall-clock milliseconds in UTC, the unit that Location.setTime expects.
        return mBundle.getLong(CREATE_TIME_KEY, 0L);
    }

    /**
     * The type of inference.
     */
    public byte getType() {
        return mBundle.getByte(TYPE_KEY, (byte)0);
    }

    /**
     * The original location.
     */
    public LocationInfo getOriLocation() {
        // Unlike the other getters, a missing original location gives null rather than a default;
        // the nested bundle is wrapped without copying.
        if (!mBundle.containsKey(ORI_LOCATION_KEY)) {
            return null;
        }
        return new LocationInfo(mBundle.getBundle(ORI_LOCATION_KEY));
    }

    /**
     * Used by the client's message handler to wrap each received location bundle.
     */
    static LocationInfo fromBundle(Bundle data) {
        return new LocationInfo(data);
    }

    @Override
    public String toString() {
        // Prints every key in the bundle, including the address fields.
        return mBundle.toString();
    }
}
