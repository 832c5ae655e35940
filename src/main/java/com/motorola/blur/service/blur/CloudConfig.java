package com.motorola.blur.service.blur;

/**
 * CloudConfig provides the constants for the URLS used by the BlurService
 */
public class CloudConfig {
    /**
     * Expects to be one of the MMAPI_* urls used in Configuration.
     */
    public static final Configuration.MMApiUrlType MMAPI_URL_TYPE = Configuration.MMApiUrlType.RELEASE;

    /**
     * Expects to be one of the MMRegion values.
     */

    public static final String Region = Configuration.MMRegion.ROW.name();

}
