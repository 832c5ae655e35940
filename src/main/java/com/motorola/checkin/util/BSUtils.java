/*
 * Collects device facts for checkin: locale, product, carrier, region, barcode, checksum, boot
 * device and hardware revision. Most of them come from system properties through
 * getSystemStringProperty, which reaches the hidden SystemProperties API by reflection and returns
 * null on failure. Most readers replace a null or empty value with a fixed default such as
 * "unknown", so callers get a usable string; getHardwareRevision passes the raw value through.
 * getBlurVersion fills a Version from these readers and formats it, and isDeviceAdminActive asks
 * the device policy service about a fixed admin receiver.
 */
package com.motorola.checkin.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.checkin.collector.CheckinSettings;
import com.motorola.loop.utils.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class BSUtils {
    private static final String TAG = "CWCheckin";

    private static final boolean DEBUG_ENABLED = CheckinSettings.DEBUG_ENABLED;

    private static final String RO_CARRIER = "ro.carrier";

    private static final String RO_HW_REVISION = "ro.hw.revision";

    private static final String RO_LANGUAGE = "ro.product.locale.language";

    public static final String DEVICE_ADMIN_PKG = "com.motorola.ccc.devicemanagement";

    public static final String DEVICE_ADMIN_CLS = "com.motorola.ccc.devicemanagement.AdminReceiver";

    /**
     * Returns the default locale as a string
     * 
     * @return language, followed by "_" and the country if present
     */
    public static String composeLangString() {
        Locale loc = Locale.getDefault();
        // Capacity 8 is only a starting size; the builder grows for longer tags.
        StringBuilder language = new StringBuilder(8);
        language.append(loc.getLanguage());
        String country = loc.getCountry();
        // Example: a default locale of English with country US gives "en_US"; with no country it
        // gives "en" without the underscore.
        if (country != null && country.length() > 0) {
            language.append("_").append(country);
        }
        return language.toString();
    }

    public static String getBlurVersion() {
        Version v = new Version();
        v.setHardware(getHardwareType());
        v.setCarrier(getCarrier());
        v.setLanguage(getLanguage());
        v.setGeography(getCountry());
        try {
            // Major is the SDK level, minor is always 0 and build is the incremental build string
            // parsed as an int; for SDK 23 and incremental "1234" the numbers are 23.0.1234. A
            // non-numeric incremental throws NumberFormatException, caught below.
            v.setMajorMinorVersion(Build.VERSION.SDK_INT, 0, Integer.parseInt(Build.VERSION.INCREMENTAL));
        } catch (Exception e) {
            Log.e(TAG, "Error with auto-generating a blur version string: " + e);
            // Only the numbers fall back to 0.0.0; the hardware, carrier, language and geography
            // already set are kept.
            v.setMajorMinorVersion(0, 0, 0);
        }
        if (DEBUG_ENABLED) Log.v(TAG, "getBlurVersion() returning " + v.toString());
        // The flavour is never set here, so Version.toString uses its default flavour, giving for
        // example "Blur_Version.23.0.1234.<product>.<carrier>.<language>.<region>".
        return v.toString();
    }

    /**
     * @return the hardware type of the device.
     */
    public static String getHardwareType() {
        return Build.PRODUCT;
    }

    /**
     * @return the language configured in current device.
     */
    public static String getLanguage() {
        String language = getSystemStringProperty(RO_LANGUAGE);
        // TextUtils.isEmpty is true for both null and "", so a failed read and an unset property
        // both give "unknown".
        if (TextUtils.isEmpty(language)) {
            language = "unknown";
        }
        return language;
    }

    /**
     * @return the language in human readable format.
     */
    public static String getUserLanguage(Context ctxt) {
        return ctxt.getResources().getConfiguration().locale.getDisplayName();
    }

    /**
     * @return the country code of the device.
     */
    public static String getCountry() {
        String loc = getSystemStringProperty("ro.product.locale.region");
        if (!TextUtils.isEmpty(loc)) {
            return loc;
        }
        return "unknown";
    }

    /**
     * @return the carrier supported on the device.
     */
    public static String getCarrier() {
        String carrier = getSystemStringProperty(RO_CARRIER);
        if (TextUtils.isEmpty(carrier)) {
            carrier = "unknown";
        }
        return carrier;
    }

    /**
     * @return the barcode number. If unavailable returns BARCODE_NOT_AVAILABLE
     */
    public static String readBarcode() {
        String trackid = getSystemStringProperty("ro.trackid");
        // Falls back first to the build serial and then to the not-available marker, each time
        // when the value is null or empty.
        if (trackid == null || trackid.equals("")) {
            trackid = Build.SERIAL;
            if (trackid == null || trackid.equals("")) {
                trackid = BSValidationConstants.BARCODE_NOT_AVAILABLE;
            }
        }
        return trackid;
    }

    /**
     * @return the Software checksum if available else returns default value.
     */
    public static String getSWChksum() {
        String chksum = getSystemStringProperty("sys.build.version.checksum");
        if (TextUtils.isEmpty(chksum)) {
            chksum = "FFFF";
            Log.i(TAG, String.format("failed to get sys.build.version.checksum. Setting swChkSum to default: %s", chksum));
        }
        return chksum;
    }

    /**
     * @return the boot device if available else returns default value.
     */
    public static String getBootDevice() {
        String bootDevice = getSystemStringProperty("ro.boot.device");
        if (TextUtils.isEmpty(bootDevice)) {
            bootDevice = "NOT_AVAILABLE";
            Log.i(TAG, String.format("failed to get ro.boot.device. Setting bootDevice to default: %s", bootDevice));
        }
        return bootDevice;
    }

    /**
     * Function to call the Hidden API android.os.SystemProperties.get(key)
     * 
     * @return the property value, or null if reading it failed
     */
    public static String getSystemStringProperty(String key) {
        String value = null;
        try {
            // Access the hidden API through reflection
            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");
            Method methodGetProperty = classSystemProperties.getMethod("get", String.class);
            // get is static, so the Class object passed as receiver is ignored by invoke.
            value = (String) methodGetProperty.invoke(classSystemProperties, key);
        } catch (Exception ex) {
            // Any reflection failure, including a missing class or method, is logged and leaves
            // value null.
            Log.e(TAG, "get " + key + " from SystemProperties failed", ex);
        }
        return value;
    }

    public static boolean isDeviceAdminActive(Context context) {
        // A null context, or no device policy service, reports false instead of failing.
        if (context != null) {
            DevicePolicyManager manager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminReceiver = new ComponentName(DEVICE_ADMIN_PKG, DEVICE_ADMIN_CLS);
            boolean admin = false;
            if (manager != null) {
                admin = manager.isAdminActive(adminReceiver);
            }
            return admin;
        }
        return false;
    }

    public static String getHardwareRevision() {
        // Unlike the other readers this applies no default, so the result may be null or empty.
        return getSystemStringProperty(RO_HW_REVISION);
    }

}
