/*
 * Adapts Android system services and a key-value settings store to the IPlatform interface. The
 * constructor builds one configuration helper, one device-info helper, one logger and two empty
 * helpers, and the getters return those same objects. The exception is getNetwork, which builds a
 * new Network on every call. Every configuration read and write goes through CCESettings while
 * holding the monitor of the SharedPreferences object, so reads and writes made through
 * Configurations are serialized on that lock. DeviceInfo reads identifiers from TelephonyManager
 * or BSUtils and checks their length and characters. It replaces failures with fixed marker
 * strings, and for some markers it substitutes a non-empty override stored in configuration.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Version;
import com.motorola.ccc.cce.CCESettings;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class AndroidPlatformImpl implements IPlatform {

    class Utilities implements IPlatform.Utilities {
    }

    /**
     * Every getter reads one named key through getConfigValue and returns the raw string or parses
     * it. Some numeric getters fall back to the enum default when the key is absent; others throw
     * or return null. It is an inner class so that getConfigValue can reach the outer _context and
     * _prefs.
     */
    class Configurations implements IPlatform.Configurations {

        @Override
        public String getMmiApiBaseUrl() {
            return getConfigValue(Configuration.MMAPI_URL.dbName());
        }

        @Override
        public String getMMApiDeviceID() {
            return getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        }

        @Override
        public String getMMApiSessionToken() {
            return getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
        }
        @Override
        public String getMMApiSettingsVersion() {
            return getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
        }

        @Override
        public String getOAuthToken() {
            return getConfigValue("blur.service.cred.oauthToken");
        }

        @Override
        public String getOAuthSecret() {
            return getConfigValue("blur.service.cred.oauthTokenSecret");
        }

        @Override
        public Integer getSocketTimeout() {
            String val = getConfigValue(Configuration.SOCKET_TIMEOUT.dbName());
            // An absent key falls back to the SOCKET_TIMEOUT default. A stored but non-numeric
            // value makes Integer.valueOf throw NumberFormatException to the caller.
            return val == null? Integer.valueOf(Configuration.SOCKET_TIMEOUT.defaultValue()) : Integer.valueOf(val);
        }

        /**
         * Returns null rather than zero when no skew has been stored, so callers can tell
         * "unknown" apart from a zero skew.
         */
        public Long getTimeSkew(){
            String val = getConfigValue("blur.service.cred.timeskew");
            return (val == null)?null:Long.valueOf(val);
        }

        @Override
        public String getProxyHost() {
            return getConfigValue(Configuration.MMAPI_WS_PROXY_HOST.dbName());
        }
        public int getProxyPort() {
            // There is no fallback here: an absent key passes null to Integer.valueOf, which
            // throws NumberFormatException, and unboxing to int happens only on success.
            return Integer.valueOf(getConfigValue(Configuration.MMAPI_WS_PROXY_PORT.dbName()));
        }

        @Override
        public Integer getChunkSizeDefault() {
            Integer value = null;
            // An absent or non-numeric value throws inside this try, the error is logged, and the
            // method returns null instead of a number.
            try {
                value = Integer.valueOf(getConfigValue(Configuration.CHUNK_SIZE.dbName()));
                if (value == null) {
                    value = Integer.valueOf(Configuration.CHUNK_SIZE.defaultValue());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting CHUNK_SIZE from the configuration");
            }

            return value;
        }

        /**
         * Unlike getChunkSizeDefault, this returns the CHUNK_SIZE default when the key is absent,
         * and lets a malformed value's NumberFormatException reach the caller.
         */
        public Integer getChunkSize() {
            String val = getConfigValue(Configuration.CHUNK_SIZE.dbName());
            return val == null? Integer.valueOf(Configuration.CHUNK_SIZE.defaultValue()) : Integer.valueOf(val);
        }

        @Override
        public Boolean getSendPersonalInfo() {
            // Any stored value other than exactly "0" counts as true, for example "1" or "no". An
            // absent key makes equals run on null and throw NullPointerException.
            return (! getConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName()).equals("0"));
        }

        public Integer getWakelockTime() {
            // An absent or non-numeric value throws NumberFormatException; there is no default
            // here.
            return Integer.valueOf(getConfigValue(Configuration.WAKE_LOCK_TIME.dbName()));
        }

        /**
         * Parses a comma-separated list of integers, using the enum default when the key is
         * absent. For example, "5,10,30" gives {5, 10, 30}. StringTokenizer skips empty fields, so
         * "5,,10" gives {5, 10}, and "" gives an empty array. A token with spaces or letters makes
         * parseInt throw.
         */
        public int[] getBackOffTimeValues() {
            int retVal[] = null;

            String values = getConfigValue(Configuration.MOTHER_BACKOFF_VALUES.dbName());
            if(values == null) {
                values = Configuration.MOTHER_BACKOFF_VALUES.defaultValue();
            }

            StringTokenizer valuesTokenizer = new StringTokenizer(values, ",");

            // The array is sized from countTokens before any token is consumed, so the loop pulls
            // exactly that many tokens.
            retVal = new int[valuesTokenizer.countTokens()];

            for(int index = 0; index < retVal.length; ++index) {
                retVal[index] = Integer.parseInt((String) valuesTokenizer.nextElement());
            }

            return retVal;
        }

        public String getCCEAppId() {
            return getConfigValue(Configuration.MMAPI_APP_ID.dbName());
        }

        public String getCCEAppSecret() {
            return getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
        }

        @Override
        public Integer getThreadPoolSize() {
            Integer value = null;
            try {
                // An absent or malformed value is caught and logged, and null is returned, so
                // callers must handle a null pool size.
                value = Integer.parseInt(getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
            } catch (Exception e) {
                Log.e(TAG, "Error getting MOTHER_THREAD_POOL_SIZE from the configuration");
            }

            return value;
        }


        @Override
        public Boolean useIMEIAsUniqueIdentifier() {
            // Only the exact string "1" yields true. An absent key makes equals run on null and
            // throw NullPointerException.
            return (getConfigValue(Configuration.MMAPI_USE_IMEI_UNIQUE_IDENTIFIER.dbName()).equals("1"));
        }
        @Override
        public String getDeviceProvisionedTime() {
            return getConfigValue("blur.service.mother.provisionTime");
         }
        @Override
        public String getConfigValue(String name) {
            // Locks the outer _prefs instance, the same lock setConfigValue takes, so reads and
            // writes made through this class never interleave. The data itself is reached through
            // CCESettings, not through _prefs.
            synchronized (_prefs) {
                return CCESettings.getValue(_context, name, null);
            }
        }

        @Override
        public boolean setConfigValue(String name, String value) {
            synchronized (_prefs) {
                CCESettings.insertValue(_context, name, value);
                // Returns true once insertValue returns; an exception from insertValue propagates
                // instead of producing false.
                return true;
            }
        }
    }

    /**
     * Keeps the last NetworkInfo in _ni. hasNetwork refreshes it, and the other methods call
     * hasNetwork before reading _ni, so they always read a fresh value. All methods synchronize on
     * this instance so that the refresh and the following read of _ni are not split by another
     * thread. getNetwork builds a new instance per call, so this cache is not shared between
     * callers.
     */
    class Network implements IPlatform.Network {

        private NetworkInfo _ni;
        final String OTHER = "OTHER";
        final String DISALLOW_DELIM=",";
        private final String WAN[][] = {
            {"UNKNOWN", "0"}, {"GPRS", "1"}, {"EDGE", "2"}, {"UMTS", "3"}, {"CDMA", "4"},
            {"EVDO_0", "5"}, {"EVDO_A", "6"}, {"1xRTT", "7"}, {"HSDPA", "8"},
            {"HSUPA", "9"}, {"HSPA", "10"}, {"IDEN", "11"}, {"EVDO_B", "12"},
            {"LTE", "13"}, {"EHRPD", "14"}, {"HSPA+", "15"}
        };
        private final TelephonyManager _tm;
        private final ConnectivityManager _cm;

        /**
         * Looks up both system services once per Network object, through the outer context.
         */
        Network() {
            _tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            _cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public synchronized boolean hasNetwork() {
            _ni = _cm.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when there is no active network, which is reported
            // as no network.
            return _ni != null && _ni.isConnected();
        }

        @Override
        public synchronized String getNetworkType() {
            if (!hasNetwork())
                return "UNKNOWN";

            return _ni.getTypeName();
        }

        @Override
        public synchronized String getNetworkSubType() {
            // Returns "UNKNOWN" both when there is no network and when the active network is not
            // mobile, such as Wi-Fi.
            if (!isMobile())
                return "UNKNOWN";

            return _ni.getSubtypeName();
        }

        public synchronized boolean isMobile() {
            return hasNetwork() && _ni.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * Forwards each call unchanged to Log; it is static because it uses no outer state.
     */
    static class Logger implements IPlatform.Logger {

        public void registerTag(String logTag) {
            Log.registerTag(logTag);
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
        }
    }

    static class Services implements IPlatform.Services {
    }

    /**
     * Each identifier getter follows the same steps: read the value, validate it, map failures to
     * a marker string, then for "not available" or "invalid" markers return a non-empty stored
     * override instead. The "NO_..." markers for devices that are not mobile-data capable are
     * returned without any override.
     */
    class DeviceInfo implements IPlatform.DeviceInfo {

        public DeviceInfo() {

        }

        @Override
        public String getCountry() {
            return BSUtils.getCountry();
        }

        @Override
        public String getCountryFromBlurVersion() {
            // Parses the BSUtils version string with Version.fromString. A parse failure is logged
            // and gives null, unlike getCarrierFromBlurVersion, which silently gives "".
            String result = null;
            String fullBlurVersion = getSWVersion();
            try {
                result = Version.fromString(fullBlurVersion).getGeography();
            } catch (Exception e) {
                Log.e(TAG, "failed to parse country/region from blur version " + fullBlurVersion, e);
                e.printStackTrace();
            }
            return result;
        }

        public String getCarrierFromBlurVersion() {
            // Starts as "" so that an unparsable version yields an empty carrier rather than null.
            String regionAndCarrier = "";
            try {
                regionAndCarrier = Version.fromString(getSWVersion()).getCarrier();
            } catch (Exception e) {
                // An unparsable version leaves the carrier empty.
            }
            return regionAndCarrier;
        }

        @Override
        public String getCarrier() {
            return BSUtils.getCarrier();
        }

        @Override
        public String getChannelId() {

            String channelid = getConfiguration().getConfigValue(Configuration.MMAPI_CHANNEL_ID.dbName());
            // A null or empty stored channel id becomes the literal "unknown".
            if(TextUtils.isEmpty(channelid)){
                channelid = "unknown";
            }
            return channelid;
        }

        @Override
        public String getOSVersion() {
            String androidOS = Build.VERSION.RELEASE;
            return androidOS;
        }

        public String getSWVersion() {
            return BSUtils.getBlurVersion();
        }

        @Override
        public String getIMSI() {
            // A device that is not mobile-data capable gets "NO_IMSI". A null result or a
            // SecurityException gives "IMSI_NOT_AVAILABLE". A value that is not 13 to 16 digits
            // gives "INVALID_IMSI". For example, "12345" has length 5, so it becomes
            // "INVALID_IMSI" and is then replaced by the stored MMAPI_IMSI value when that value
            // is non-empty.
            String imsi = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTelephonyManger != null) {
                    try {
                        imsi = mTelephonyManger.getSubscriberId();
                        if(imsi != null) {
                            // Pattern.matches must match the whole string, so "^[0-9]*" accepts
                            // only all-digit input.
                            if( imsi.length() < 13 || imsi.length() > 16 || !Pattern.matches("^[0-9]*", imsi) ) {
                                imsi = "INVALID_IMSI";
                            }
                        }
                    } catch (SecurityException e) {
                        imsi = null;
                        Log.e(TAG, "getIMSI(): Security Exception.");
                    }
                }

                if (imsi == null) {
                    imsi = "IMSI_NOT_AVAILABLE";
                }
            } else {
                imsi = "NO_IMSI";
            }

            // The identity comparison matches because imsi was assigned these same literals
            // earlier in this method. "NO_IMSI" and valid values skip the override.
            if (imsi == "INVALID_IMSI" || imsi == "IMSI_NOT_AVAILABLE") {
                ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMSI.dbName());
                if (ieccode != null && ieccode.length() != 0) {
                    imsi = ieccode;
                }
            }
            return imsi;
        }

        @Override
        public String getPhoneNumber() {
            // Same steps as getIMSI, but a valid number has 7 to 50 characters drawn from digits,
            // '+', '-' and space. For example, "+1 555-0100" passes, while "555" becomes
            // "INVALID_PHONE_NUMBER" and may be replaced by the stored MMAPI_PHONE_NUM value.
            String phoneNum = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTelephonyManger != null) {
                    try {
                        phoneNum = mTelephonyManger.getLine1Number();
                        if(  phoneNum != null ) {
                            if( phoneNum.length() < 7 || phoneNum.length() > 50 || !Pattern.matches("^[\\+0-9\\- ]*", phoneNum) ) {
                                phoneNum = "INVALID_PHONE_NUMBER";
                            }
                        }
                    } catch (SecurityException e) {
                        phoneNum = null;
                        Log.e(TAG, "getPhoneNumber(): Security Exception.");
                    }
                }
                if (phoneNum == null) {
                    phoneNum = "PHONE_NUMBER_NOT_AVAILABLE";
                }
                } else {
                    phoneNum = "NO_PHONE_NUMBER";
                }

                if (phoneNum == "PHONE_NUMBER_NOT_AVAILABLE" ||
                    phoneNum == "INVALID_PHONE_NUMBER") {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_PHONE_NUM.dbName());
                    if (ieccode != null && ieccode.length() != 0) {
                        phoneNum = ieccode;
                    }
                }
            return phoneNum;
        }

        @Override
        public String getSerialNumber() {

            // In IMEI mode, the IMEI from BSUtils is used, and its failure markers are replaced by
            // the stored MMAPI_SERIAL_NUM value when present. Otherwise Build.SERIAL is used, and
            // a null or empty value falls back to the stored serial or to "INVALID_SERIAL_NUMBER".
            String serialNum;

            // Reads the flag through _configuration, the same object that getConfiguration
            // returns.
            if (_configuration.useIMEIAsUniqueIdentifier()) {

                serialNum = BSUtils.getIMEI(_context);

                if (serialNum.equals("INVALID_SERIAL_NUMBER") || serialNum.equals("SERIAL_NUMBER_NOT_AVAILABLE")) {

                    String ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_SERIAL_NUM.dbName());

                    if (ieccode != null && ieccode.length() != 0) {
                        serialNum = ieccode;
                    }
                }

            } else if ((serialNum = android.os.Build.SERIAL) == null || serialNum.length() == 0) {

                // This is reached only when Build.SERIAL is null or empty. A non-empty serial has
                // already been stored in serialNum by the assignment inside the condition.
                String ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_SERIAL_NUM.dbName());

                if ( ieccode != null && ieccode.length() != 0) {
                    serialNum = ieccode;
                } else {
                    serialNum = "INVALID_SERIAL_NUMBER";
                }
            }

            return serialNum;
        }

        @Override
        public String getIMEI() {
            // Same steps as getIMSI, but a valid IMEI has 14 to 50 hexadecimal characters. For
            // example, a 15-digit value passes unchanged, while a 10-digit one becomes
            // "INVALID_IMEI".
            String imei = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTelephonyManger != null) {
                    try {
                        imei = mTelephonyManger.getDeviceId();
                        if(imei != null) {
                            if( imei.length() < 14 || imei.length() > 50 || !Pattern.matches("^[0-9a-fA-F]*", imei) ) {
                                imei = "INVALID_IMEI";
                            }
                        }
                    } catch (SecurityException e) {
                        imei = null;
                        Log.e(TAG, "getIMEI(): Security Exception.");
                    }
                }

                if (imei == null) {
                    imei = "IMEI_NOT_AVAILABLE";
                }
            } else {
                imei = "NO_IMEI";
            }

            if (imei == "IMEI_NOT_AVAILABLE" || imei == "INVALID_IMEI") {
                ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMEI.dbName());
                if (ieccode != null && ieccode.length() != 0) {
                    imei = ieccode;
                }
            }
            return imei;
        }


        @Override
        public String getIMEI(int key) {
            // Slot-specific lookup delegated to BSUtils. Key 0 takes its override from MMAPI_IMEI,
            // and any other key takes it from MMAPI_IMEI2.
            String imei = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                imei = BSUtils.getIMEI(_context, key);
            } else {
                imei = "NO_IMEI";
            }

            if (imei == "IMEI_NOT_AVAILABLE" || imei == "INVALID_IMEI") {
                if (key == 0) {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMEI.dbName());
                } else {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMEI2.dbName());
                }
                if (ieccode != null && ieccode.length() != 0) {
                    imei = ieccode;
                }
            }
            return imei;
        }

        @Override
        public String getPhoneNumber(int key) {
            // Key 0 takes its override from MMAPI_PHONE_NUM, and any other key takes it from
            // MMAPI_PHONE_NUM2.
            String phoneNum = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                phoneNum = BSUtils.getPhoneNumber(_context, key);
            } else {
                phoneNum = "NO_PHONE_NUMBER";
            }

            if (phoneNum == "PHONE_NUMBER_NOT_AVAILABLE" ||
                    phoneNum == "INVALID_PHONE_NUMBER" ) {
                if (key == 0) {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_PHONE_NUM.dbName());
                } else {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_PHONE_NUM2.dbName());
                }
                if (ieccode != null && ieccode.length() != 0) {
                    phoneNum = ieccode;
                }
            }
            return phoneNum;
        }


        @Override
        public String getIMSI(int key) {
            // Key 0 takes its override from MMAPI_IMSI, and any other key takes it from
            // MMAPI_IMSI2.
            String imsi = null;
            String ieccode = null;
            if (BSUtils.isMobileDataCapable(_context)) {
                imsi = BSUtils.getIMSI(_context, key);
            } else {
                imsi = "NO_IMSI";
            }

            if (imsi == "INVALID_IMSI" || imsi == "IMSI_NOT_AVAILABLE") {
                if (key == 0) {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMSI.dbName());
                } else {
                    ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_IMSI2.dbName());
                }
                if (ieccode != null && ieccode.length() != 0) {
                    imsi = ieccode;
                }
            }
            return imsi;
        }

        @Override
        public String getMEID() {
            // Uses the same getDeviceId call and the same 14-to-50 hexadecimal check as getIMEI.
            // It skips the mobile-data capability check, so it never returns a "NO_..." marker;
            // its override comes from MMAPI_MEID.
            String meid = null;
            String ieccode = null;
            TelephonyManager mTelephonyManger = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            if(mTelephonyManger != null) {
                try {
                    meid = mTelephonyManger.getDeviceId();
                    if(meid != null) {
                        if( meid.length() < 14 || meid.length() > 50 || !Pattern.matches("^[0-9a-fA-F]*", meid) ) {
                            meid = "INVALID_MEID";
                        }
                    }
                } catch (SecurityException e) {
                    meid = null;
                    Log.e(TAG, "getMEID(): App is Secured.");
                }
            }

            if (meid == null) {
                meid = "MEID_NOT_AVAILABLE";
            }

            if (meid == "MEID_NOT_AVAILABLE" || meid == "INVALID_MEID") {
                ieccode = getConfiguration().getConfigValue(Configuration.MMAPI_MEID.dbName());
                if (ieccode != null && ieccode.length() != 0) {
                    meid = ieccode;
                }
            }
            return meid;
        }

        public String getHardwareTypeFromBlurVersion() {
            String fullBlurVersion = getSWVersion();
            String result = null;
            try {
                result = Version.fromString(fullBlurVersion).getHardware();
            } catch (Exception e) {
                Log.e(TAG, "failed to parse blur version " + fullBlurVersion, e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getHardwareType() {
            return BSUtils.getHardwareType();
        }

        @Override
        public String getLanguage() {
            return BSUtils.getLanguage();
        }

        public String getBarcode() {
            return BSUtils.readBarcode();
        }

        public String getBotaConfigId() {
            return BSUtils.getSystemStringProperty("provision.multi.config.id");
        }

        public String getSWChksum() {
            return BSUtils.getSWChksum();
        }

        public String getBuildNumber() {
            // Returns "FFFF" when the version is null, empty or unparsable. Otherwise it returns
            // the build number in lowercase hexadecimal without padding; for example, 255 gives
            // "ff".
            String crc="FFFF";
            // Reads the version from BlurServiceMother rather than through getSWVersion, which
            // uses BSUtils.
            String version = BlurServiceMother.getBlurVersion();
            if(version != null && !version.isEmpty()) {
                try {
                    Version v = Version.fromString(version);
                    crc = Integer.toHexString(v.getBuildNumber());
                } catch (Exception e) {
                    Log.e(TAG, "getBuildNumber() crc "+ version,e);
                }
            }
            return crc;
        }

        public String getBuildFingerprint() {
            return BSUtils.getFingerPrint();
        }

        @Override
        public String getHardwareRevision() {
            return BSUtils.getHardwareRevision();
        }
    }

    private static final String TAG = "AndroidPlatformImpl";

    private final Context _context;
    /**
     * This object also serves as the lock for every configuration read and write.
     */
    private final SharedPreferences _prefs;
    private final IPlatform.Utilities _utilities;
    private IPlatform.Logger _logger;
    private final IPlatform.Services _services;
    private final AndroidPlatformImpl.DeviceInfo _deviceInfo;
    private final IPlatform.Configurations _configuration;

    @Override
    public IPlatform.Logger getLogger() {
        return this._logger;
    }

    @Override
    public Network getNetwork() {
        // Each call gets its own Network with its own cached NetworkInfo and its own service
        // lookups.
        return new Network();
    }

    @Override
    public IPlatform.Configurations getConfiguration() {
        return this._configuration;
    }

    @Override
    public IPlatform.DeviceInfo getDeviceInfo() {
        return this._deviceInfo;
    }

    @Override
    public Context getContext() {
        return this._context;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return this._prefs;
    }

    /**
     * The preferences file is opened in MODE_PRIVATE. Configurations and DeviceInfo read _context
     * only when their methods run, so building them here after _context is set is enough.
     */
    public AndroidPlatformImpl(Context c, String preferencesFilename) {
        _context = c;
        _prefs = c.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
        _utilities = new Utilities();
        _services = new Services();
        _deviceInfo = new DeviceInfo();
        _configuration = new Configurations();
        _logger = new Logger();
    }
}
