/*
 * Builds the JSON device report of identity, SIM, locale, build and network fields plus service
 * flags. getDeviceInfoJsonObj pulls values from the shared IPlatform's configuration, device-info
 * and network views, and getAppVersion and getMotoId add the package version and the account user
 * id. When asked, appendAndroidProps adds system properties, which getPropertiesWithPrefixes reads
 * by running getprop and filtering by name prefix. The platform reference is cached in a static
 * field by the first call that finds a BlurServiceMother instance, and any JSONException along the
 * way makes the whole report null.
 */
package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Set by the first successful call to getDeviceInfoJsonObj and reused by the private helpers,
     * which assume it is already set.
     */
    private static IPlatform platform;

    /**
     * Returns null when no BlurServiceMother instance exists yet or when any put fails; otherwise
     * every field is gathered fresh on each call.
     */
    public static JSONObject getDeviceInfoJsonObj(boolean addAndroidProps) {

        if (BlurServiceMother.getInstance() == null) {
            return null;
        }
        if (platform == null) {
            platform = BlurServiceMother.getInstance().getPlatform();
        }

        JSONObject jsonObject = null;

        IPlatform.Configurations config = platform.getConfiguration();
        IPlatform.DeviceInfo deviceInfo = platform.getDeviceInfo();
        IPlatform.Network network = platform.getNetwork();

        String phoneNum;
        String phoneNum_2;
        boolean isMp = BSUtils.isMultiSimDevice();

        // Phone numbers are read only when personal info may be sent; otherwise both slots carry
        // the INVALID_PHONE_NUMBER placeholder. On a single-SIM device the second number is
        // NO_PHONE_NUMBER, though only the multi-SIM branch below writes phoneNumber_2.
        if (config.getSendPersonalInfo()) {
            if (isMp) {
                phoneNum = deviceInfo.getPhoneNumber(0);
                phoneNum_2 = deviceInfo.getPhoneNumber(1);
            } else {
                phoneNum = deviceInfo.getPhoneNumber();
                phoneNum_2 = "NO_PHONE_NUMBER";
            }
        } else {
            phoneNum = "INVALID_PHONE_NUMBER";
            phoneNum_2 = "INVALID_PHONE_NUMBER";
        }

        String gcmRegId = config.getConfigValue(Configuration.C2DM_REG_ID.dbName());
        String deviceMotocareAbilities = config.getConfigValue(
                Configuration.DEVICE_ADMIN_MOTOCARE_ABILITIES.dbName());
        String serialNumber = null;
        String botaConfigId = deviceInfo.getBotaConfigId();
        String privacyBitField = config.getConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName());
        String actTime = config.getDeviceProvisionedTime();

        // Notification counts as enabled when the mechanism setting is "0" or C2DM is "1". The
        // next three flags are true for any stored value other than "0", so "1" and "2" both mean
        // enabled.
        boolean notificationEnabled =
                (config.getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName()).equals("0") ||
                        config.getConfigValue(Configuration.C2DM_ENABLED.dbName()).equals("1"));
        boolean otaEnabled = !config.getConfigValue(Configuration.MOTHER_OTA_ENABLED.dbName()).equals("0");
        boolean checkinEnabled = !config.getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()).equals("0");
        boolean userAcceptedTOS = !config.getConfigValue(Configuration.TOS_ACCEPTED.dbName()).equals("0");
        boolean motocareEnabled = BSUtils.isDeviceAdminActive(platform.getContext());
        serialNumber = deviceInfo.getSerialNumber();
        String swVer = BSUtils.getBlurVersion();
        try {
            // The service flags go into a nested object that is stored under "extended" as a
            // serialized string, not as a JSON object.
            JSONObject pointless = new JSONObject();
            pointless.put("notification", Boolean.toString(notificationEnabled));
            pointless.put("ota", Boolean.toString(otaEnabled));
            pointless.put("checkin", Boolean.toString(checkinEnabled));
            pointless.put("motocare.features", deviceMotocareAbilities);
            pointless.put("privacyBitField", privacyBitField);
            pointless.put("motocare.dm.enabled", motocareEnabled);

            jsonObject = new JSONObject();
            jsonObject.put("tos", Boolean.toString(userAcceptedTOS));
            jsonObject.put("serialNumber", serialNumber);
            jsonObject.put("hwType", deviceInfo.getHardwareTypeFromBlurVersion());
            // Multi-SIM devices report slot 0 under the plain keys and slot 1 under keys ending in
            // _2; single-SIM devices add meid only when the device is CDMA-only.
            if (isMp) {
                jsonObject.put("imei", deviceInfo.getIMEI(0));
                jsonObject.put("imsi", deviceInfo.getIMSI(0));
                jsonObject.put("gid", BSUtils.getGroupID(platform.getContext(), 0));

                jsonObject.put("imei_2", deviceInfo.getIMEI(1));
                jsonObject.put("phoneNumber_2", phoneNum_2);
                jsonObject.put("imsi_2", deviceInfo.getIMSI(1));
                jsonObject.put("gid_2", BSUtils.getGroupID(platform.getContext(), 1));
            } else {
                if (BSUtils.isCDMAOnlyDevice(platform.getContext())) {
                    jsonObject.put("meid", deviceInfo.getMEID());
                }
                jsonObject.put("imei", deviceInfo.getIMEI());
                jsonObject.put("imsi", deviceInfo.getIMSI());
                jsonObject.put("gid", BSUtils.getGroupID(platform.getContext(), 0));
            }

            // for multi SIM support
            List<String> mSimOperatorlist = BSUtils.getSimOperatorList(platform.getContext());
            // Worked example: with two operators, index 0 writes mcc and mnc, and index 1 writes
            // mcc_2 and mnc_2. Each list from getMCCMNC must hold at least two entries, because an
            // IndexOutOfBoundsException here is not caught.
            for (int index = 0; index < mSimOperatorlist.size(); index++) {
                // for each SIM operator mccmnc list return with mcc first, mnc second

                List<String> mSIMOperatorMccMnc = BSUtils
                        .getMCCMNC(mSimOperatorlist.get(index));

                if (index == 0) {
                    // for group first sim, just return the original tag without _index
                    jsonObject.put("mcc", mSIMOperatorMccMnc.get(0));
                    jsonObject.put("mnc", mSIMOperatorMccMnc.get(1));
                } else {
                    // other sims, put _ index to denote
                    jsonObject.put("mcc_" + (index + 1), mSIMOperatorMccMnc.get(0));
                    jsonObject.put("mnc_" + (index + 1), mSIMOperatorMccMnc.get(1));
                }

            }

            jsonObject.put("phoneNumber", phoneNum);
            jsonObject.put("carrier", deviceInfo.getCarrierFromBlurVersion());
            jsonObject.put("channelID", deviceInfo.getChannelId());
            jsonObject.put("language", deviceInfo.getLanguage());
            jsonObject.put("country", deviceInfo.getCountryFromBlurVersion());
            // country and region carry the same value, as do localeCountry and localeRegion below.
            jsonObject.put("region", deviceInfo.getCountryFromBlurVersion());
            jsonObject.put("localeCountry", deviceInfo.getCountry());
            jsonObject.put("localeRegion", deviceInfo.getCountry());
            jsonObject.put("osVersion", deviceInfo.getOSVersion());
            jsonObject.put("softwareVersion", swVer);
            jsonObject.put("barcode", deviceInfo.getBarcode());
            jsonObject.put("swchksum", deviceInfo.getSWChksum());
            jsonObject.put("crc", deviceInfo.getBuildNumber());
            String motoId = getMotoId();
            // mid is left out entirely when no account user id is available.
            if (!TextUtils.isEmpty(motoId)) {
                jsonObject.put("mid", motoId);
            }
            jsonObject.put("appVersion", getAppVersion());
            jsonObject.put("nwType", network.getNetworkType());
            jsonObject.put("nwSubType", network.getNetworkSubType());
            jsonObject.put("fingerprint", deviceInfo.getBuildFingerprint());

            // configId and gcmRegistrationId are left out when null or empty rather than sent
            // blank.
            if (botaConfigId != null && !botaConfigId.equals("")) {
                jsonObject.put("configId", botaConfigId);
            }

            if (gcmRegId != null && !gcmRegId.equals("")) {
                jsonObject.put("gcmRegistrationId", gcmRegId);
            }
            jsonObject.put("android.hwType", deviceInfo.getHardwareType());
            jsonObject.put("android.carrier", deviceInfo.getCarrier());
            jsonObject.put("android.bootloaderVersion", Build.BOOTLOADER);
            jsonObject.put("android.brand", Build.BRAND);
            jsonObject.put("android.model", Build.MODEL);
            jsonObject.put("android.radioVersion", Build.getRadioVersion());
            jsonObject.put("android.buildType", Build.TYPE);
            jsonObject.put("android.buildTags", Build.TAGS);
            jsonObject.put("android.buildDevice", Build.DEVICE);
            jsonObject.put("android.buildId", Build.ID);
            jsonObject.put("android.buildDisplayId", Build.DISPLAY);
            jsonObject.put("android.incrementalVersion", Build.VERSION.INCREMENTAL);
            jsonObject.put("android.releaseVersion", Build.VERSION.RELEASE);
            jsonObject.put("hwRevision", deviceInfo.getHardwareRevision());
            jsonObject.put("provisionedTime", actTime);
            jsonObject.put("extended", pointless.toString());
            // If no matching properties can be read, appendAndroidProps throws JSONException, so
            // the catch below turns the whole report into null.
            if (addAndroidProps) {
                appendAndroidProps(jsonObject);
            }
        } catch (JSONException e) {
            Log.e("CCE", "Failed to create JSON object for DeviceInfo" + e);
            // Drops the partly filled object, so callers never receive an incomplete report.
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Reads the versionName of this app's own package; any failure yields the string "unknown"
     * instead of an exception.
     */
    private static String getAppVersion() {
        Context context = platform.getContext();
        String verName = null;
        PackageManager pacManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = pacManager.getPackageInfo(context.getPackageName(), 0);
            verName = packageInfo.versionName;
        } catch (Exception e) {
            verName = "unknown";
            Log.e("CCE", "Exception occurred when getting DM version");
        }
        return verName;
    }

    /**
     * Returns null when the account manager, the account or its user id is unavailable, and logs
     * which step failed; the caller treats null as absent.
     */
    private static String getMotoId() {
        String motoId = null;
        MotoAccountManager amgr = MotoAccountManager.get(platform.getContext());
        if (amgr == null) {
            Log.e("CCE", "Account Manager not available!");
        } else {
            MotoAccount account = amgr.getAccount();
            if (account == null) {
                Log.e("CCE", "Motorola Account not available!");
            } else {
                try {
                    motoId = account.getUserId();
                } catch (AccountNotFoundException e) {
                    Log.e("CCE", "Motorola Account not found!");
                }
            }

        }
        return motoId;
    }

    /**
     * A property is kept when its name starts with "ro.", "gsm." or "persist.sys". The last prefix
     * has no trailing dot, so any name beginning with those letters matches.
     */
    private static void appendAndroidProps(JSONObject jsonObject) throws JSONException {
        List<String> props = new ArrayList<String>();
        props.add("ro.");
        props.add("gsm.");
        props.add("persist.sys");

        JSONObject mJSONAndroidProps = new JSONObject();
        try {
            Map<String, String> androidProps = getPropertiesWithPrefixes(props);
            // A null or empty map, for example when getprop could not be started, becomes a
            // JSONException for the caller.
            if (androidProps == null || androidProps.size() <= 0) {
                throw new JSONException("Unable to read device properties");
            }

            // Copy all props with the given prefixes.
            for (Map.Entry<String, String> entry : androidProps.entrySet()) {
                mJSONAndroidProps.put(entry.getKey(), entry.getValue());
            }
            // Stored as a serialized string, the same way the extended flags are sent.
            jsonObject.put("androidProps", mJSONAndroidProps.toString());
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Returns only the properties whose names match one of the prefixes. It returns null if
     * getprop fails before the map is created; an IOException after that returns the entries read
     * so far.
     */
    private static Map<String, String> getPropertiesWithPrefixes(List<String> prefixes) {
        Process process = null;
        BufferedReader reader = null;
        Map<String, String> androidProps = null;
        String [] tokens;
        try {
            process = Runtime.getRuntime().exec("/system/bin/getprop");
            InputStream inputStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            androidProps = new HashMap<String, String>();
            while ((line = reader.readLine()) != null) {
                // getprop prints lines such as "[ro.build.type]: [user]", which split into
                // "[ro.build.type]" and "[user]" and give the name ro.build.type and the value
                // user. A line whose value itself contains ": " splits into more than two tokens
                // and is skipped.
                tokens = line.split(": ");
                String propName = null;
                String propValue = null;
                if (tokens.length == 2 ) {
                    // The name needs at least one character inside its brackets, while the value
                    // may be "[]", which gives an empty string.
                    if (tokens[0].length() > 2 && tokens[0].startsWith("[") && tokens[0].endsWith("]")) {
                        propName = tokens[0].substring(1, tokens[0].length() - 1);
                    }
                    if (tokens[1].length() >= 2 && tokens[1].startsWith("[") && tokens[1].endsWith("]")) {
                        propValue = tokens[1].substring(1, tokens[1].length() - 1);
                    }
                    if (propName != null && propValue != null) {
                        // The first matching prefix stores the entry, and the remaining prefixes
                        // are not checked.
                        for (String prefix: prefixes) {
                            if (propName.startsWith(prefix)) {
                                androidProps.put(propName, propValue);
                                break;
                            }
                        }
                    }
                }
            }
            reader.close();
            process.waitFor();
        } catch (IOException e) {
            Log.e("CCE", "failed to run getprop command");
        } catch (InterruptedException e) {
            // An interrupt here can only come during waitFor, after all output was read, so the
            // full map is still returned.
            Log.i("CCE", "operation has been interrupted");
        }
        return androidProps;
    }
}
