package com.motorola.checkin.api;

/**
 * Meta data builder of Checkin client side.
 *
 */
public interface ICheckinMetaDataBuilder {

    /**
     * Build the device property info.
     *
     * @return The device properties.
     */
    String buildDeviceProperties();

    /**
     * Build the device info for xClock upload.
     *
     * @return The device info in JSON format or null.
     */
    String buildDeviceInfo();

    /**
     * Get the SW version.
     *
     * @return The SW version or null.
     */
    String getSwVersion();
}
