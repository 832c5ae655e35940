/*
 * Keeps the device registered with the device-provisioning web service. A create_device request
 * obtains a device ID, and later update_device logins refresh the session token and download
 * configuration settings. Requests start from broadcasts handled in onReceive and are gated by
 * isRequestAllowed; createDeviceIdOrLogin then saves the request type and asks Nonce for a nonce.
 * testprov stores the nonce and signature and resumes that saved type through
 * continueCreateDeviceIdOrLogin, which builds a JSON payload and sends it through MMApiWebService.
 * handleResponse stores credentials and settings, schedules the next session-expired event, and
 * hands server error codes to handleDMError, which may re-provision or register a back-off whose
 * request type is replayed on MMAPI_TRY_NOW.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Configuration.Category;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.deviceprovisioning.ModsUtil.ModInfo;
import com.motorola.blur.service.blur.deviceprovisioning.ProvisionWS.Request;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.dp.exception.DPException;

import java.security.SecureRandom;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that is both the receiver for its own action strings and the callback
 * given to MMApiWebService, so incoming intents and web responses reach the same object and share
 * its request state fields.
 */
public final class MMApiProvisionService extends BroadcastReceiver implements IDeviceProvisioning,
        MMApiWebService.WSRequestCallback {

    private static final String LOG_TAG = "MMApiProvisionService";
    /**
     * Extra read from MMAPI_FORCE_LOGIN intents; only the value INVALID_SESSION counts toward the
     * forced-login limit in onReceive.
     */
    private static final String KEY_REQUEST_REASON = "KEY_REQUEST_REASON";
    private static final String INVALID_SESSION = "invalid_session";
    /**
     * JSON keys for the nonce, signature, certificate and extra filter, which both payload
     * builders add in the same way.
     */
    private static final String NONCE_PARAM = "nonce";
    private static final String SIGNATURE_PARAM = "signature";
    private static final String CERTIFICATE_PARAM = "certificate";
    private static final String EXTRA_PARAM = "extra";

    /**
     * Senders must hold this permission to deliver the actions registered in the constructor, and
     * the settings-updated broadcasts are restricted to holders of it.
     */
    private static final String INTERACT_BLUR_SERVICE_PERMISSION =
            "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
    /**
     * Fired when the session lifetime runs out: through AlarmManager and mPendingIntent below API
     * 21, through JobSchedulerService from API 21 on.
     */
    private static final String MMAPI_SESSION_EXPIRED = "com.motorola.blur.service.mmapi.session.expired";
    private static final String MMAPI_FORCE_LOGIN = "com.motorola.blur.service.mmapi.force.login";
    private static final String CCE_PROVISION_DEVICE_INTENT =
            "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE";
    private static final String CCE_CONTINUE_PROVISION_DEVICE_INTENT =
            "com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE";
    private static final String CCE_PROVISION_ACCESSORIES_INTENT =
            "com.motorola.blur.service.blur.Actions.CCE_PROVISION_ACCESSORIES";
    /**
     * Lets a backed-off request run again; onReceive acts only when the appname extra names one of
     * this class's two back-off keys.
     */
    private static final String MMAPI_TRY_NOW = "com.motorola.blur.service.mmapi.trynow";
    /**
     * Can carry a map with a registration ID; handling it always forces a login afterwards.
     */
    private static final String UPDATE_DEVICE_INFO = "com.motorola.blur.service.update.device.info";
    private static final String MMAPI_SUCCESFUL_LOGIN = "com.motorola.blur.service.mmapi.succesful.login";
    /**
     * Sent after every successful login, but only on devices where CCEUtils.isMotoDevice is true.
     */
    private static final String MMAPI_SYNC_INTENT = "com.motorola.notification.RETREIVE_NOTIFICATIONS";
    private static final String C2DM_REGISTRATION_ID = "gcmRegistrationId";

    /**
     * Field names used in both payloads; hwType, region, carrier and channelID are also read back
     * out of the deviceInfo object to build the settingFilters object.
     */
    private static final String PROV_REQ_DEVICE_SECRET = "deviceSecret";
    private static final String PROV_REQ_DEVICE_INFO = "deviceInfo";
    private static final String PROV_REQ_HWTYPE = "hwType";
    private static final String PROV_REQ_REGION = "region";
    private static final String PROV_REQ_CARRIER = "carrier";
    private static final String PROV_REQ_CHANNEL_ID = "channelID";
    private static final String PROV_REQ_SETTINGS_FILTERS = "settingFilters";
    private static final String PROV_REQ_DEVICE_ID = "deviceId";
    private static final String PROV_REQ_SESSION_TOKEN = "sessionToken";
    private static final String PROV_REQ_CONFIG_VERSION = "version";
    private static final String PROV_REQ_DEVICE_CONFIG = "config";

    // session timeout bounds in seconds
    private static final long MAX_SESSION_TIMEOUT = 604800L;
    /**
     * Server-provided session lifetimes are clamped into this range: 1800 s is 30 minutes and
     * 604800 s is 7 days.
     */
    private static final long MIN_SESSION_TIMEOUT = 1800L;
    // maximum back off requested by the server, in seconds
    private static final int MAX_BACKOFF = 1800;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed object.
     */
    private static volatile MMApiProvisionService instance_;

    /**
     * True from createDeviceIdOrLogin or executeRequest until handleResponse runs, a payload fails
     * to build, or setOutstandingReq changes it; while true, isRequestAllowed refuses new
     * requests.
     */
    private boolean mOutstandingReq = false;
    /**
     * Set when a login is rejected for invalid credentials; it lets the follow-up create_device
     * pass isRequestAllowed although a device ID exists, and it swallows the next
     * provisioning-done broadcast, after which it is reset.
     */
    private boolean provisioningReqOnLoginError = false;

    private IPlatform mEnv;
    private IPlatform.Configurations mConfig;
    private MMApiWebService mMMApiWS;
    /**
     * Created only below API 21, the same condition under which the AlarmManager branches use it.
     */
    private PendingIntent mPendingIntent;
    private IPlatform.Logger mLog;
    private IPlatform.Network mNetwork;

    /**
     * Read once at construction; if either is null or empty, isRequestAllowed refuses every
     * request.
     */
    private String mAppId, mAppSecret;
    private String mDeviceId;
    private String mSessionToken;
    private String mSettingsVersion;
    /**
     * Raw expiration string from the server, in seconds; it is parsed and clamped before use.
     */
    private String mSessionExpiration;

    /**
     * Also tracks forced-login throttling under a second key; mBackOffReqType remembers which
     * request to replay when the back-off ends.
     */
    private MMApiBackOffService mBackOffService;
    private request_type mBackOffReqType;

    /**
     * Forced logins for an invalid session since the last session-expired event, which resets it.
     */
    private int mNumOfForcedLogins;
    /**
     * Zero, whether configured or the result of a parse failure, means forced logins are not
     * limited.
     */
    private int mMaxForcedLoginCnt;
    /**
     * Empty until testprov sets it; continueCreateDeviceIdOrLogin drops requests while it is
     * empty. Both values stay in place across requests until they are replaced.
     */
    private String mNonce = "";
    private String mSignature = "";
    /**
     * Request type saved by createDeviceIdOrLogin so testprov can resume it after the nonce
     * arrives.
     */
    private request_type mReqType;
    /**
     * Filled by getModSet while a payload is built, then written to preferences and cleared by
     * persistModsInfo after a successful response.
     */
    private static Set<ModInfo> modSetFromModDb;
    private static Set<ModInfo> currentOnlineModSet;

    /**
     * Only the first call's env and ws are used; later calls return the existing instance and
     * ignore their arguments.
     */
    public static MMApiProvisionService getInstance(IPlatform env, MMApiWebService ws) {
        if (instance_ == null) {
            synchronized (MMApiProvisionService.class) {
                if (instance_ == null) {
                    instance_ = new MMApiProvisionService(env, ws);
                }
            }
        }
        return instance_;
    }

    /**
     * Makes isLoginRequired return true however young the session is;
     * continueCreateDeviceIdOrLogin clears it once a login is actually sent.
     */
    private boolean mForceLogin;

    /**
     * Reported through toString() in the extra of the provisioning-done broadcast.
     */
    private enum Error {
        ERROR_OK,
        ERROR_NET,
        ERROR_ALREADY,
        ERROR_FAIL,
    }

    /**
     * Reads the app credentials and the forced-login limit, creates the legacy alarm intent, and
     * registers this receiver; getInstance ensures it runs once.
     */
    private MMApiProvisionService(IPlatform env, MMApiWebService ws) {
        mEnv = env;
        mMMApiWS = ws;
        mConfig = mEnv.getConfiguration();
        mLog = mEnv.getLogger();
        mNetwork = mEnv.getNetwork();
        mAppId = mConfig.getCCEAppId();
        mAppSecret = mConfig.getCCEAppSecret();

        String permission = INTERACT_BLUR_SERVICE_PERMISSION;

        // Below API 21 the expiry is delivered by AlarmManager, which needs this PendingIntent;
        // from API 21 JobSchedulerService schedules it by action name instead.
        if (Build.VERSION.SDK_INT < 21) {

            Intent i = new Intent(MMAPI_SESSION_EXPIRED);
            mPendingIntent = PendingIntent.getBroadcast(mEnv.getContext(), 0,
                    i, 0);
        }
        mBackOffService = MMApiBackOffService.getInstance(env);
        String strMaxForcedLoginCnt = null;
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing config
            // value also ends in the catch and sets the limit to 0.
            strMaxForcedLoginCnt = mConfig.getConfigValue(Configuration.MMAPI_MAX_LOGIN_ATTEMPTS.dbName());
            mMaxForcedLoginCnt = Integer.parseInt(strMaxForcedLoginCnt);
            mLog.d(LOG_TAG, "Configuring max forced login attempts to " + mMaxForcedLoginCnt);
        } catch (NumberFormatException e) {
            mLog.e(LOG_TAG, "Error parsing MMAPI_MAX_LOGIN_ATTEMPTS .. ");
            mMaxForcedLoginCnt = 0;
        }

        // Registered with the permission string, so only holders can trigger these actions;
        // shutdown removes the registration.
        IntentFilter filter = new IntentFilter(MMAPI_SESSION_EXPIRED);
        filter.addAction(MMAPI_FORCE_LOGIN);
        filter.addAction(CCE_PROVISION_DEVICE_INTENT);
        filter.addAction(CCE_CONTINUE_PROVISION_DEVICE_INTENT);
        filter.addAction(MMAPI_TRY_NOW);
        filter.addAction(UPDATE_DEVICE_INFO);

        BSUtils.registerReceiver(env.getContext(), this, filter, permission, null);

        mLog.registerTag(LOG_TAG);

        mLog.d(LOG_TAG, "MMApiProvisionService created...");
    }

    /**
    * Called to shutdown the service
    */
    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        BSUtils.unregisterReceiver(mEnv.getContext(), this);
    }

    private boolean _hasPendingReq() {
        return mOutstandingReq;
    }

    /**
     * Stores credentials and device identifiers in this app's shared preferences, the path used on
     * isNonMotoDevice devices. The expiration argument is a string of seconds. Always returns
     * true.
     */
    private boolean _setMMApiCredInfo(String deviceID, String sToken, String sExpiration) {

        mLog.d(LOG_TAG, "_setMMApiCredInfo: storing credential info");
        mLog.i(LOG_TAG, "_setMMApiCredInfo: deviceId = " + deviceID);

        SharedPreferences mPrefs = mEnv.getSharedPreferences();
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();

        // Locks the same preferences object that _setMMApiSettings locks, so the two edits do not
        // interleave within this instance.
        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);
            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);
            // Wall-clock milliseconds; isLoginRequired adds the stored expiration in seconds,
            // times 1000, to this value to find the expiry time.
            edit.putString(Configuration.PROVISION_TIME.dbName(),
                    Long.toString(System.currentTimeMillis()));
            edit.putString(Configuration.MMAPI_PHONE_NUM.dbName(),
                    devInfo.getPhoneNumber());
            edit.putString(Configuration.MMAPI_SERIAL_NUM.dbName(),
                    devInfo.getSerialNumber());
            edit.putString(Configuration.MMAPI_IMSI.dbName(),
                    devInfo.getIMSI());
            edit.putString(Configuration.MMAPI_IMEI.dbName(),
                    devInfo.getIMEI());
            // Multi-SIM devices also store slot 1 values; the MEID is stored only on CDMA-only
            // devices that are not multi-SIM.
            if(BSUtils.isMultiSimDevice()){
                edit.putString(Configuration.MMAPI_PHONE_NUM2.dbName(), devInfo.getPhoneNumber(1));
                edit.putString(Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
                edit.putString(Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
            } else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
                edit.putString(Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
            }
            edit.apply();
        }
        return true;
    }

    /**
     * Writes the same values as _setMMApiCredInfo into CCESettings, the path used on isMotoDevice
     * devices; each insertValue is a separate write.
     */
    private void setMMApiCredInfoToMainApp(String deviceID, String sToken, String sExpiration) {
        mLog.d(LOG_TAG, "setMMApiCredInfoToMainApp: storing credential info");
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();
        mLog.i(LOG_TAG, "setMMApiCredInfoToMainApp: deviceId = " + deviceID);

        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_PHONE_NUM.dbName(),
                devInfo.getPhoneNumber());
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SERIAL_NUM.dbName(),
                devInfo.getSerialNumber());
        CCESettings.insertValue(mEnv.getContext(), Configuration.PROVISION_TIME.dbName(),
                Long.toString(System.currentTimeMillis()));
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMSI.dbName(),
                devInfo.getIMSI());
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMEI.dbName(),
                devInfo.getIMEI());
        if (BSUtils.isMultiSimDevice()) {
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_PHONE_NUM2.dbName(),
                    devInfo.getPhoneNumber(1));
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
        } else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
        }
    }

    /**
     * Stores the settings version and every setting, then broadcasts CCE_SETTINGS_UPDATED: once
     * without a category if any key is in DEFAULT or unknown, otherwise once for each changed
     * category. Null or empty settings store nothing, not even the version. Always returns true.
     */
    private boolean _setMMApiSettings(String settingsVersion,
            HashMap<String, String> settings) {
        SharedPreferences mPrefs = mEnv.getSharedPreferences();
        mLog.d(LOG_TAG, "_setMMApiSettings: storing updated settings for settings version: " + settingsVersion);

        ContentValues values = new ContentValues();

        // Devices where isMotoDevice is true write into CCESettings; others use the preferences
        // editor.
        boolean useDb = CCEUtils.isMotoDevice(mEnv.getContext());

        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            if (null != settings && settings.size() > 0) {

                Map<Configuration.Category, Boolean> settingsCatMap = new EnumMap<Configuration.Category, Boolean>(
                        Configuration.Category.class);
                // keySet is a live view of the map, so the later loop over it visits exactly the
                // categories recorded while the settings are stored.
                Set<Configuration.Category> keySet = settingsCatMap.keySet();
                for (Category category : keySet) {
                    settingsCatMap.put(category, Boolean.FALSE);
                }

                // Store the settings version
                if (useDb) {
                    CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SETTINGS_VERSION.dbName(),
                            settingsVersion);
                } else {
                    edit.putString(Configuration.MMAPI_SETTINGS_VERSION.dbName(), settingsVersion);
                }

                // Now store settings
                Configuration config;
                for (Entry<String, String> entry : settings.entrySet()) {
                    mLog.d(LOG_TAG, "storing setting " + entry.getKey() + ":" + entry.getValue());
                    if (useDb) {
                        CCESettings.insertValue(mEnv.getContext(), entry.getKey(), entry.getValue());
                    } else {
                        edit.putString(entry.getKey(), entry.getValue());
                    }
                    // Keys with no matching Configuration are treated as DEFAULT, which turns the
                    // notification into the all-apps broadcast.
                    config = Configuration.getConfig(entry.getKey());
                    if (config != null) {
                        settingsCatMap.put(config.category(), Boolean.TRUE);
                    } else {
                        settingsCatMap.put(Category.DEFAULT, Boolean.TRUE);
                    }
                }

                // With useDb each insertValue has already written its value; only the preferences
                // editor needs apply.
                if (!useDb) {
                    edit.apply();
                }

                // Sent for every non-empty settings update, whatever categories it touched.
                BSUtils.sendBroadcast(mEnv.getContext(), new Intent(
                        "com.motorola.blur.service.mother.mmapi.config.updated"));

                // Example: a key from category X plus an unknown key gives one broadcast with no
                // category; keys only from X and Y give two broadcasts, one for X and one for Y.
                Boolean defaultCatChanged = settingsCatMap.get(Configuration.Category.DEFAULT);

                if (defaultCatChanged != null && defaultCatChanged) {
                    mLog.i(LOG_TAG,
                            "_setMMApiSettings Settings for default category have changed .. notifying all apps ");

                    Intent i = new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                    BSUtils.sendBroadcast(mEnv.getContext(), i, INTERACT_BLUR_SERVICE_PERMISSION);
                } else {
                    for (Category category : keySet) {
                        // Only categories seen in the update are in the map, and each holds TRUE,
                        // so every category visited here is notified.
                        if (settingsCatMap.get(category)) {
                            mLog.i(LOG_TAG,
                                    "_setMMApiSettings Settings for " + category.name()
                                            + " changed .. notifying app");
                            Intent i = new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                            i.addCategory(category.name());
                            BSUtils.sendBroadcast(mEnv.getContext(), i, INTERACT_BLUR_SERVICE_PERMISSION);
                        }
                    }
                }
            } else {
                mLog.d(LOG_TAG, "_setMMApiSettings: no settings found");
            }
        }
        return true;
    }

    /**
     * Returns the stored device secret, generating and saving one on first use; returns null only
     * if generation fails. Once saved, the same secret goes into every payload.
     */
    private String getDeviceSecret() {
        String deviceSecret = mConfig.getConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName());
        if (deviceSecret == null) {
            try {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] passwordBytes = new byte[20];
                sr.nextBytes(passwordBytes);
                deviceSecret = SRPUtil.tohex(passwordBytes);

                // Cut to its first 20 characters, so the stored secret is at most 20 characters
                // long.
                if (deviceSecret.length() > 20) {
                    deviceSecret = deviceSecret.substring(0, 20);
                }

                // Saved before it is returned, so later calls read this value instead of
                // generating a new one.
                mConfig.setConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName(), deviceSecret);
            } catch (Exception e) {
                mLog.e(LOG_TAG, "Failed to generate device secret...");
                deviceSecret = null;
            }
        }
        return deviceSecret;
    }

    /**
     * Builds the create_device payload: secret, device info with mods, settingFilters, signature,
     * nonce and certificate. Returns null when the secret is missing, device info is null, or a
     * JSONException occurs. Synchronized so two builds do not overlap on this instance.
     */
    private synchronized String getDeviceIDJSON() {
        String json = null;
        String deviceSecret = getDeviceSecret();
        if (null == deviceSecret) {
            mLog.e(LOG_TAG, "Failed to generate device secret for getDeviceIDJSON");
            return json;
        }

        try {
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
            JSONObject device = new JSONObject();

            if (devInfo != null) {
                // Adds to devInfo in place; through getModSet it also refreshes the static mod
                // sets that persistModsInfo saves after a successful response.
                appendModsInfo(devInfo);
                device.put(PROV_REQ_DEVICE_SECRET, deviceSecret);
                device.put(PROV_REQ_DEVICE_INFO, devInfo);

                JSONObject filter = new JSONObject();
                // getString throws JSONException when a key is absent, so any missing filter field
                // makes the whole payload null.
                filter.put(PROV_REQ_HWTYPE, devInfo.getString(PROV_REQ_HWTYPE));
                filter.put(PROV_REQ_REGION, devInfo.getString(PROV_REQ_REGION));
                filter.put(PROV_REQ_CARRIER, devInfo.getString(PROV_REQ_CARRIER));
                filter.put(EXTRA_PARAM, BSUtils.getExtraSettingsFilter(mEnv.getContext(),
                            devInfo.getString(PROV_REQ_CHANNEL_ID)));

                device.put(PROV_REQ_SETTINGS_FILTERS, filter);

                device.put(SIGNATURE_PARAM, mSignature);
                device.put(NONCE_PARAM, mNonce);
                try {
                    // A missing certificate is sent as an empty string rather than failing the
                    // request.
                    GDCertificate certificate = new GDCertificate(mEnv.getContext());
                    device.put(CERTIFICATE_PARAM, certificate.getCertificate());
                } catch (GDCertificate.GDCException gdce) {
                    device.put(CERTIFICATE_PARAM, "");
                    mLog.d(LOG_TAG, "certificate not found. So sending empty string instead.");
                }

                json = device.toString();
            } else {
                mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON");
            }
        } catch (JSONException e) {
            mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON" + e);
        }
        return json;
    }

    /**
     * Builds the update_device payload. It differs from getDeviceIDJSON in adding deviceId and
     * sessionToken and the settings version, and it returns null under the same conditions.
     */
    private String getLoginJSON(String deviceID, String settingsVersion,
            String sessionToken) {
        String json = null;
        String deviceSecret = getDeviceSecret();
        if (null == deviceSecret) {
            return json;
        }

        // sanity check parameters so that we dont end up sending null values
        // for config:version to server
        if (null == deviceID || null == settingsVersion) {
            // Only logs and carries on: the payload is still built, and org.json's put with a null
            // value leaves that key out.
            mLog.e(LOG_TAG, "getLoginJSON(): deviceID  or settingsVersion are not valid");
        }

        try {

            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
            JSONObject device = new JSONObject();

            if (devInfo != null) {
                appendModsInfo(devInfo);

                device.put(PROV_REQ_DEVICE_ID, deviceID);
                device.put(PROV_REQ_DEVICE_SECRET, deviceSecret);
                device.put(PROV_REQ_SESSION_TOKEN, sessionToken);

                // settings version
                JSONObject config = new JSONObject();
                config.put(PROV_REQ_CONFIG_VERSION, settingsVersion);
                // The config is stored as a JSON string, not as a nested object: settings version
                // "5" becomes the string {"version":"5"} under deviceInfo.config.
                devInfo.put(PROV_REQ_DEVICE_CONFIG, config.toString());
                device.put(PROV_REQ_DEVICE_INFO, devInfo);

                JSONObject filter = new JSONObject();
                filter.put(PROV_REQ_HWTYPE, devInfo.getString(PROV_REQ_HWTYPE));
                filter.put(PROV_REQ_REGION, devInfo.getString(PROV_REQ_REGION));
                filter.put(PROV_REQ_CARRIER, devInfo.getString(PROV_REQ_CARRIER));
                filter.put(EXTRA_PARAM, BSUtils.getExtraSettingsFilter(mEnv.getContext(),
                            devInfo.getString(PROV_REQ_CHANNEL_ID)));

                device.put(PROV_REQ_SETTINGS_FILTERS, filter);

                device.put(SIGNATURE_PARAM, mSignature);
                device.put(NONCE_PARAM, mNonce);
                try {
                    GDCertificate certificate = new GDCertificate(mEnv.getContext());
                    device.put(CERTIFICATE_PARAM, certificate.getCertificate());
                } catch (GDCertificate.GDCException gdce) {
                    device.put(CERTIFICATE_PARAM, "");
                    mLog.d(LOG_TAG, "certificate not found. So sending empty string instead.");
                }

                json = device.toString();
            } else {
                mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest");
            }
        } catch (JSONException e) {
            mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest" + e);
        }
        return json;
    }

    /**
     * Adds a "mods" array only on devices where isAmpCompatibleDevice is true and only when it is
     * non-empty; on a JSONException the payload goes out without mods.
     */
    private void appendModsInfo(JSONObject devInfo) {
        Context context = mEnv.getContext();
        if(CCEUtils.isAmpCompatibleDevice(context)) {
            try {
                JSONArray modsInfoJSONArray = getModsInfoJSONArray(context);
                if (null != modsInfoJSONArray && modsInfoJSONArray.length() > 0) {
                    devInfo.put("mods", modsInfoJSONArray);
                    mLog.i(LOG_TAG, "Appending mods info");
                }
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "Exception occurred while adding mods info to devInfo json " + e);
            }
        }
    }

    /**
     * Each element is the string from ModInfo.toJSONString, so the array holds strings, not nested
     * objects.
     */
    private JSONArray getModsInfoJSONArray(Context context) {
        JSONArray modsJSONArray = new JSONArray();
        Set<ModInfo> listOfMods = getModSet(context);
        Iterator mIt = listOfMods.iterator();
        while(mIt.hasNext()) {
            ModInfo info = (ModInfo) mIt.next();
            modsJSONArray.put(info.toJSONString());
        }
        return modsJSONArray;
    }

    /**
     * Returns new mods, active mods and the online set saved at last login, merged and
     * de-duplicated by the TreeSet's ordering. It also stores the current database set and the
     * current online set in the static fields, so persistModsInfo can save them as the next
     * login's baseline.
     */
    private Set<ModInfo> getModSet(Context context) {
        Set<ModInfo> listOfMods = new TreeSet<ModInfo>();

        modSetFromModDb = ModsUtil.queryModDB(context);
        Set<ModInfo> modSetAtLastLogin = ModsUtil.getModSetFromPrefs(context, "mod_set_at_last_login");
        Set<ModInfo> onlineModSetAtLastLogin = ModsUtil.getModSetFromPrefs(context,
                "online_mod_set_at_last_login");
        currentOnlineModSet = ModsUtil.getCurrentOnlineModSet(context);
        Set<ModInfo> activeModSet = ModsUtil.getActiveModSet(modSetAtLastLogin, modSetFromModDb);
        Set<ModInfo> newModSet = ModsUtil.getNewModSet(modSetAtLastLogin, modSetFromModDb);
        listOfMods.addAll(newModSet);
        listOfMods.addAll(activeModSet);
        listOfMods.addAll(onlineModSetAtLastLogin);

        return listOfMods;
    }

    /**
     * Marks a request pending before handing it off; handleResponse clears the flag when the reply
     * arrives.
     */
    private void executeRequest(Request req) {
        mOutstandingReq = true;
        mMMApiWS.initiateWebRequest(req, this);
    }

    /**
    * Initiates Provisioning request with the server
    *
    * @param appId
    * @param appSecret
    */
    public void provisionDevice(String appId, String appSecret) {
        // A null payload clears the pending flag set in createDeviceIdOrLogin, so later requests
        // are not blocked.
        String msgPayload = getDeviceIDJSON();
        if (null == msgPayload) {
            mLog.e(LOG_TAG, "provisionDevice() error: request payload is null");
            mOutstandingReq = false;
        } else {
            Request request =
                    new Request(msgPayload,
                            request_type.create_device, appId, appSecret);

            executeRequest(request);
        }
    }

    /**
    * Initiates login request with the server
    *
    * @param deviceID
    * @param sessionToken
    * @param settingsVersion
    * @param appId
    * @param appSecret
    */
    public void login(String deviceID, String sessionToken,
            String settingsVersion, String appId, String appSecret) {
        // A null settings version is sent as an empty string, so config.version always carries a
        // value.
        String msgPayload = getLoginJSON(deviceID,
                (settingsVersion == null) ? "" : settingsVersion, sessionToken);

        if (null == msgPayload) {
            mLog.e(LOG_TAG, "login() error: request payload is null");
            mOutstandingReq = false;
        } else {
            Request request =
                    new Request(msgPayload,
                            request_type.update_device, appId, appSecret);

            executeRequest(request);
        }
    }

    /**
    * Handles the response returned by dp server.
    *
    * @param resp Response
    *
    * @return boolean Return true if response is handled.
    */
    @Override
    public synchronized boolean handleResponse(MMApiWSResponse resp) {

            // Reset to false on every response, success or failure, before any branch runs.
            mConfig.setConfigValue("provision.flag", String.valueOf(false));

            ProvisionWS.Response response = (ProvisionWS.Response) resp;
            // Starts as ERROR_FAIL and becomes ERROR_OK only after credentials are stored, so a
            // success reply with missing fields still reports failure for create_device.
            Error error = Error.ERROR_FAIL;
            long provisionTime;

            mLog.d(LOG_TAG, "MMApiProvisionService.handleResponse (" + response.getType() + ") : "
                   + response.isOk() + " (" + response.getError() + ")");

            // Clearing this before any branch lets isRequestAllowed admit the next request,
            // whatever the outcome.
            mOutstandingReq = false;

            // Transport-level failure: only create_device reports it, and connectStatus(true)
            // clears the back-off key instead of scheduling a retry.
            if (!response.isOk()) { // request failed

                mLog.e(LOG_TAG,
                        "handleResponse(): Error when provisioning device, error code: "
                                + response.getError());

                if (request_type.create_device == response.getType()) {
                    notifyProvisioningDone(error); // notify failure
                }
                mBackOffService.connectStatus("MMApiProvisionServiceResponse", true);
                return false;
            }

            String dpError = response.getDPError();
            // Any other DP code goes to handleDMError, and its result is returned at once, so the
            // create_device completion at the end is skipped.
            if (dpError.equals(DPException.Error.OK.toString())) {
                // if we had a pending backoff request for this class, lets
                // erase it
                mBackOffService.connectStatus("MMApiProvisionServiceResponse", true);
                mDeviceId = response.getDeviceId();
                String mChannelId = response.getChannelId();
                mSessionToken = response.getSessionToken();
                mSettingsVersion = response.getSettingsVersion();
                mSessionExpiration = response.getSessionExpiration();

                // A missing device ID, token or expiration skips storage, scheduling and settings;
                // create_device still broadcasts ERROR_FAIL below.
                if (null == mDeviceId || null == mSessionToken || null == mSessionExpiration) {
                    mLog.e(LOG_TAG, "handleResponse(): Obtained invalid provisioning information");
                } else {

                    // save off the device ID, session token and session expiration
                    // time
                    AlarmManager mAlarmManager = (AlarmManager) mEnv.getContext()
                            .getSystemService(Context.ALARM_SERVICE);

                /*
                 * Set an alarm to fire at the expiration time of the token so
                 * that we can proactively refresh it.
                 */
                    long sessionExpirationTime = 86400; // seconds, by default,
                                                        // it is 24 hours
                    try {
                        // A value that does not parse keeps the 86400-second default.
                        sessionExpirationTime = Long.parseLong(mSessionExpiration);
                    } catch (NumberFormatException e) {
                        mLog.e(LOG_TAG,
                                "handleResponse(): could not parse session expiration value sent by server : "
                                        + mSessionExpiration + " using default value :86400");
                    }

                    // Example: 100 becomes 1800, 1000000 becomes 604800, and 86400 stays as it is;
                    // the clamped value is also the one stored as the session expiration.
                    if (sessionExpirationTime > MAX_SESSION_TIMEOUT) {
                        sessionExpirationTime = MAX_SESSION_TIMEOUT;
                    } else if (sessionExpirationTime < MIN_SESSION_TIMEOUT) {
                        sessionExpirationTime = MIN_SESSION_TIMEOUT;
                    }
                    // Based on elapsed realtime, so wall-clock changes do not move the legacy
                    // alarm.
                    long sSecsToExpiration = SystemClock.elapsedRealtime()
                            + (sessionExpirationTime * 1000);

                    if (Build.VERSION.SDK_INT >= 21) {
                        // JobSchedulerService takes a delay in milliseconds rather than an
                        // absolute time.
                        JobSchedulerService.schedule(MMAPI_SESSION_EXPIRED, mEnv.getContext(),
                                (sessionExpirationTime * 1000));
                    } else {
                        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sSecsToExpiration,
                                mPendingIntent);
                    }
                    provisionTime = System.currentTimeMillis();
                    // Kept under its own key, apart from the PROVISION_TIME that the
                    // credential-store methods write.
                    mConfig.setConfigValue("blur.service.mother.provisionTime",
                            String.valueOf(provisionTime));
                    mLog.d(LOG_TAG, "handleResponse(): Session Expiration alarm set to expire at: "
                            + new Date((sessionExpirationTime * 1000) + provisionTime));

                    boolean firstAttempt = false;

            /*
             * First provisioning on a Moto device: store the channel ID
             */
                    if (TextUtils
                            .isEmpty(CCESettings.getValue(mEnv.getContext(),
                                    Configuration.MMAPI_DEVICE_ID.dbName(), null))
                            && (CCEUtils.isMotoDevice(mEnv.getContext()))) {
                        // "First attempt" means CCESettings had no device ID yet on an
                        // isMotoDevice device; this is checked before the credentials are written
                        // below, or it could never be true.
                        firstAttempt = true;
                        CCESettings.insertValue(mEnv.getContext(),
                                Configuration.MMAPI_CHANNEL_ID.dbName(),
                                mChannelId);

                        // The server's channel ID is applied only when ro.carrier is empty or
                        // "unknown" and the server setting for MMAPI_CHANNEL_ID_ENABLED is exactly
                        // "true".
                        String carrier = BSUtils.getSystemStringProperty("ro.carrier");

                        if (response.hasSettings() && (TextUtils.isEmpty(carrier)
                                || carrier.equalsIgnoreCase("unknown"))) {
                            String channelIDEnabled = response.getSettings().optString(
                                    Configuration.MMAPI_CHANNEL_ID_ENABLED.dbName());

                            if (!TextUtils.isEmpty(channelIDEnabled)
                                    && channelIDEnabled.equals("true")) {
                                setChannelID(mChannelId);
                            } else {
                                mLog.i(LOG_TAG, "Channel ID is disabled in settings");
                            }
                        }
                    }

                    // isNonMotoDevice devices store credentials in preferences and isMotoDevice
                    // devices in CCESettings; if neither check holds, no credentials are stored.
                    if (CCEUtils.isNonMotoDevice(mEnv.getContext())) {
                        mLog.i(LOG_TAG, " came in non moto ");
                        _setMMApiCredInfo(mDeviceId, mSessionToken,
                                Long.toString(sessionExpirationTime));
                    } else if (CCEUtils.isMotoDevice(mEnv.getContext())) {
                        mLog.i(LOG_TAG, " came in moto ");
                        // CCESettings is given the app context before setMMApiCredInfoToMainApp
                        // writes through it.
                        CCESettings.setAppContext(mEnv.getContext());
                        setMMApiCredInfoToMainApp(mDeviceId, mSessionToken,
                                Long.toString(sessionExpirationTime));
                    }

                    // process the settings returned in response
                    mLog.i(LOG_TAG, " response.hasSettings() " + response.hasSettings());
                    if (response.hasSettings()) {
                        HashMap<String, String> mSettings = new HashMap<String, String>();
                        JSONObject settings = response.getSettings();
                        try {
                            // A JSONException abandons the whole batch before _setMMApiSettings
                            // runs, so no setting from this response is stored.
                            JSONArray settingNames = settings.names();
                            int len = settings.length();
                            for (int i = 0; i < len; i++) {
                                String name = settingNames.getString(i);
                                String value = settings.getString(name);
                                mSettings.put(name, value);
                            }

                            // store the settings
                            _setMMApiSettings(mSettingsVersion, mSettings);
                        } catch (JSONException e) {
                            mLog.e(LOG_TAG,
                                    "handleResponse(): Exception while parsing settings from the response, settings: "
                                            + settings.toString());
                        }
                    } else {
                        mLog.e(LOG_TAG, "handleResponse(): no settings sent by the server:");
                    }

                    // On builds other than "user", the channelID system property is applied on a
                    // first attempt with an unknown carrier; this runs after the server-driven
                    // setChannelID, so its value is the one that remains when both run.
                    if (!("user".equals(Build.TYPE))) {
                        String carrier = BSUtils.getSystemStringProperty("ro.carrier");
                        if (CCEUtils.isMotoDevice(mEnv.getContext()) && firstAttempt
                                && ((TextUtils.isEmpty(carrier)) ||
                                (carrier.equalsIgnoreCase("unknown")))) {
                            String channelID = BSUtils.getSystemStringProperty("channelID");
                            setChannelID(channelID);
                        }
                    }

                    Context context = mEnv.getContext();

                    if (CCEUtils.isAmpCompatibleDevice(context)) {
                        mLog.i(LOG_TAG,
                                "OutStanding Login completed. Writing Current Mods Info.");
                        // The mod snapshot is saved only after a successful exchange, so the next
                        // payload compares against what the server last received.
                        persistModsInfo(mEnv.getContext());
                    }

                    // Fires for successful create_device and update_device alike.
                    notifyLoginDone();
                    error = Error.ERROR_OK;
                }
            } else {
                // Something went wrong, handle any errors and react accordingly
                return handleDMError(response);
            }

            // Creation time is recorded and provisioning-done is broadcast even when error is
            // still ERROR_FAIL because required fields were missing.
            if (response.getType() == request_type.create_device) {

            // save the start time of the app
                CCESettings.insertValue(mEnv.getContext(), Configuration.CREATION_TIME.dbName(),
                        Long.toString(System.currentTimeMillis()));
                mLog.i(LOG_TAG, " notifyProvisioningDone ");
                notifyProvisioningDone(error);

            }
            return true;

    }

    /**
     * Saves the current online set and the database set under the keys that getModSet reads back,
     * then clears both static sets; saving has to come first because clearing empties the very
     * objects being saved.
     */
    public void persistModsInfo(Context context) {
        persistModsInfo(context, currentOnlineModSet, "online_mod_set_at_last_login");
        persistModsInfo(context, modSetFromModDb, "mod_set_at_last_login");
        if(null != currentOnlineModSet) {
            currentOnlineModSet.clear();
        }
        if(null != modSetFromModDb) {
            modSetFromModDb.clear();
        }

    }

    /**
     * Serialised with Gson into the preferences file named by ModsUtil.LOG_TAG; apply writes it
     * asynchronously.
     */
    private void persistModsInfo(Context context, Set<ModInfo> modInfoSet, String key) {
        Gson gson = new GsonBuilder().create();
        String modInfo = gson.toJson(modInfoSet);
        SharedPreferences mPref = context.getSharedPreferences(ModsUtil.LOG_TAG, Context.MODE_PRIVATE);
        mPref.edit().putString(key, modInfo).apply();
    }

    /**
     * An empty ID is only logged. Otherwise it is stored as "channel_id" through MotorolaSettings,
     * and CCE_CHANNEL_ID_UPDATED is broadcast only if that write succeeds.
     */
    private void setChannelID(String channelID) {
        boolean channelIDSet;
        if (TextUtils.isEmpty(channelID)) {
            mLog.i(LOG_TAG, "Channel-ID settings from server is empty");
        } else {
            channelIDSet = MotorolaSettings.getInstance(mEnv.getContext())
                    .putMotoSettingValueAsString(
                    "channel_id", channelID);
            if (!channelIDSet) {
                mLog.e(LOG_TAG, "Channel-ID not set due to database error!!!");
            } else {
                Intent channelIDUpdateIntent = new Intent(
                        "com.motorola.cce.Actions.CCE_CHANNEL_ID_UPDATED");
                BSUtils.sendBroadcast(mEnv.getContext(), channelIDUpdateIntent, null);
                mLog.i(LOG_TAG,
                        "Channel-ID " + channelID + " successfully set!!!");
            }
        }
    }

    /**
     * While provisioningReqOnLoginError is set, one broadcast is suppressed and the flag is reset.
     * For example, a login rejected for invalid credentials starts re-provisioning, and that
     * re-provisioning's outcome is not broadcast.
     */
    private void notifyProvisioningDone(Error error) {
        if (!provisioningReqOnLoginError) {
            mLog.d(LOG_TAG,
                    "notifyProvisioningDone(): Sending Device Provision response intent");

            Intent respIntent = new Intent(
                    "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
            respIntent.putExtra("com.motorola.blur.service.blur.deviceprovisioning.error", error.toString());
            BSUtils.sendBroadcast(mEnv.getContext(), respIntent);
        } else
            provisioningReqOnLoginError = false;
    }

    /**
     * On isMotoDevice devices a notification-retrieval broadcast follows the login broadcast.
     */
    private void notifyLoginDone() {
        BSUtils.sendBroadcast(mEnv.getContext(), new Intent(MMAPI_SUCCESFUL_LOGIN));
        if (CCEUtils.isMotoDevice(mEnv.getContext())) {
              BSUtils.sendBroadcast(mEnv.getContext(),new Intent(
                      MMAPI_SYNC_INTENT));
        }
    }

    /**
     * Handles three cases: invalid credentials on login start re-provisioning, a server error
     * schedules a back-off, and any other code reports ERROR_FAIL. Always returns true.
     */
    private boolean handleDMError(ProvisionWS.Response resp) {

        // check for the specific error returned
        String dpError = resp.getDPError();

        boolean retryAfterBackOff = false;

        // A rejected login sends CCE_PROVISION_DEVICE_INTENT and sets the flag that lets that
        // create_device pass isRequestAllowed despite the existing device ID; the same error on
        // create_device is only logged.
        if (dpError.equals(DPException.Error.DM_INVALID_CREDENTIALS.toString())) {
            if (resp.getType() == request_type.update_device) {
                mLog.e(LOG_TAG,
                        "handleDMError(): got " + dpError + " re-provisioning ...");

                provisioningReqOnLoginError = true;
                CCEUtils.sendIntent(mEnv.getContext(),
                        new Intent(CCE_PROVISION_DEVICE_INTENT));
            } else {
                mLog.e(LOG_TAG,
                        "handleDMError(): got " + dpError
                                + " for create device .. ignoring");
            }
        } else if (dpError.equals(DPException.Error.DM_SERVER_ERROR.toString())) {
            // server wants us to try again later, so need to back off
            mLog.e(LOG_TAG, "handleDMError(): got " + dpError + " :"
                    + resp.getDPErrorText()
                    + ", so back off and retry later ...");

        /*
         * parse the time we're supposed to back off; values outside of
         * (0, MAX_BACKOFF) seconds are replaced by MAX_BACKOFF.
           */
            Integer retryAfter = null;
            final String RETRY_AFTER = "retry_after";
            // retry_after is read from the raw response body, not from the parsed response fields;
            // when it is absent, optString gives an empty string and parseInt fails, leaving
            // retryAfter null.
            String jsonStr = new String(resp.getRawMsgData());
            JSONObject rdata = null;
            try {
                rdata = new JSONObject(jsonStr);
                retryAfter = Integer.parseInt(rdata.optString(RETRY_AFTER));
            } catch (JSONException e) {
                mLog.e(LOG_TAG,
                        "handleDMError(): Exception while parsing DP response: "
                                + jsonStr);
            } catch (NumberFormatException e) {
                mLog.e(LOG_TAG,
                        "handleDMError(): Exception while parsing retry_after param from: "
                                + rdata.toString());
            }

            if (retryAfter != null) {
                // Example: retry_after 60 gives 60000 ms; 0, a negative value, or 1800 and above
                // gives 1800000 ms. The log line shows the raw server value, not the clamped one.
                int[] backOff = new int[] { (retryAfter > 0 && retryAfter < MAX_BACKOFF ? retryAfter : MAX_BACKOFF) * 1000 };
                mLog.i(LOG_TAG,
                        "handleDMError(): backing off for " + retryAfter
                                + " seconds as server requested ...");
                mBackOffService.setBackOffValue("MMApiProvisionServiceResponse", backOff);
            }
            // Set whether or not a back-off value was parsed, so a server error always starts a
            // back-off through connectStatus(false).
            retryAfterBackOff = true;

        } else {
            // Every other DP code ends the attempt with an ERROR_FAIL provisioning broadcast,
            // whatever the request type.
            mLog.e(LOG_TAG, "handleResponse(): got " + dpError
                    + ", nothing can be done with it, so we're bailing...");

            // notify MMAPI provisioning service
            notifyProvisioningDone(Error.ERROR_FAIL);
        }

        // connectStatus(false) registers this key as backing off, and the saved type is what
        // MMAPI_TRY_NOW replays; every other outcome clears the key with true.
        if (retryAfterBackOff) {
            // save off this reqType so that we can pick it up again using
            // MMApiBackOffService
            mBackOffService.connectStatus("MMApiProvisionServiceResponse", false);
            mBackOffReqType = resp.getType();
        } else {
            mBackOffService.connectStatus("MMApiProvisionServiceResponse", true);
        }

        return true;
    }

    /**
     * Returns false in any package other than the hard-coded one. Within it, the first matching
     * case decides: an already provisioned create_device reports ERROR_ALREADY; login before
     * provisioning, a still-valid session, a pending request, active back-off or empty app
     * credentials all refuse; anything else is allowed.
     */
    private boolean isRequestAllowed(request_type type) {
        boolean bReqAllowed = false;

        if (TextUtils.equals("com.motorola.ccc.devicemanagement",
                mEnv.getContext().getPackageName())) {
            // if current request is to create id and a device ID has already
            // been provisioned,
            // then ignore the request and notify that device has already been
            // provisioned.
            if (type == request_type.create_device && isDeviceProvisioned() &&
                    !provisioningReqOnLoginError) {
                mLog.d(LOG_TAG,
                        "isRequestAllowed(): Device ID already provisioned ... ignoring request");
                notifyProvisioningDone(Error.ERROR_ALREADY);
            } else if (type == request_type.update_device && !isDeviceProvisioned()) {
                // if this is a request to login and the device ID has not yet
                // been provisioned
                mLog.d(LOG_TAG,
                        "isRequestAllowed(): Ignoring login request as device ID is not provisioned");
            } else if (type != request_type.create_device && isDeviceProvisioned()
                    && !isLoginRequired(mConfig.getMMApiDeviceID())) {
                // if this is a request to refresh the token and the token is
                // still "valid" then ignore it
            } else {
                // we should have no pending requests
                if (_hasPendingReq()
                        || mBackOffService.isAppBackingOff("MMApiProvisionServiceResponse")) {
                    mLog.d(LOG_TAG,
                            "isRequestAllowed(): already have outstanding request ... ignoring request");
                } else {
                    if (mAppId != null && !mAppId.equals("") && mAppSecret != null
                            && !mAppSecret.equals("")) {
                        bReqAllowed = true;
                    } else {
                        mLog.w(LOG_TAG,
                                "isRequestAllowed(): Invalid App ID or App Secret .. ignoring request");
                    }
                }
            }
        }
        return bReqAllowed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Session expiry resets the forced-login counter and clears the login-limit back-off
        // before logging in.
        if (intent.getAction().equals(MMAPI_SESSION_EXPIRED)) {
            mLog.d(LOG_TAG, "Got session expired event.. obtaining new session");
            mNumOfForcedLogins = 0;
            mBackOffService.connectStatus("MMApiProvisionServiceLimitLoginReqs", true);
            createDeviceIdOrLogin(request_type.update_device);
        } else if (intent.getAction().equals(MMAPI_FORCE_LOGIN)) {

            // Forced logins for an invalid session are limited to the number
            // given by MMAPI_MAX_LOGIN_ATTEMPTS; beyond that we back off.
            String reason = intent.getStringExtra(KEY_REQUEST_REASON);
            if (INVALID_SESSION.equals(reason)) {
                // Example with a limit of 3: the first three invalid-session logins go ahead, and
                // the fourth starts a back-off and stores update_device for replay. Other reasons
                // neither count nor are limited.
                mNumOfForcedLogins++;
                if (mMaxForcedLoginCnt != 0 && mNumOfForcedLogins > mMaxForcedLoginCnt) {
                    mLog.i(LOG_TAG, "Reached max login attempts..Backing Off request to obtain new session");
                    mBackOffService.connectStatus("MMApiProvisionServiceLimitLoginReqs", false);
                    mBackOffReqType = request_type.update_device;
                    return;
                }
            }
            mLog.d(LOG_TAG, "Got request to obtain new Session .. doing so now");
            // Forces isLoginRequired to return true, so the login is sent even if the stored
            // session is still valid.
            mForceLogin = true;
            createDeviceIdOrLogin(request_type.update_device);
        } else if (intent.getAction().equals(CCE_PROVISION_DEVICE_INTENT)) {
            mLog.i(LOG_TAG, "Got request to obtain new Device ID .. doing so now");
            String singleParent = mConfig.
                    getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
            // Single-parent mode is switched to "1" when unset or "0" before provisioning starts.
            if (singleParent == null || singleParent.equals("0")) {
                mConfig.setConfigValue((
                        Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()), "1");
            }
            createDeviceIdOrLogin(request_type.create_device);
        } else if (intent.getAction().equals(CCE_PROVISION_ACCESSORIES_INTENT)) {
            mLog.d(LOG_TAG, "Received CCE_PROVISION_ACCESSORIES");
        } else if (intent.getAction().equals(CCE_CONTINUE_PROVISION_DEVICE_INTENT)) {
            mLog.e(LOG_TAG, "We are not handling CCE_CONTINUE_PROVISION_DEVICE intentAction");
        } else if (intent.getAction().equals(MMAPI_TRY_NOW)) {

            // retry the pending request only if the back off was one of ours
            if (intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname")
                    .equals("MMApiProvisionServiceResponse")
                    || intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname")
                            .equals("MMApiProvisionServiceLimitLoginReqs")) {
                mLog.i(LOG_TAG,
                        "MMApiBackOffService told us it's okay to retry the pending device provisioning request");
                createDeviceIdOrLogin(mBackOffReqType);
            }
        } else if (intent.getAction().equals(UPDATE_DEVICE_INFO)) {
            // The registration ID is saved only when the map carries one; the forced login below
            // runs either way.
            HashMap<String, String> hashMap = (HashMap<String, String>) intent
                    .getSerializableExtra("map");
            mLog.i(LOG_TAG, "UPDATE_DEVICE_INFO");
            if (hashMap != null && hashMap.containsKey(C2DM_REGISTRATION_ID)) {
                mLog.d(LOG_TAG, " hashMap size " + hashMap.size());
                BlurServiceMother.setConfigValue(Configuration.C2DM_REG_ID.dbName(), hashMap
                        .get(C2DM_REGISTRATION_ID), false);

            }
            mLog.i(LOG_TAG, "Setting mForceLogin to true");
            mForceLogin = true;
            createDeviceIdOrLogin(request_type.update_device);
        }
    }

    /**
     * Stores the nonce and signature that both payload builders send, then resumes the request
     * type saved by createDeviceIdOrLogin.
     */
    public void testprov(String nonce, String sign) {
        mNonce = nonce;
        mSignature = sign;
        continueCreateDeviceIdOrLogin(mReqType);
    }
    /**
    * Checks for device provisioning information
    *
    * @return boolean Return true if device is provisioned by the server.
    */
    public boolean isDeviceProvisioned() {
        Log.d(LOG_TAG, "isDeviceProvisioned: deviceId = " + mConfig.getMMApiDeviceID());
        // "Provisioned" means only that the configured device ID is non-empty.
        return !TextUtils.isEmpty(mConfig.getMMApiDeviceID());
    }
    /**
    *
    * checks for account in the device
    *
     * @return boolean Return true if account is present
     */
    public boolean hasUserAccount() {
        MotoAccountManager am  = MotoAccountManager.get(mEnv.getContext());
        // True when MotoAccountManager reports any account.
        return am.getAccount() != null;
    }
    /**
    * Initiate Provisioning requests with the server
    *
    * @param type
    */

    public void createDeviceIdOrLogin(request_type type) {
        Log.i(LOG_TAG, "createDeviceIdOrLogin " + type);

        // isNonMotoDevice devices with an account go to UserDevice directly, bypassing the type
        // argument, isRequestAllowed and the nonce step; apps that are not the proxy do nothing;
        // otherwise the request is gated and then waits for a nonce.
        if (CCEUtils.isNonMotoDevice(mEnv.getContext()) && hasUserAccount()) {
            if (!isDeviceProvisioned()) {
                UserDevice.getInstance().createDevice();
            } else if (isLoginRequired(mConfig.getMMApiDeviceID())) {
                UserDevice.getInstance().loginDevice();
            }
        } else if (!CCEUtils.amIProxyApp(mEnv.getContext())) {
            Log.d(LOG_TAG, "Not proxy app, so login/provision not allowed");
        } else if (!isRequestAllowed(type)) {
            return;
        } else {
            mReqType = type;
            // Set before the nonce fetch, so a second request cannot pass isRequestAllowed while
            // the nonce is outstanding.
            mOutstandingReq = true;
            Log.d(LOG_TAG, "set mOutstandingReq to true.");
            Nonce.getInstance().getNonce(mEnv.getContext(), mEnv, mMMApiWS);
        }
    }

    public void continueCreateDeviceIdOrLogin(request_type type) {
        // Without a nonce the request is dropped without sending anything.
        if (mNonce.isEmpty()) {
            mLog.d(LOG_TAG, "Nonce is empty so dropping the request.");
            return;
        }
        // Credentials are read from config when the request is sent, so values stored by an
        // earlier response are used.
        String deviceID = mConfig.getMMApiDeviceID();
        String token = mConfig.getMMApiSessionToken();
        String settingsVersion = mConfig.getMMApiSettingsVersion();

        switch (type) {
            case create_device:
                mLog.d(LOG_TAG,
                        "createDeviceIdOrLogin(): Got request to provision the device .. processing now");
                provisionDevice(mAppId, mAppSecret);
                break;

            case update_device:
                // Rechecked here because state may change while the nonce is fetched; when no
                // login is needed, nothing is sent.
                if (isLoginRequired(deviceID)) {
                    if (mForceLogin) {
                        mForceLogin = false;
                        mLog.d(LOG_TAG, "mForceLogin set to false.");
                    }
                    mLog.d(LOG_TAG,
                            "createDeviceIdOrLogin(): Got request to login .. processing now");
                    login(deviceID, token, settingsVersion, mAppId, mAppSecret);
                } else {
                    mLog.d(LOG_TAG, " No login Required ");
                }
            break;
          default:
                mLog.i(LOG_TAG,
                        "createDeviceIdOrLogin(): Got invalid request type .. ignoring");
            break;
        }
    }

    /**
     * Returns true when forced, or when a provisioned device's session has expired or its times
     * are inconsistent. Otherwise it reschedules the session-expired event for the remaining time
     * and returns false; it returns false when there is no device ID.
     */
    private boolean isLoginRequired(String deviceId) {
        if (mForceLogin) {
            return true;
        }

        if (TextUtils.isEmpty(deviceId)) {
            // if we are not provisioned then we really can't login
            return false;
        }

        long pTime = 0, cTime, tTime;

        String provTimeStr = mConfig.getConfigValue(Configuration.
                PROVISION_TIME.dbName());
        try {
            // A missing or malformed provision time or expiration is left as 0.
            pTime = Long.parseLong(provTimeStr);
        } catch (NumberFormatException nfe) {
        }

        String sessionExpTimeStr = mConfig.getConfigValue(Configuration.
                MMAPI_SESSION_EXPIRATION.dbName());
        long exp = 0;

        try {
            exp = Long.parseLong(sessionExpTimeStr);
        } catch (NumberFormatException nfe) {
        }

        // Stored expiration is in seconds; the comparison is done in milliseconds.
        exp = exp * 1000;

        cTime = System.currentTimeMillis();
        tTime = pTime + exp;

        // Example: expiration 86400 s gives exp 86400000; one hour after provisioning, delta is
        // 82800000, so the event is rescheduled and false is returned. delta <= 0 means expired,
        // and delta >= exp means the provision time is not in the past.
        long delta = (tTime - cTime);
        if (delta <= 0 || delta >= exp) {
            return true;

        } else {
            // session still valid: schedule the expiry for the remaining time
            if (Build.VERSION.SDK_INT >= 21) {

                // Rescheduling on each check keeps the expiry event matched to the stored session
                // rather than to an older schedule.
                JobSchedulerService.schedule(MMAPI_SESSION_EXPIRED, mEnv.getContext(), delta);
            } else {
                AlarmManager mAlarmManager = (AlarmManager) mEnv.getContext()
                        .getSystemService(Context.ALARM_SERVICE);
                // Uses RTC_WAKEUP with a wall-clock time here, while handleResponse uses
                // ELAPSED_REALTIME_WAKEUP; both use the same mPendingIntent.
                long time = cTime + delta;
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, time,
                        mPendingIntent);
            }

        }
        return false;
    }

    /**
     * Lets other code set or clear the pending-request flag that isRequestAllowed checks.
     */
    public void setOutstandingReq(boolean flag) {
        mLog.d(LOG_TAG, "mOutstandingReq set to false");
        mOutstandingReq = flag;
    }
}
