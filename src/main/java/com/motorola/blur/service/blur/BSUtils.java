/*
 * Static helpers for a background service: they route broadcasts either through the system or
 * through an in-process LocalBroadcastManager, depending on the CCEUtils device checks. They also
 * read build and system properties with defaults, query telephony identifiers per SIM slot, and
 * decide whether the app is being held back by idle or battery rules. Many lookups call hidden
 * platform methods by reflection and turn any failure into a fixed sentinel string, null, -1 or
 * false instead of throwing. Telephony methods that take a slot usually convert it to a
 * subscription id through getSubId before the call. The mobile-data capability flag is static
 * state filled on the first call that has a usable context, and the package-name sets are built
 * once when the class loads.
 */
package com.motorola.blur.service.blur;

import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BSUtils {
    private static final String TAG = "BSUtils";
    private static final String INTERNAL_ONLY = "com.motorola.ccc.internal";
    /**
     * Package group used by the group checks when CCEUtils.isMotoDevice is false; it also seeds
     * the larger set below.
     */
    private static Set<String> CCC_PACKAGE_NAMES_NON_MOTO = new HashSet<String>() {{
        add("com.motorola.ccc.devicemanagement");
    }};
    /**
     * Starts as a copy of the smaller set, so it holds every name in it, then adds three more. The
     * internal package is added only when Build.TYPE is not "user", and the build type is read
     * once at class load.
     */
    private static Set<String> CCC_PACKAGE_NAMES_MOTO = new HashSet<String>(CCC_PACKAGE_NAMES_NON_MOTO) {{

        add("com.motorola.ccc.checkin");
        add("com.motorola.ccc.notification");
        add("com.motorola.ccc.ota");
        if (!"user".equalsIgnoreCase(Build.TYPE)) {
            add(INTERNAL_ONLY);
        }
    }};
    /**
     * Actions that sendPrivateBroadcast delivers in-process through LocalBroadcastManager when
     * CCEUtils.isNonMotoDevice is true; any other action goes out as a system broadcast restricted
     * to this package.
     */
    private static Set<String> LOCAL_BROADCAST_ACTIONS = new HashSet() {{
        add("com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION");
        add("com.motorola.ccc.cce.alarmintent");
        add("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        add("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB");
        add("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
        add("com.motorola.blur.service.mother.mmapi.config.updated");
        add("com.motorola.blur.service.mmapi.succesful.login");
        add("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
        add("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
        add("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
        add("com.motorola.blur.service.mmapiws.request");
        add("com.motorola.blur.service.mmapiws.request.aidl");
        add("com.motorola.blur.service.mmapi.trynow");
        add("com.motorola.blur.service.mmapi.session.expired");
        add("com.motorola.blur.service.mmapi.force.login");
        add("com.motorola.blur.service.blur.pm.alarmintent");
        add("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
        add("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE");
        add("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        add("com.motorola.blur.service.update.device.info");
        add("com.motorola.checkin.pollingManager");
        add("com.motorola.ccc.AccProvisionResponse");
    }};

    /**
     * Subset of the local actions that is sent both locally and as a system broadcast; for example
     * the connectivity action reaches local receivers and then also this package's receivers
     * registered with the system.
     */
    private static Set<String> STANDARD_REBROADCAST_ACTIONS = new HashSet() {{
        add("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
    }};

    /**
     * Cached capability answer: it starts true and can only change to false. The ready flag
     * records that the package manager was consulted, so the feature check repeats only until one
     * call gets a package manager.
     */
    private static boolean sMobileDataCapable = true;
    private static boolean sMobileDataCapableReady = false;

    /**
     * Checked on every call rather than cached, so a change to the log level for this tag takes
     * effect without restarting.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Uses the service permission and the main thread for system registration. When none of the
     * three device checks is true, nothing is registered at all.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (CCEUtils.isMotoDevice(context) || CCEUtils.isOldMotoDevice(context)) {
            registerReceiver(context, receiver, filter, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", null);
        } else if (CCEUtils.isNonMotoDevice(context)) {
            registerLocalReceiver(context, receiver, filter);
        }
    }

    /**
     * On the local path broadcastPermission and scheduler are dropped, because
     * LocalBroadcastManager takes only the receiver and filter.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        if (CCEUtils.isMotoDevice(context) || CCEUtils.isOldMotoDevice(context)) {
            context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        } else if (CCEUtils.isNonMotoDevice(context)) {
            registerLocalReceiver(context, receiver, filter);
        }
    }

    /**
     * Picks its branch the same way registration does; the device checks must give the same answer
     * both times, or the receiver is looked up in the wrong registry.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (CCEUtils.isMotoDevice(context) || CCEUtils.isOldMotoDevice(context)) {
            context.unregisterReceiver(receiver);
        } else if (CCEUtils.isNonMotoDevice(context)) {
            unregisterLocalReceiver(context, receiver);
        }
    }

    /**
     * Always a system broadcast limited to receivers holding the service permission; unlike the
     * private variants it never takes the local path.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        sendBroadcast(context, intent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
    }

    public static void sendBroadcast(Context context, Intent intent, String receiverPermission) {
        context.sendBroadcast(intent, receiverPermission);
    }

    /**
     * On the permission path the receiver gets the final ordered result, starting from code -1
     * with no data or extras. On every other device the intent goes to sendPrivateBroadcast and
     * the receiver argument is not used.
     */
    public static void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver receiver) {
        if (CCEUtils.isMotoDevice(context) || CCEUtils.isOldMotoDevice(context)) {
            context.sendOrderedBroadcast(intent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", receiver, null, -1, null, null);
        } else  {
            sendPrivateBroadcast(context, intent);
        }
    }

    public static void sendPrivateBroadcast(Context context, Intent intent) {
        // A listed action under isNonMotoDevice is delivered locally and the method returns,
        // unless the action is also in the rebroadcast set. Every other case falls through to a
        // system broadcast that only this package's components can receive. setPackage modifies
        // the caller's intent object.
        if (CCEUtils.isNonMotoDevice(context) && LOCAL_BROADCAST_ACTIONS.contains(intent.getAction())) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            if (!STANDARD_REBROADCAST_ACTIONS.contains(intent.getAction())) {
                return;
            }
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendPrivateBroadcast(Context context, Intent intent, String permission) {
        // Same routing but without the rebroadcast step. A listed action on such a device reaches
        // only local receivers, so system-registered receivers never see it, and the permission
        // applies only on the system path.
        if (CCEUtils.isNonMotoDevice(context) && LOCAL_BROADCAST_ACTIONS.contains(intent.getAction())) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        } else {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, permission);
        }
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // All three local helpers use the application context, so they share one
        // LocalBroadcastManager no matter which component's context is passed in.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

        /**
         * Composes the string of the device's locale.
         *
         * @return language code, followed by "_" and the country code if present
         */

        public static String composeLangString() {
            String langString = null;
            Locale loc = Locale.getDefault();
            // A capacity of 8 fits a usual pair such as "en_US" without the builder growing.
            StringBuilder langSB = new StringBuilder(8);

            // Find country and language code
            String lang = loc.getLanguage();
            langSB.append(lang);

            String reg = loc.getCountry();
            // For language "fr" and country "CA" this yields "fr_CA"; with an empty country the
            // result is just "fr".
            if (reg != null && reg.length() > 0)
                langSB.append("_").append(reg);

            langString = langSB.toString();

            return langString;
        }

        /**
         * Returns the verbatim blur version information (major,minor version,include
         * hardware, carrier, language, geographic region and factory/non-factory
         * identifiers)
         *
         * @return String containing blur version
         */
        public static String getBlurVersion() {
            // The full version property is returned as read when present. Only when it is null or
            // empty is a Version assembled from properties and build fields.
            String blurVersion = getSystemStringProperty("ro.build.version.full");
            if( blurVersion == null || blurVersion.isEmpty()) {
                // Carrier, language and country each fall back to their own default, so those
                // three values are never empty here.
                Version v = new Version();
                v.setHardware(getHardwareType());
                v.setCarrier(getCarrier());
                v.setLanguage(getLanguage());
                v.setGeography(getCountry());

                // The major version is the SDK level and the minor version is fixed at 0. The
                // build number is parsed from Build.VERSION.INCREMENTAL and stays 0 when that
                // field holds letters or dots.
                int bld_num = 0;
                int maj_ver = Build.VERSION.SDK_INT;
                int min_ver = 0;
                try {
                    bld_num = Integer.parseInt(Build.VERSION.INCREMENTAL);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "Error with auto-generating build_number in blur version string." + "So setting build_number to zero");
                }
                v.setMajorMinorVersion(maj_ver, min_ver, bld_num);
                if (DEBUG())
                    Log.v(TAG, "getBlurVersion() returning " + v.toString());

                blurVersion = v.toString();
            }
            return blurVersion;
        }

        public static boolean isFactoryBuild() {
            boolean isFactoryBuild = false;

            String factoryBld = getSystemStringProperty("ro.build.motfactory");
            // Only the exact value "1" counts; a missing, unreadable or any other value gives
            // false.
            if (factoryBld != null && factoryBld.equals("1")) {
                isFactoryBuild = true;
            }
            return isFactoryBuild;
        }

        public static String getCountry() {
            // Falls back to "US" when the region property is empty or could not be read.
            String country = getSystemStringProperty("ro.product.locale.region");

            if (TextUtils.isEmpty(country)) {
                country = "US";
            }
            return country;
        }

        public static String getISOCountryCode(Context context) {
            // Lookup order: stored activation country code, then the region property, then the
            // network country, then the SIM country, then the locale property. The chosen value is
            // written back to settings on every call. After the first call the stored value is
            // therefore returned, and later network or SIM changes are not picked up.
            String isoCode = CCESettings.getValue(context,
                    Configuration.ACTIVATION_COUNTRY_CODE.dbName(), "");
            if (TextUtils.isEmpty(isoCode)) {
                String country = getSystemStringProperty("ro.lenovo.region");
                // A region property containing "prc" maps straight to the CN region name without
                // consulting telephony.
                if (!TextUtils.isEmpty(country) && country.contains("prc")) {
                    isoCode = Configuration.MMRegion.CN.name();
                } else {
                    TelephonyManager mTelephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    isoCode = mTelephonyManager.getNetworkCountryIso();
                    if (TextUtils.isEmpty(isoCode)) {
                        isoCode = mTelephonyManager.getSimCountryIso();
                        if (TextUtils.isEmpty(isoCode)) {
                            country = getSystemStringProperty("ro.product.locale");
                            // A locale property ending in "cn" in any letter case, such as
                            // "zh-CN", gives CN. Anything else, including an empty property, gives
                            // ROW, so this innermost branch always ends with a non-empty value.
                            if (!TextUtils.isEmpty(country)
                                    && country.toUpperCase().endsWith(
                                            Configuration.MMRegion.CN.name())) {
                                isoCode = Configuration.MMRegion.CN.name();
                            } else {
                                isoCode = Configuration.MMRegion.ROW.name();
                            }
                        }
                    }
                }
            }
            CCESettings.insertValue(context, Configuration.ACTIVATION_COUNTRY_CODE.dbName(),
                    isoCode);
            return isoCode;
        }

        public static String getHardwareType() {

            // Build.PRODUCT serves as the hardware field of the fallback version string.
            return Build.PRODUCT;
        }

        public static String getLanguage() {
            // Defaults to "en" when the language property is empty or unreadable.
            String language = getSystemStringProperty("ro.product.locale.language");
            if (TextUtils.isEmpty(language)) {
                language = "en";
            }
            return language;
        }

        public static String getCarrier() {
            // A carrier of "unknown" is treated like a missing one and replaced by the customer id
            // property. Only when that is also empty does the factory flag choose between
            // "Factory" and "unknown", so the result is never empty.
            String carrier = getSystemStringProperty("ro.carrier");
            if ((carrier == null) || (carrier.length() == 0)
                    || "unknown".equals(carrier)) {
                carrier = getSystemStringProperty("ro.mot.build.customerid");
            }

            if ((carrier == null) || (carrier.length() == 0)) {
                if (isFactoryBuild())
                    carrier = "Factory";
                else
                    carrier = "unknown";
            }
            return carrier;
        }

        public static String getFingerPrint() {
            return Build.FINGERPRINT;
        }

        public static String readBarcode() {
            //try to get the barcode value from Build.SERIAL first
            String value = Build.SERIAL;
            // Each source is tried only when the previous one is null or empty; the sentinel is
            // returned when all three are.
            if ((value == null) || value.equals("")) {
                value = getSystemStringProperty("ro.ril.barcode");
                if ((value == null) || value.equals("")) {
                    value = getSystemStringProperty("ro.gsm.barcode");
                    if (( value == null) || value.equals("")) {
                        value = "BARCODE_NOT_AVAILABLE";
                    }
                }
            }
            return value;
        }

        public static String getSWChksum() {
            // Returns "FFFF" whenever the property is missing, empty or unreadable, and logs that
            // default at info level.
            String swChkSum = getSystemStringProperty("sys.build.version.checksum");
            if (swChkSum == null || swChkSum.isEmpty() ){
                swChkSum = "FFFF";
                Log.i(TAG, String.format("failed to get sys.build.version.checksum. Setting swChkSum to default: %s", swChkSum));
            }
            return swChkSum;
        }

        public static String getSystemStringProperty(String propName) {
            String value = null;
            try {
                //SystemProperties is a hidden API, so reflection is needed
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // SystemProperties.get is static, so the first argument to invoke is ignored. Its
                // one-argument form returns an empty string for an unset key, so callers test for
                // both null and empty.
                value = (String)get.invoke(c, propName);
            } catch(Exception e) {
                Log.e(TAG, "get " + propName + " from SystemProperties failed", e);
                value = null;
            }
            return value;
        }

        /**
     * Get the IMEI number if available, NO_SERIAL_NUMBER if the device has no telephony
     * or none was returned, and INVALID_SERIAL_NUMBER if the value is malformed.
     * @param ctx Context
     * @return String
     */
    public static String getIMEI(final Context ctx) {
    	String imei = null;

    	// Without telephony support the device id is never requested, so imei stays null and the
    	// result is NO_SERIAL_NUMBER.
    	if (isMobileDataCapable(ctx)) {
    		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    		if (tm != null) {
    			try {
    			    imei = tm.getDeviceId();
    			} catch (SecurityException e) {
    			    Log.e(TAG, "getIMEI(): Security Exception.");
    			    imei = "SERIAL_NUMBER_NOT_AVAILABLE";
    			}
    		} else {
    			imei = "SERIAL_NUMBER_NOT_AVAILABLE";
    		}
        }


        if (imei == null) {
            imei = "NO_SERIAL_NUMBER";
        } else if (imei != "SERIAL_NUMBER_NOT_AVAILABLE") {
            // Accepts 14 to 50 characters that are all hexadecimal digits. A 15-digit value
            // passes, while a 10-character value or one containing a letter after f becomes
            // INVALID_SERIAL_NUMBER.
            if (imei.length() < 14 || imei.length() > 50  || !Pattern.matches("^[0-9a-fA-F]*", imei)){
                imei = "INVALID_SERIAL_NUMBER";
            }
        }
        return imei;
    }

    public static boolean isMobileDataCapable(final Context ctx) {
        boolean isMdc;
        // With a null context the cached value, initially true, is returned without any check.
        if (ctx == null) {
            isMdc = sMobileDataCapable;
        } else {
            if (!sMobileDataCapableReady) {
                PackageManager pMgr = ctx.getPackageManager();
                if (pMgr != null) {
                    // The flag is cleared only when the telephony feature is absent; when the
                    // feature is present the default true is kept.
                    if (!pMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        sMobileDataCapable = false;
                    }
                    sMobileDataCapableReady = true;
                }
            }
            isMdc = sMobileDataCapable;
        }

        return isMdc;
    }

    public static boolean isDeviceAdminActive(final Context ctx) {
        // False when the context is null, when there is no policy service, or when the
        // device-management admin receiver is not an active admin.
        boolean ret = false;
        if (ctx != null) {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Constructs the admin component of Device Management
            ComponentName admin = new ComponentName(
                    "com.motorola.ccc.devicemanagement",
                    "com.motorola.ccc.devicemanagement.AdminReceiver");
            if (dpm != null) {
                ret = dpm.isAdminActive(admin);
            }
        }

        return ret;
    }

    /**
     * Get the IMEI number of the given slot if available, or INVALID_IMEI if the value is malformed.
     * @param ctx Context
     * @param slotId
     * @return String
     */
    public static String getIMEI(Context ctx, int slotId) {
        String imei = null;
        try {
            Object telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                // getDeviceId(int) takes the slot index directly, unlike the subscriber-based
                // calls below, which first map the slot through getSubId.
                Method getDeviceIdMeth = telephonyManagerClass.getMethod("getDeviceId", int.class);
                imei = (String) getDeviceIdMeth.invoke(telephonyManager, slotId);
            } else {
                Log.e(TAG, "telephonyManager is null");
            }
        } catch (Exception e) {
            // Any failure leaves imei null, including a method missing on this platform level or a
            // permission error wrapped by invoke, and null becomes IMEI_NOT_AVAILABLE.
            Log.e(TAG, "Error getting IMEI from framework, Exception:" + e);
        }
        if (imei == null) {
            imei = "IMEI_NOT_AVAILABLE";
        } else {
            // Same 14-to-50 hexadecimal-character rule as the single-argument getIMEI, but with
            // its own sentinels.
            if (imei.length() < 14 || imei.length() > 50  || !Pattern.matches("^[0-9a-fA-F]*", imei)){
                imei = "INVALID_IMEI";
            }
        }
        return imei;
    }

    /**
     * Get the Phone Number of the given slot if available, or INVALID_PHONE_NUMBER if the value is malformed.
     * @param ctx Context
     * @param slotId
     * @return String
     */
    public static String getPhoneNumber(Context ctx, int slotId) {
        String phoneNum = null;
        try {
            Object telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                Method getLine1NumMeth = telephonyManagerClass.getMethod(
                        "getLine1NumberForSubscriber", int.class);
                // The slot is mapped to a subscription id; when none exists getSubId returns -1,
                // and that value is still passed on.
                int subId = BSUtils.getSubId(slotId);
                phoneNum = (String) getLine1NumMeth.invoke(telephonyManager, subId);
            } else {
                Log.e(TAG, "telephonyManager is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting Phone Num from framework, Exception:" + e);
        }
        if (phoneNum == null) {
            phoneNum = "PHONE_NUMBER_NOT_AVAILABLE";
        } else {
            // Accepts 7 to 50 characters made of digits, plus signs, hyphens and spaces. "12-3456"
            // (7 characters) passes, while a 6-digit value or one containing parentheses becomes
            // INVALID_PHONE_NUMBER.
            if (phoneNum.length() < 7 || phoneNum.length() > 50  || !Pattern.matches("^[\\+0-9\\- ]*", phoneNum)) {
                phoneNum = "INVALID_PHONE_NUMBER";
            }
        }
        return phoneNum;
    }

    /**
     * Get the IMSI number of the given slot if available, or INVALID_IMSI if the value is malformed.
     * @param ctx Context
     * @param slotId
     * @return String
     */
    public static String getIMSI(Context ctx, int slotId) {
        String imsi = null;
        try {
            Object telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                Method getSubsIdMeth = telephonyManagerClass.getMethod(
                        "getSubscriberId", int.class);
                int subId = BSUtils.getSubId(slotId);
                imsi = (String) getSubsIdMeth.invoke(telephonyManager, subId);
            } else {
                Log.e(TAG, "telephonyManager is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting IMSI from framework, Exception:" + e);
        }
        if (imsi == null) {
            imsi = "IMSI_NOT_AVAILABLE";
        } else{
            // Accepts only 13 to 16 decimal digits: a 15-digit value passes, while a 12-digit
            // value or one containing any letter becomes INVALID_IMSI.
            if(imsi.length() < 13 || imsi.length() > 16  || !Pattern.matches("^[0-9]*", imsi)) {
                imsi = "INVALID_IMSI";
            }
        }
        return imsi;
    }

    public static boolean isMultiSimDevice() {
        boolean isMultiSim = false;
        try {
            Class<?> simtelephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
            // getDefault and isMultiSimEnabled are looked up by reflection; if either is missing
            // or throws, the device is treated as single-SIM.
            Method getDefaultMeth = simtelephonyManagerClass.getMethod("getDefault");
            Object telephonyManager = getDefaultMeth.invoke(simtelephonyManagerClass);
            Method isMultiSimEnabledMeth = simtelephonyManagerClass.getMethod("isMultiSimEnabled");
            isMultiSim = (Boolean) isMultiSimEnabledMeth.invoke(telephonyManager);
        } catch (Exception e) {
            Log.e(TAG, "Error checking isMultiSimEnabled, Exception:" + e);
        }
        return isMultiSim;
    }

    public static boolean isCDMAOnlyDevice(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int type = 0;
        if (tm != null) {
            type = tm.getPhoneType();
        }
    	// The phone type stays 0 when there is no telephony service, so only a reported type equal
    	// to 2 returns true.
    	return (type == 2);
    }

    public static int getSubId(int slotId) {
        int[] result = new int[0];
        try {
            Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Method getSubsIdMeth = subscriptionManagerClass.getMethod("getSubId", int.class);
            // The SubscriptionManager getSubId method is static, so the class object passed as
            // receiver is ignored; it returns an array of subscription ids for the slot.
            result = (int[]) getSubsIdMeth.invoke(subscriptionManagerClass, slotId);
        } catch (Exception e) {
            Log.e("log:", "Error getting subid from framework, Exception:" + e);
        }
        // Only the first id is used. A null or empty array gives -1, and so does any failure,
        // which leaves the initial empty array.
        return result != null ? (result.length > 0 ? result[0] : -1) : -1;
    }

    public static String getHardwareRevision() {
        // No default is applied, so this can return null or an empty string when the property is
        // missing.
        String hw_rev = getSystemStringProperty("ro.hw.revision");
        return hw_rev;
    }

    public static String getSimOperator(Context ctx, int slotId) {
        String simOperator = null;
        // Only a READY SIM is queried. Any other state, including the ABSENT default that
        // getSimState returns on failure, yields the sentinel.
        int sim_state = getSimState(ctx, slotId);
        if (sim_state == TelephonyManager.SIM_STATE_READY ) {
            try {
                Object telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                    Method getSubsIdMeth = telephonyManagerClass.getMethod("getSimOperator", int.class);
                    // The state check used the slot index, while this call uses the subscription
                    // id derived from it.
                    int subId = getSubId(slotId);
                    simOperator = (String) getSubsIdMeth.invoke(telephonyManager, subId);
                } else {
                    Log.e(TAG, "telephonyManager is null");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting SimOperator from framework, Exception: " + e);
                simOperator = null;
            }
        } else {
            Log.e(TAG, "Sim is not in ready state, Current state is " + sim_state);
        }
        // SIM_NOT_AVAILABLE is the exact string that getMCCMNC and getMccMnc test for.
        if (simOperator == null) {
            simOperator = "SIM_NOT_AVAILABLE";
        }

        return simOperator;
    }

    public static int getSimState(Context context, int slotId) {
        // ABSENT is the starting value, so a failed lookup makes callers treat the slot as having
        // no usable SIM.
        int state = TelephonyManager.SIM_STATE_ABSENT;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                Method getSubsIdMeth = telephonyManagerClass.getMethod("getSimState", int.class);
                state = (int)getSubsIdMeth.invoke(telephonyManager, slotId);
            } else {
                Log.e(TAG, "telephonyManager is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting state from framework, Exception: " + e);
        }
        return state;
    }

    public static List<String> getSimOperatorList(Context ctx) {
        List<String> simOperatorList = new ArrayList<String>();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            // Multi-SIM devices get exactly two entries, for slots 0 and 1, and other devices get
            // one entry for slot 0. Any entry may be the sentinel.
            if (isMultiSimDevice()) {
                simOperatorList.add(getSimOperator(ctx, 0));
                simOperatorList.add(getSimOperator(ctx, 1));
            } else {
                simOperatorList.add(getSimOperator(ctx, 0));
            }
        } else {
            Log.e(TAG, "TelephonyManager is null...");
            simOperatorList.add("SIM_NOT_AVAILABLE");
        }
        return simOperatorList;
    }


    public static List<String> getMCCMNC(String simOperator) {
        List<String> mccmncList = new ArrayList<String>();
        /*
         * The first three digits are the MCC, the rest is the MNC
         */
        if (TextUtils.isEmpty(simOperator) || "SIM_NOT_AVAILABLE".equals(simOperator)) {
            mccmncList.add("MCC_NOT_AVAILABLE");
            mccmncList.add("MNC_NOT_AVAILABLE");
        } else {
            // "310260" splits into MCC "310" and MNC "260", and "23415" into "234" and "15"; an
            // empty or sentinel operator gives the two NOT_AVAILABLE entries instead.
            mccmncList.add(simOperator.substring(0, 3));
            mccmncList.add(simOperator.substring(3));
        }
        return mccmncList;
    }

    public static String getGroupID(Context context, int slotId) {
        String gId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                Method getMethGroupIdLevel1 = telephonyManagerClass.getMethod(
                        "getGroupIdLevel1", int.class);
                // Group id level 1 is requested for the slot's subscription id; a missing method
                // or any failure resets gId to null so the sentinel is returned.
                int subId = getSubId(slotId);
                gId = (String)getMethGroupIdLevel1.invoke(telephonyManager, subId);
            } else {
                Log.e(TAG, "telephonyManager is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting GroupIdLevel1 from framework, Exception: " + e);
            gId = null;
        }

        if (gId == null) {
            gId = "GID_NOT_AVAILABLE";
        }
        return gId;
    }

    public static String getMccMnc(final Context context) {
        // Reads slot 0 only and turns the sentinel into null, so callers see null for an absent,
        // not-ready or unreadable SIM.
        String mcc_mnc = BSUtils.getSimOperator(context, 0);
        if (mcc_mnc.equals("SIM_NOT_AVAILABLE")){
            mcc_mnc = null;
        }
        return mcc_mnc;
    }

    public static JSONObject getExtraSettingsFilter(Context context, String channelID) {
        JSONObject extrafilter = new JSONObject();
        try {
            extrafilter.put("channelID", channelID);
            // org.json removes a key when put receives a null value. A null MCC-MNC or an
            // unreadable carrier property therefore leaves that key out of the object instead of
            // storing null.
            extrafilter.put("mcc-mnc", getMccMnc(context));
            extrafilter.put("ro.carrier", getSystemStringProperty("ro.carrier"));
        } catch (JSONException e){
            // On a JSON error the method returns null rather than a partly filled object.
            Log.e(TAG,"Failed to create JSON object for getExtraSettingsFilter" + e);
            extrafilter = null;
        }
        return extrafilter;

    }

    public static boolean isIdleOrAppStandbyMode(Context mCtxt){
        boolean ret = false;
        // Below API level 23 the method reports false without any check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager mPowerManager = (PowerManager) mCtxt.getSystemService(Context.POWER_SERVICE);
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) mCtxt.getSystemService(Context.USAGE_STATS_SERVICE);

            // Exemptions come first. If battery optimization is ignored, or the app is temporarily
            // whitelisted, none of the idle checks run and false is returned. For a 3c package, it
            // is enough that any package of its group ignores optimization.
            boolean is3cPackage = BSUtils.is3cPackage(mCtxt);
            if (!BSUtils.isIgnoringBatteryOptimization(mCtxt, mPowerManager, is3cPackage) && !BSUtils.isAppTempWhiteListed()) {
                // Checks run in order: light idle (API 24 and later), then deep idle, then app
                // standby. The first one that holds sets the result and is the one logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && BSUtils.isLightDeviceIdleMode(mPowerManager)) {
                    Log.d(TAG, "isIdleOrAppStandbyMode - Light Doze mode");
                    ret = true;
                } else if (mPowerManager.isDeviceIdleMode()) {
                    Log.d(TAG, "isIdleOrAppStandbyMode - Deep Doze mode");
                    ret = true;
                } else if (BSUtils.isAppIdleMode(mCtxt, mUsageStatsManager, is3cPackage)) {
                    Log.d(TAG, "isIdleOrAppStandbyMode - AppIdle mode");
                    ret = true;
                }
            }
        }
        return ret;
    }

    //return true if the current package is one of the 3c packages of this device type
    public static boolean is3cPackage(Context context) {
        // Membership depends on the device check inside get3cPackage, so the same package name can
        // belong to the group on one device type and not on another.
        Set<String> ccc = get3cPackage(context);
        return ccc.contains(context.getPackageName());
    }

    //returns the 3c package names for a moto or a non-moto device
    public static Set<String> get3cPackage(Context context) {
        return CCEUtils.isMotoDevice(context) ? CCC_PACKAGE_NAMES_MOTO : CCC_PACKAGE_NAMES_NON_MOTO;
    }

    public static boolean isIgnoringBatteryOptimization(Context context, PowerManager mPowerManager, boolean is3cPackage){
        boolean isIgnoringBatteryOptimization = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // For a group member, exemption of any one package in the set counts for the whole
            // group. For example, if only the device-management package is exempt, every member
            // gets true.
            if (is3cPackage) {
                Set<String> ccc = get3cPackage(context);
                for (String pkg : ccc) {
                    if (mPowerManager.isIgnoringBatteryOptimizations(pkg)) {
                        isIgnoringBatteryOptimization = true;
                        break;
                    }
                }
            }else {
                isIgnoringBatteryOptimization = mPowerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
        }
        return isIgnoringBatteryOptimization;
    }

    public static boolean isAppIdleMode(Context context, UsageStatsManager mStatsManager, boolean is3cPackage){

        boolean isAppIdle = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // For a group member the app counts as idle only when every package in the set is
            // inactive; a single active package makes the result false.
            if (is3cPackage) {
                Set<String> ccc = get3cPackage(context);
                for (String pkg : ccc) {
                    if (!mStatsManager.isAppInactive(pkg)) {
                        isAppIdle = false;
                        break;
                    }
                }
            }else {
                isAppIdle = mStatsManager.isAppInactive(context.getPackageName());
            }

        }
        return isAppIdle;
    }



    public static boolean isLightDeviceIdleMode(PowerManager mPowerManager) {
        boolean isLightDeviceIdleMode = false;
        try {
            Class<?> powerManagerClass = Class.forName("android.os.PowerManager");
            Method isLightDeviceIdleModeMethod = powerManagerClass.getMethod("isLightDeviceIdleMode");
            // Called reflectively. Where the method is missing or throws, light idle is reported
            // false and the caller goes on to the deep idle check.
            isLightDeviceIdleMode = (boolean) isLightDeviceIdleModeMethod.invoke(mPowerManager);

        } catch (Exception e) {
            Log.e(TAG, "isLightDeviceIdleMode exception" + e);
        }
        return isLightDeviceIdleMode;
    }





    public static boolean isAppTempWhiteListed(){
        boolean isAppTempWhiteListed  = false;

        // A null list is treated as empty. Matching uses app ids, not full uids:
        // UserHandle.getAppId strips the user part of the uid, so the same app matches under any
        // user.
        int[] tempWhiteList = getAppIdTempWhitelist();
        int len = tempWhiteList != null ? tempWhiteList.length : 0;
        if (len>0) {
            // binarySearch needs a sorted array, so the whitelist is sorted in place first; a
            // result of 0 or more means the app id was found.
            Arrays.sort(tempWhiteList);
            if (Arrays.binarySearch(tempWhiteList, android.os.UserHandle.getAppId(android.os.Process.myUid())) > -1) {
                Log.i(TAG, "App is temporarily whitelisted uid = " + android.os.Process.myUid());
                isAppTempWhiteListed = true;
            }

        }
        return isAppTempWhiteListed;
    }

    public static int[] getAppIdTempWhitelist() {
        //Reference:
        // public int[] getAppIdTempWhitelist();

        int[] tempWhiteList = null;
        try {
            Class<?> iDeviceIdleControllerStubClass = Class.forName("android.os.IDeviceIdleController$Stub");
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getAppIdTempWhitelistMethod = iDeviceIdleControllerStubClass.getMethod("getAppIdTempWhitelist");
            Method asInterfaceMethod = iDeviceIdleControllerStubClass.getMethod("asInterface",  IBinder.class);
            Method getServiceMethod = serviceManagerClass.getMethod("getService" ,String.class);

            // Fetches the binder registered as "deviceidle" from ServiceManager, converts it with
            // asInterface and asks it for the whitelist, all by reflection. Any failure leaves the
            // list null.
            Object iDeviceIdleController = asInterfaceMethod.invoke(null,getServiceMethod.invoke(null, "deviceidle"));
            tempWhiteList = (int []) getAppIdTempWhitelistMethod.invoke(iDeviceIdleController);
        } catch (Exception e) {
            Log.e(TAG, "isAppTempWhiteListed exception " + e);
        }

        return tempWhiteList;
    }

    public static boolean isDataSaverEnabled(Context context){
        boolean isDataSaverOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            ConnectivityManager connMgr =
                    (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reported on only when both conditions hold: the active network is metered and
            // background restriction is fully enabled. An unmetered network or a whitelisted
            // restriction status gives false, and below API 24 the result is always false.
            if (connMgr.isActiveNetworkMetered() && connMgr.getRestrictBackgroundStatus()
                        == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED){
                Log.i(TAG, "Data Saver - Enabled");
                isDataSaverOn = true;
            }
        }
        return isDataSaverOn;
    }
}
