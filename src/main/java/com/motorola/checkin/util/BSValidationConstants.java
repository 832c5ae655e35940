/*
 * Fixed marker strings for identifiers that are invalid, unavailable or missing; readBarcode in
 * BSUtils returns BARCODE_NOT_AVAILABLE when neither the track id nor the build serial has a
 * value.
 */
package com.motorola.checkin.util;

/**
 * Constants for the error strings
 * 
 */
public final class BSValidationConstants {

    public static final String INVALID_IMEI = "INVALID_IMEI";

    public static final String INVALID_MEID = "INVALID_MEID";

    public static final String INVALID_SERIAL_NUMBER = "INVALID_SERIAL_NUMBER";

    public static final String INVALID_IMSI = "INVALID_IMSI";

    /**
     * Same text as BUILD_ID_NOT_AVAILABLE and its two aliases below, so the string alone cannot
     * tell these four apart.
     */
    public static final String BOARD_PLATFORM_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String IMEI_NOT_AVAILABLE = "IMEI_NOT_AVAILABLE";

    public static final String MEID_NOT_AVAILABLE = "MEID_NOT_AVAILABLE";

    public static final String SERIAL_NUMBER_NOT_AVAILABLE = "SERIAL_NUMBER_NOT_AVAILABLE";

    public static final String IMSI_NOT_AVAILABLE = "IMSI_NOT_AVAILABLE";

    public static final String BUILD_ID_NOT_AVAILABLE = "NOT_AVAILABLE";

    /**
     * Aliases of BUILD_ID_NOT_AVAILABLE, so changing that constant changes these too.
     */
    public static final String BUILD_FINGERPRINT_NOT_AVAILABLE = BUILD_ID_NOT_AVAILABLE;

    public static final String MODEM_ID_NOT_AVAILABLE = BUILD_ID_NOT_AVAILABLE;

    public static final String INVALID_PHONE_NUMBER = "INVALID_PHONE_NUMBER";

    public static final String PHONE_NUMBER_NOT_AVAILABLE = "PHONE_NUMBER_NOT_AVAILABLE";

    public static final String BARCODE_NOT_AVAILABLE = "BARCODE_NOT_AVAILABLE";

    public static final String NO_IMEI = "NO_IMEI";

    public static final String NO_MEID = "NO_MEID";

    public static final String NO_SERIAL_NUMBER = "NO_SERIAL_NUMBER";

    public static final String NO_IMSI = "NO_IMSI";

    public static final String NO_PHONE_NUMBER = "NO_PHONE_NUMBER";

}
