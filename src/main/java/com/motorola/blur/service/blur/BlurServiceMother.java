/*
 * Hosts the background services as one Android Service: onCreate calls _init, which loads
 * configuration, seeds defaults where CCEUtils.isNonMotoDevice says so, picks the master cloud
 * from an override file and builds the thread pool, web service and proxy; it then starts the
 * polling manager and, when global provisioning is on, asks the provisioning service to create or
 * update the device. Every static helper reaches the service through _instance, which _init sets,
 * so those helpers throw until onCreate has run _init. Config reads go through CCESettings, and
 * writes hold the mPrefs lock. Both broadcast receivers run while holding the service's own
 * monitor. While there is no connectivity, a one-shot restart alarm or job is armed every thirty
 * minutes.
 */
package com.motorola.blur.service.blur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning;
import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.deviceprovisioning.ModsUtil;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.ws.AndroidMMApiWSImpl;
import com.motorola.blur.service.blur.ws.AppWSProxy;
import com.motorola.blur.service.blur.ws.IWsENV;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.service.UserAuthService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service does all its setup in onCreate, and onBind hands out the polling manager's or the
 * web service proxy's binder depending on the bind action.
 */
public class BlurServiceMother extends Service {
    /**
     * Actions and extras that onCreate adds to the receiver's filter, that this class broadcasts,
     * or both; the receiver compares each incoming action against these exact strings.
     */
    private static final String INTENT_BLUR_PRIVACY_SELECTION_CHANGE = "com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE";
    private static final String INTENT_CCE_SEND_DEVICE_INFO = "com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO";
    private static final String INTENT_EXTRA = "com.motorola.cce.Actions.KEY_EXTRA";
    private static final String RESPONSE_INTENT_DEVICE_INFO = "com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE";
    private static final String KEY_DEVICE_INFO = "com.motorola.cce.Actions.KEY_DEVICE_INFO";
    private static final String INTENT_CONNECTIVITY_STATE = "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";
    private static final String INTENT_EXTRA_WIFI_CONNECTION = "com.motorola.blur.service.blur.pm.connectivity";
    private static final String INTENT_ROAMING_CHANGE = "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE";
    private static final String INTENT_EXTRA_NETWORK_ROAMING = "com.motorola.blur.service.blur.pm.roaming";
    private static final String INTENT_EXTRA_NETWORK_DATA_ROAMING_ENABLED = "com.motorola.blur.service.blur.pm.dataroaming";
    /**
     * Sent by _setConfigValue and _resetDB and also received here, where it makes
     * serverSettingsUpdated reload the log level.
     */
    private static final String ACTION_INTENT_MMAPI_CONFIG_UPDATED = "com.motorola.blur.service.mother.mmapi.config.updated";
    private static final String INTENT_REBOOT_DB = "com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB";
    private static final String INTENT_FOREGROUND_CHECKIN_LAUNCH = "com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN";
    private static final String INTENT_BACKGROUND_DATA_CHANGE = "com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE";
    /**
     * Used both as the broadcast action of the pre-Lollipop PendingIntent and as the job tag that
     * JobSchedulerService schedules and cancels.
     */
    private static final String INTENT_ALARM_BROADCAST_RECEIVER = "com.motorola.ccc.cce.alarmintent";
    private static final String NOTIFICATION_MONITOR_INTENT = "com.motorola.ccc.notification.monitor";

    private static final String INTENT_ASTO_ACTION_USER_AUTH_SERVICE_REQUEST = "com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST";
    private static final String INTENT_MMAPI_SUCCESSFUL_LOGIN = "com.motorola.blur.service.mmapi.succesful.login";
    private static final String INTENT_CCE_LAUNCH_CHECKIN = "com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN";

    private static final String ACTION_BLUR_SERVICES_STARTED = "com.motorola.blur.service.blur.Actions.SERVICES_STARTED";

    private static final String ACTION_WSPROXY_CCE_EXTERNAL_WS_REQUEST = "com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION";

    private static final String ACTION_EXTERNAL_WS_REQUEST = "com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION";

    private static final String ACTION_BIND_POLLINGMANAGER_WSPROXY_SVC = "com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC";
    private static final String ACTION_BIND_WSPROXY_SVC = "com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC";
    private static final String INTENT_CCE_PROVISION_DEVICE_RESPONSE = "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";

    /**
     * Passed to AndroidPlatformImpl, whose shared preferences become mPrefs.
     */
    private static final String CONFIG_DATABASE_NAME = "blur_services_config";
    /**
     * Config key whose value _init parses as a long into mProvisionTime.
     */
    private static final String SERVICE_MOTHER_PROVISION_TIME = "blur.service.mother.provisionTime";

    /**
     * The first two names are searched in _getOverrideFileIfExists: the cloud file on the storage
     * roots, then the properties file in the fixed directory.
     */
    private static final String CLOUD_OVERRIDE_FILENAME = "cloud_override.prop";
    private static final String BLUR_OVERRIDE_DIRECTORY = "/sdcard/blur_overrides";
    private static final String BLUR_OVERRIDE_FILENAME = "blur_override.properties";

    // Package names for various apps of interest
    private static final String PACKAGE_NOTIF = "com.motorola.ccc.notification";
    private static final String PACKAGE_OMNI = "com.motorola.omni";
    private static final String PACKAGE_TARGETNOTIF = "com.motorola.targetnotif";
    private static final String PACKAGE_CHECKIN = "com.motorola.ccc.checkin";

    /**
     * Thirty minutes, that is 1,800,000 ms, between a lost connection and the restart check.
     */
    private static final long ALARM_INTERVAL = 30 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Maps the three credential config keys (session token, device secret, device id) to short
     * names; the static block below fills it once at class load.
     */
    private static final Map<String, String> CREDS_SETTINGS_TO_BACKUP = new HashMap<String, String>();

    static {
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_SESSION_TOKEN.dbName(), "ccc.sst");
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_SECRET.dbName(), "ccc.dsec");
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_ID.dbName(), "ccc.did");
    }

    private IWsENV mIWebServiceENV;
    private IPlatform mIPlatform;

    // Only _init() gets to change this _instance so no synchronize is needed
    // for other reads
    private static BlurServiceMother _instance;

    private MyIntentReceiver mRecv = new MyIntentReceiver();
    private MyLocaleChangedReceiver mLocaleRecv = new MyLocaleChangedReceiver();
    /**
     * Parsed from MOTHER_MAX_SERVICE_DOWN_COUNT in _init.
     */
    private int mMaxServiceDownCount;
    private int mServiceDownCount = 0;

    /**
     * Stays 0 when the stored provision time is missing or empty.
     */
    private long mProvisionTime;
    /**
     * Set to true by MyLocaleChangedReceiver once the default locale differs from mLocale.
     */
    private boolean mLocaleChanged;

    private MMApiWebService mMMApiWebService;
    private MMApiProvisionService mDMService;
    private PollingManagerService mPollingManager;
    private AppWSProxy mAppWsProxy;
    /**
     * Keyed by stat name; putIfAbsent in _registerStat makes the first registration for a name the
     * one that stays.
     */
    private ConcurrentHashMap<String, StatWrapper> mStats = new ConcurrentHashMap<String, StatWrapper>();
    private String mMasterCloud;
    private String mBlurVersion;
    private Locale mLocale;
    /**
     * Besides holding the settings, serves as the lock that every editor block and _setConfigValue
     * take, so _init must assign it before _setupDefaults runs.
     */
    private static SharedPreferences mPrefs;
    private boolean mGlobalProvisioningEnabled = false;
    /**
     * Becomes true on the successful-login broadcast; until then each Wi-Fi-up broadcast sends an
     * update_device request.
     */
    private boolean mLoggedInSinceStarted;
    private UserAuthService mUserAuthService;
    /**
     * Created only below Lollipop, and only the AlarmManager paths use it.
     */
    private PendingIntent mPendingIntent;

    private synchronized void _init() {
        // _instance and the platform come first because _setupDefaults locks on mPrefs and the
        // config getters below read through CCESettings.
        _instance = this;
        Log.setContext(this);

        mIPlatform = new AndroidPlatformImpl(this, CONFIG_DATABASE_NAME);
        mPrefs = mIPlatform.getSharedPreferences();
        if (CCEUtils.isNonMotoDevice(this)) {
            _setupDefaults();
        }

        // Reads the log level only after defaults are seeded, so the key already has a value on
        // devices where _setupDefaults ran.
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));

        _setupGlobalConfig();
        mGlobalProvisioningEnabled = _useGlobalDeviceProvisioning();

        int numThreads =
                Integer.parseInt(_getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
        // Clamps the pool size, so a stored 0 or -3 gives a single worker thread.
        numThreads = numThreads < 1 ? 1 : numThreads;
        // Fixed-size pool with a keep-alive of 60 seconds; _runTask feeds it.
        mThreadPool = new MyThreadPool(numThreads, 60);

        // the scheduler pool size is only parsed, no scheduler is created
        if (Integer.parseInt(_getConfigValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName())) < 1) {
        }
        mMaxServiceDownCount =
                Integer.parseInt(_getConfigValue(Configuration.MOTHER_MAX_SERVICE_DOWN_COUNT
                        .dbName()));

        // An empty or missing version falls back to a development string on brands starting with
        // "generic" and to a fixed release string otherwise.
        mBlurVersion = BSUtils.getBlurVersion();
        if (mBlurVersion == null || mBlurVersion.equals("")) {
            if (Build.BRAND.startsWith("generic")) {
                mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
            } else {
                mBlurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
            }
        }
        Log.d("CCE", "blur version: " + mBlurVersion);
        // Version.fromString only validates the string here; if it throws IOException, the process
        // exits.
        try {
            Version.fromString(mBlurVersion);
        } catch (IOException e) {
            Log.e("CCE", "invalid blur version :" + mBlurVersion + ":" + e.toString());
            System.exit(-1);
        }

        // Baseline that the locale receiver compares against on each ACTION_LOCALE_CHANGED.
        mLocale = Locale.getDefault();

        String provTimeStr = _getConfigValue(SERVICE_MOTHER_PROVISION_TIME);
        if (provTimeStr != null && !provTimeStr.isEmpty()) {
            mProvisionTime = Long.parseLong(provTimeStr);
        } else {
            mProvisionTime = 0L;
        }

        // The web service environment has to exist before the master cloud lookup and the
        // MMApiWebService singleton, and AppWSProxy then wraps that same web service.
        mIWebServiceENV = new AndroidMMApiWSImpl(this, mIPlatform);
        _findMMApiMasterCloud();

        mMMApiWebService = MMApiWebService.getInstance(mIPlatform, mIWebServiceENV);
        Context context = getApplicationContext();
        if (CCEUtils.isAmpCompatibleDevice(context)) {
            ModsUtil.bindModManagerService(context);
        }
        mAppWsProxy = new AppWSProxy(mMMApiWebService, mIPlatform);

        // Lollipop and later use JobSchedulerService instead, so the broadcast PendingIntent
        // exists only on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mPendingIntent = PendingIntent.getBroadcast(this, 0, (
                    new Intent(INTENT_ALARM_BROADCAST_RECEIVER)), 0);
        }
    }

    public IPlatform getPlatform() {
        return mIPlatform;
    }

    public MMApiWebService getMMApiWebService() {
        return mMMApiWebService;
    }

    private boolean _isDeviceProvisioned() {
        // A device counts as provisioned once its MMApi device ID is non-empty.
        String deviceID = mIPlatform.getConfiguration().getMMApiDeviceID();
        return (deviceID != null && !deviceID.isEmpty());
    }

    // picks the cloud override file: SECONDARY_STORAGE (external micro SD card)
    // first, then the external storage directory, then the blur overrides directory
    private File _getOverrideFileIfExists() {
        // If SECONDARY_STORAGE is unset, getenv returns null and the file name resolves relative
        // to the current directory. The last fallback is returned even when it does not exist, so
        // callers must check exists(); null comes back only after an exception.
        File file = null;
        try {
            String externalSDPath = System.getenv("SECONDARY_STORAGE");
            file = new File(externalSDPath, CLOUD_OVERRIDE_FILENAME);
            if (!file.exists()) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File sdcardPath = Environment.getExternalStorageDirectory();
                    file = new File(sdcardPath, CLOUD_OVERRIDE_FILENAME);
                }
            }
            if (!file.exists()) {
                file =
                        new File(BLUR_OVERRIDE_DIRECTORY,
                                BLUR_OVERRIDE_FILENAME);
            }
            Log.v("CCE", "Using cloud override file from : " + file.getPath());
        } catch (Exception e) {
            Log.e("CCE",
                    "_getOverrideFileIfExists(): Exception while attempting to read override file: ", e);
            file = null;
        }
        return file;
    }

    /**
     * Runs only while the device has no device ID, so an override file cannot move an already
     * provisioned device to another cloud.
     */
    private void _findMMApiMasterCloud() {

        Resources res = getResources();
        // the override is only applied while the device is not provisioned
        if (!_isDeviceProvisioned()) {
            // Holds the mPrefs lock so the URL and its override flag go into the editor together
            // with no other editor interleaving.
            synchronized (mPrefs) {
                SharedPreferences.Editor edit = mPrefs.edit();
                // Add init-time cloud settings overrides from prop file (if it
                // was sent)
                File filename = _getOverrideFileIfExists();
                if (filename != null && filename.exists()) {
                    String validIndigoMasters =
                            res.getString(com.motorola.ccc.cce.R.string.validIndigoMasters);
                    InputStream file = null;
                    try {
                        file = new FileInputStream(filename);
                        Properties properties = new Properties();
                        properties.load(file);

                        // Only the MMAPI_URL property of the file is used; any other keys in it
                        // are ignored.
                        String master = properties.getProperty(Configuration.MMAPI_URL.dbName());
                        if (master != null) {
                            // The check is a substring match against the validIndigoMasters
                            // resource string, so a value is accepted whenever it appears anywhere
                            // in that string.
                            if (validIndigoMasters.contains(master)) {
                                mMasterCloud = master;

                                // The URL and the flag "true" go into both mPrefs and CCESettings;
                                // the flag is what makes _setupDefaults keep a non-default URL
                                // instead of wiping the config.
                                edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
                                edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");

                                CCESettings.insertValue(getApplicationContext(),
                                        Configuration.MMAPI_URL.dbName(), mMasterCloud);
                                CCESettings.insertValue(getApplicationContext(),
                                        Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");
                            } else {
                                Log.w("CCE",
                                        "_findMMApiMasterCloud(): ignoring override master cloud: "
                                                + master);
                            }
                        }
                    } catch (IOException e) {
                        Log.e("CCE", "override file, io ex", e);
                    } finally {
                        // Applying in finally commits the editor even after a load failure, in
                        // which case it is empty.
                        edit.apply();
                        if (file != null) {
                            try {
                                file.close();
                            } catch (IOException e) {
                                Log.e("CCE",
                                        "_findMMApiMasterCloud(): exception closing input stream", e);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Seeds configuration in four passes under the mPrefs lock: a possible wipe, the resource
     * overlays, the enum defaults for absent keys, then the cloud URL chosen by signing key and
     * country.
     */
    private void _setupDefaults() {
        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            Resources res = getResources();
            String[] overlayedConfigs = null;
            String[] overlayedConfigsValues = null;
            try {
                overlayedConfigs = res.getStringArray(com.motorola.ccc.cce.R.array.overlayed_configs);
                overlayedConfigsValues =
                        res.getStringArray(com.motorola.ccc.cce.R.array.overlayed_configs_values);
            } catch (Resources.NotFoundException e) {
                Log.d("CCE", "No overlayed resource found");
            }

            String localCloudUrl = mPrefs.getString(Configuration.MMAPI_URL.dbName(), null);

            // The wipe happens only when a stored URL exists, differs from the default, and is not
            // flagged as an override. Single-parent mode "1" then makes onCreate send
            // create_device for an unprovisioned device.
            if (localCloudUrl != null && !localCloudUrl.equals(Configuration.MMAPI_URL.defaultValue())
                    && !mPrefs.getString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "").equals(
                            "true")) {
                Log.i("CCE",
                        "Default cloud URL does not match to one in our"
                                + " config .. deleting config to force device to reprovision");
                // The reads of mPrefs further down still return the values from before this clear,
                // because the editor is applied only at the end of the method.
                edit.clear();
                edit.putString(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1");
            }

            if (overlayedConfigs != null && overlayedConfigsValues != null) {

                // The two resource arrays pair up by index, so if their lengths differ no overlay
                // is applied at all.
                if (overlayedConfigs.length == overlayedConfigsValues.length) {

                    for (int counter = 0; counter < overlayedConfigs.length; counter++) {
                        // init time settings override

                        String config = overlayedConfigs[counter];
                        String value = overlayedConfigsValues[counter];

                        // An overlay is applied only for a key that Configuration knows, only with
                        // a non-empty value, and only when no value is stored yet.
                        if (Configuration.getConfig(config) != null && value.length() > 0) {
                            if (mPrefs.getString(config, null) == null) {
                                Log.d("CCE", "_setupDefaults() applying overlayed setting: "
                                        + config);
                                edit.putString(config, value);
                            }
                        } else if (Log.isLoggable("CCE", android.util.Log.DEBUG)) {
                            Log.d("CCE", "_setupDefaults() ignoring overlayed setting "
                                    + config + " as it is not defined in our Configuration");
                        }
                    }
                }
            }

            // Fills in every Configuration entry that has a non-empty default and no stored value.
            for (Configuration config : Configuration.values()) {
                if (config.defaultValue().length() > 0
                        && mPrefs.getString(config.dbName(), null) == null) {
                    edit.putString(config.dbName(), config.defaultValue());
                }
            }

            String country = BSUtils.getISOCountryCode(getApplicationContext());
            String cloud = null;
            // Picks one of four hosts: the release key with country CN gives cloud-cn.example, the
            // release key elsewhere gives cloud.example, and any other key gives the
            // staging-cn.example or staging.example host.
            if (isReleaseKey()) {
                // prod
                if (Configuration.MMRegion.CN.name().equalsIgnoreCase(country)) {
                    cloud = "cloud-cn.example";
                } else {
                    cloud = "cloud.example";
                }
            } else {
                if (Configuration.MMRegion.CN.name().equalsIgnoreCase(country)) {
                    cloud = "staging-cn.example";
                } else {
                    cloud = "staging.example";
                }
            }
            edit.putString(Configuration.MMAPI_URL.dbName(), cloud);
            edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");

            // mMasterCloud replaces the chosen host. During _init it is still null here, because
            // _findMMApiMasterCloud runs afterwards, so this matters when _resetDB calls the
            // method again.
            if (mMasterCloud != null) {
                edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
            }

            edit.apply();
        }
    }

    /** Checks whether this package is signed with the release key. */
    private boolean isReleaseKey() {
        // Requires exactly one signing certificate and returns false for any other count, for a
        // missing SHA1 provider, or for an unknown package.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            boolean valid = false;
            Signature[] signatures = pkgInfo.signatures;

            if (signatures.length != 1) {
                Log.e("CCE", "Found " + signatures.length + " signatures");
                return false;
            }

            Signature sig = signatures[0];
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                Log.e("CCE", "Got exception: " + e);
                return false;
            }

            byte[] cert = sig.toByteArray();
            byte[] sha1 = md.digest(cert);

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < sha1.length; i++) {
                // Each byte becomes two uppercase hex digits; the mask turns the byte -1 into 255,
                // which prints as "FF".
                sb.append(String.format("%02X", sha1[i] & 0xFF));
            }

            // The hex is compared case-insensitively with a fixed certificate fingerprint.
            valid = sb.toString().equalsIgnoreCase("d670d099a3a6e657ba839dce0746fe1a31f4547e");

            return valid;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("CCE", "package not found", ex);
            return false;
        }
    }

    /**
     * Acts only when the compiled default is "1" and the stored value is exactly "0". It then
     * restores both the flag and MMAPI_URL to their defaults; otherwise an empty editor is
     * applied.
     */
    private void _setupGlobalConfig() {
        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            // if global provisioning is on by default but turned off in the
            // settings then turn it back on and point to the default cloud
            if (Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue().equals("1")
                    && mPrefs.getString(
                            Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), "").equals(
                            "0")) {
                Log.i("CCE",
                        "_setupGlobalConfig() updating global provisioning settings");
                edit.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(),
                        Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue());
                edit.putString(Configuration.MMAPI_URL.dbName(),
                        Configuration.MMAPI_URL.defaultValue());
            }

            edit.apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles only two actions. An external web service request is re-sent as the proxy's
        // action carrying wsRequest and respondTo, and an auth request is passed on only if
        // onCreate created mUserAuthService.
        if (intent != null) {

            if (ACTION_EXTERNAL_WS_REQUEST.equals(intent.getAction())) {
                Intent wsIntent = new Intent(ACTION_WSPROXY_CCE_EXTERNAL_WS_REQUEST);
                wsIntent.putExtra("wsRequest", intent.getStringExtra("wsRequest"));
                wsIntent.putExtra("respondTo", intent.getStringExtra("respondTo"));
                CCEUtils.sendIntent(this, wsIntent);

            } else if (INTENT_ASTO_ACTION_USER_AUTH_SERVICE_REQUEST.equals(intent.getAction())) {
                if (mUserAuthService != null) {
                    mUserAuthService.onStartCommand(intent);
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service just to redeliver a null
        // intent after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CCESettings.setAppContext(getApplicationContext());

        // An early return here skips _init, so _instance stays null and every static helper throws
        // IllegalStateException.
        if (CCEUtils.isOldMotoDevice(this) || CCEUtils.isInvalidDevice(this)) {
            // don't start up the services on older Moto devices or on
            // unsupported devices
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, JobSchedulerService.class));
        }

        // Must run before the code below, since it sets mIPlatform, mMMApiWebService and the
        // thread pool that the later steps use.
        _init();
        Log.v("CCE", "onCreate() called with custom bks");

        mPollingManager = PollingManagerService.getInstance(this);
        mPollingManager.init();

        // The locale receiver is registered on its own filter, while all other actions share
        // mRecv.
        IntentFilter filter = new IntentFilter(INTENT_CONNECTIVITY_STATE);

        filter.addAction(INTENT_REBOOT_DB);
        filter.addAction(INTENT_BACKGROUND_DATA_CHANGE);

        filter.addAction(ACTION_INTENT_MMAPI_CONFIG_UPDATED);

        filter.addAction(INTENT_MMAPI_SUCCESSFUL_LOGIN);

        filter.addAction(INTENT_CCE_SEND_DEVICE_INFO);
        filter.addAction(INTENT_BLUR_PRIVACY_SELECTION_CHANGE);
        filter.addAction(INTENT_ALARM_BROADCAST_RECEIVER);
        filter.addAction(INTENT_CCE_PROVISION_DEVICE_RESPONSE);
        BSUtils.registerReceiver(this, mRecv, filter);

        registerReceiver(mLocaleRecv, (new IntentFilter(Intent.ACTION_LOCALE_CHANGED)));

        // Only proxy apps and devices for which CCEUtils.isNonMotoDevice is true announce that the
        // services have started.
        if (CCEUtils.amIProxyApp(this) || CCEUtils.isNonMotoDevice(this)) {
            Intent startedIntent = new Intent(ACTION_BLUR_SERVICES_STARTED);
            BSUtils.sendBroadcast(this, startedIntent);
        }
        if (getPackageName().equals(PACKAGE_NOTIF)) {
            Intent intent = new Intent(NOTIFICATION_MONITOR_INTENT);
            intent.putExtra("persistent", true);
            sendBroadcast(intent);
            Log.d("CCE","Persistent intent sent from notif.");
        }

        // Only two package names trigger the foreground check-in launch.
        if (getPackageName().equals(PACKAGE_TARGETNOTIF)
                || getPackageName().equals(PACKAGE_OMNI)) {
            Intent foregroundIntent = new Intent(INTENT_FOREGROUND_CHECKIN_LAUNCH);
            CCEUtils.sendIntent(this, foregroundIntent);
        }

        // When the account cannot be modified, mUserAuthService stays null and onStartCommand
        // drops auth requests.
        if (MotoAccountManager.get(this).canModifyAccount()) {
            mUserAuthService = UserAuthService.getInstance(mIPlatform, mMMApiWebService);
        }

        if (mGlobalProvisioningEnabled) {

            mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);

            // Defaults to update_device and switches to create_device only for an unprovisioned
            // device in single-parent mode, for example right after _setupDefaults wiped the
            // config and set the mode to "1".
            IDeviceProvisioning.request_type reqType = IDeviceProvisioning.request_type.update_device;
            if (!mDMService.isDeviceProvisioned() && _amSingleParent()) {
                reqType = IDeviceProvisioning.request_type.create_device;
            }

            Log.d("CCE", "sending request: (" + reqType + ") to MMApiprovisionService");
            mDMService.createDeviceIdOrLogin(reqType);
        }
        /*
         * Check if this CCE is Checkin and if Checkin is enabled. If so, launch Checkin service!
         */
        if(getPackageName().equals(PACKAGE_CHECKIN) && isCheckinEnabled()){
            Log.d("CCE", "Checkin is enabled ... launching it.");
            Intent intent = new Intent(INTENT_CCE_LAUNCH_CHECKIN);
            BSUtils.sendBroadcast(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null for any other action, or before the matching member exists; the intent must
        // carry an action.
        IBinder retbinder = null;
        Log.d("CCE", "onBind() called: " + intent.getAction());
        if (intent.getAction().equals(ACTION_BIND_POLLINGMANAGER_WSPROXY_SVC)) {
            if (mPollingManager != null) {
                retbinder = mPollingManager.getBinder();
            }
        } else if (intent.getAction().equals(ACTION_BIND_WSPROXY_SVC)) {
            if (mAppWsProxy != null) {
                retbinder = mAppWsProxy.getBinder();
            }
        }
        return retbinder;
    }

    @Override
    public void onDestroy() {
        // A single try covers every step, so one failing call skips all the teardown after it.
        try {
            BSUtils.unregisterReceiver(this, mRecv);
            unregisterReceiver(mLocaleRecv);

            mPollingManager.shutdown();
            if (mAppWsProxy != null) {
                mAppWsProxy.shutdown();
            }

            if (mUserAuthService != null) {
                mUserAuthService.shutdown();
            }
            Log.d("CCE", " who called destory " + getApplicationContext().getPackageName());
            /*
             * cancel recurring alarm to prevent mother from waking up unncessarily
             */
             if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                 // Cancels by the same tag that _registerRestartAlarm schedules with, and the
                 // pre-Lollipop branch cancels the same PendingIntent.
                 JobSchedulerService.cancelJob(INTENT_ALARM_BROADCAST_RECEIVER, getApplicationContext());
            } else {
                 AlarmManager alarmManger = (AlarmManager) getSystemService(ALARM_SERVICE);
                 alarmManger.cancel(mPendingIntent);
            }

            Context context = getApplicationContext();
            if (CCEUtils.isAmpCompatibleDevice(context)) {
                ModsUtil.unbindModManagerService(context);
            }

            if (mDMService != null) {
                mDMService.shutdown();
            }
            // After shutdown, _runTask logs and drops new tasks.
            mThreadPool.shutdown();

            Log.d("CCE", "onDestroy() called");

        } catch (Exception e) {
            Log.d("CCE", "onDestroy() caught an exception - which is odd");
        }
    }

    /**
     * Called by the receiver on the config-updated broadcast, so new server settings take effect
     * without a restart.
     */
    public synchronized void serverSettingsUpdated() {
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
    }

    private boolean _useGlobalDeviceProvisioning() {
        // Any stored value other than exactly "0", for example "1" or "2", enables global
        // provisioning.
        return !_getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName()).equals("0");
    }

    private boolean _amSingleParent() {
        return !_getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()).equals("0");
    }

    private boolean isCheckinEnabled(){
        // Only the value 1 enables check-in.
        Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()));
        return (val != null && val == 1);
    }

    private String _getConfigValue(String name) {
        // Reads go through CCESettings, the same store that _setConfigValue writes.
        return CCESettings.getValue(this, name, null);
    }

    private boolean _setConfigValue(String name, String value, boolean sendUpdate) {
        // Always returns true. With sendUpdate the broadcast reaches this service's own receiver,
        // which calls serverSettingsUpdated.
        synchronized (mPrefs) {
            CCESettings.insertValue(this, name, value);
            if (sendUpdate) {
                BSUtils.sendBroadcast(this, new Intent(ACTION_INTENT_MMAPI_CONFIG_UPDATED));
            }
            return true;
        }
    }

    private void _runTask(Runnable runnable) {
        // Tasks sent after onDestroy are logged rather than rejected with an exception.
        if (!mThreadPool.isShutdown()) {
            mThreadPool.execute(runnable);
        } else {
            Log.e("CCE", "_runTask(): trying to execute task after I've been killed: " + runnable);
        }
    }

    private String _getBlurVersion() {
        return mBlurVersion;
    }

    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool never grows beyond
     * maxSize threads, and the keep-alive only matters if core threads are allowed to time out.
     */
    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int maxSize, int threadTimeOut) {
            super(maxSize, maxSize, threadTimeOut, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new BlurThreadFactory(
                            "Mother-MyThreadPool", 10));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t != null) {
                Log.i("CCE", "got uncaught exception: " + t + " from runnable: " + r + " stack: "
                        + android.util.Log.getStackTraceString(t));
            }

        }
    }

    /**
     * Clears all settings, re-seeds defaults where CCEUtils.isNonMotoDevice applies (keeping
     * mMasterCloud if it was found), and broadcasts the config update so the log level reloads.
     */
    private void _resetDB() {
        Log.i("CCE", "resetDB(): say bye bye to mother's settings.");
        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.clear();
            edit.apply();
            if (CCEUtils.isNonMotoDevice(this)) {
                _setupDefaults();
            }
            BSUtils.sendBroadcast(this, new Intent(ACTION_INTENT_MMAPI_CONFIG_UPDATED));
        }
    }

    public enum StatLevels {
        HIGH, MEDIUM, LOW,
    }

    /**
     * Assigned in _init; onDestroy and _runTask use it.
     */
    private ExecutorService mThreadPool;

    private static class StatWrapper {
        public final IStat mStat;
        public final StatLevels mLevel;

        public StatWrapper(IStat stat, StatLevels level) {
            mStat = stat;
            mLevel = level;
        }
    }

    private boolean _registerStat(String statName, IStat stat, StatLevels level) {
        // Returns true only for the first registration under a name; a duplicate returns false and
        // keeps the original stat and level.
        return mStats.putIfAbsent(statName, new StatWrapper(stat, level)) == null;
    }

    /**
     * Throws until onCreate has run _init.
     */
    public static BlurServiceMother getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("Blur Services Mother is not initialized");
        }
        return _instance;
    }

    public static void runTask(Runnable runnable) {
        getInstance()._runTask(runnable);
    }

    public static String getConfigValue(String name) {
        return getInstance()._getConfigValue(name);
    }

    public static boolean setConfigValue(String name, String value, boolean sendUpdate) {
        return getInstance()._setConfigValue(name, value, sendUpdate);
    }

    public static boolean registerStat(String statName, IStat stat, StatLevels level) {
        return getInstance()._registerStat(statName, stat, level);
    }

    public static String getBlurVersion() {
        return getInstance()._getBlurVersion();
    }

    public static boolean useGlobalDeviceProvisioning() {
        return getInstance()._useGlobalDeviceProvisioning();
    }

    public static void setSingleParentMode(boolean singleParent) {
        // Stores "1" or "0" and always broadcasts the config update.
        setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), singleParent ? "1" : "0", true);
    }

    /**
     * Stores the notification mechanism, a number such as "0" for push. Anything that is not a
     * number is refused and gives false.
     */
    public boolean setNotificationValue(String mechanism) {
        try {
            // parseInt only validates the value; the original string is stored, so "-1" or "007"
            // pass and are kept as written.
            Integer.parseInt(mechanism);
        } catch (NumberFormatException e) {
            Log.e("CCE", "setNotificationValue(): invalid notification mechanism: " + mechanism);
            return false;
        }
        return _setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), mechanism, true);
    }

    /**
     * Runs every branch under the service's monitor, the same lock that _init,
     * serverSettingsUpdated and the locale receiver hold.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BlurServiceMother.this) {
                String action = intent.getAction();

                if (action.equals(INTENT_BLUR_PRIVACY_SELECTION_CHANGE)) {
                    // The privacy bitfield is stored without the config-updated broadcast.
                    String privBitfield = intent.getStringExtra(INTENT_EXTRA);
                    if (privBitfield != null) {
                        _setConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName(), privBitfield, false);
                        Log.d("CCE", "CCE got new privacy settings");
                    } else {
                        Log.e("CCE", "CCE missing extra in " + "PRIVACY_SELECTION_CHANGE intent!");
                    }
                } else if (action.equals(INTENT_CCE_SEND_DEVICE_INFO)) {
                    Log.v("CCE", "CCE received request to broadcast deviceInfo!");
                    Intent in = new Intent(RESPONSE_INTENT_DEVICE_INFO);

                    // The caller's extra, if any, is echoed back so the requester can match the
                    // reply to its request.
                    String extra = intent.getStringExtra(INTENT_EXTRA);
                    in.putExtra(KEY_DEVICE_INFO, DeviceInfo
                            .getDeviceInfoJsonObj(false).toString());

                    if (extra != null) {
                        in.putExtra(INTENT_EXTRA, extra);
                    }
                    BSUtils.sendBroadcast(BlurServiceMother.this, in);
                } else if (action.equals(INTENT_CONNECTIVITY_STATE)) {
                    boolean wifiConnectState =
                            intent.getBooleanExtra(INTENT_EXTRA_WIFI_CONNECTION, false);
                    // When Wi-Fi comes up, the provisioning service is created lazily.
                    // create_device is sent for an unprovisioned single-parent device, and
                    // update_device as a login until a successful login is seen; both can fire on
                    // the same broadcast.
                    if (wifiConnectState) {
                        if (mDMService == null && _useGlobalDeviceProvisioning()) {
                            mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);
                        }
                        if (_amSingleParent() && _useGlobalDeviceProvisioning()
                                && !mDMService.isDeviceProvisioned()) {
                            mDMService
                                    .createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
                            Log.i("CCE",
                                    "trying to provision device since I haven't yet and the radio is up now");
                        }

                        if (!mLoggedInSinceStarted && _useGlobalDeviceProvisioning()) {
                            Log.d("CCE",
                                    "trying to auto login since I haven't yet and the radio is up now");
                            mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
                        }

                    } else {
                        /*
                         * No connectivity now: register an alarm to restart the CCE.
                         */
                        _registerRestartAlarm();
                    }
                } else if (action.equals(ACTION_INTENT_MMAPI_CONFIG_UPDATED)) {
                    serverSettingsUpdated();
                } else if (action.equals(INTENT_MMAPI_SUCCESSFUL_LOGIN)) {
                    mLoggedInSinceStarted = true;
                } else if (action.equals(INTENT_ROAMING_CHANGE)) {
                    boolean isRoaming =
                            intent.getBooleanExtra(INTENT_EXTRA_NETWORK_ROAMING, false);
                    boolean isRoamingEnabled =
                            intent.getBooleanExtra(INTENT_EXTRA_NETWORK_DATA_ROAMING_ENABLED, false);
                } else if (action.equals(INTENT_REBOOT_DB)) {
                    Log.i("CCE", "mother asked to reset her db from outside source!");
                    // Wipes and re-seeds the settings store through _resetDB while still holding
                    // the service lock.
                    _resetDB();
                } else if (action.equals(INTENT_ALARM_BROADCAST_RECEIVER)) {
                    // Re-arms the one-shot alarm while the polling manager is still disconnected,
                    // so the check repeats every thirty minutes until a connection exists.
                    if (!mPollingManager.isConnected()) {
                        _registerRestartAlarm();
                    }
                } else if (intent.getAction().equals(INTENT_CCE_PROVISION_DEVICE_RESPONSE)) {
                    Log.d("CCE", "NOT Backing up config to settings provider");
                } else {
                    Log.w("CCE", "ignoring intent with action: " + intent.getAction());
                }

            }
        }
    }

    private class MyLocaleChangedReceiver extends BroadcastReceiver {
        public MyLocaleChangedReceiver() {

        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            synchronized (BlurServiceMother.this) {
                // Acts only on a real change from the last seen locale, so repeated broadcasts
                // with the same locale change nothing.
                Locale current = Locale.getDefault();
                if (!mLocale.equals(current)) {
                    mLocale = current;
                    Log.i("CCE",
                            "MyLocaleChangedReceiver(): locale changed, logging in to tell server: "
                                    + BSUtils.composeLangString());
                    mLocaleChanged = true;
                    if (mPollingManager.isConnected()) {
                    }
                }
            }

            return;
        }
    }

    private void _registerRestartAlarm() {
            // Lollipop and later schedule a job under the alarm action tag. Older releases set a
            // one-shot ELAPSED_REALTIME_WAKEUP alarm firing the broadcast PendingIntent thirty
            // minutes from now, which the receiver handles by checking connectivity again.
            Log.d("CCE", "Registering with Alarm Manager to restart CCE");
            // Register an alarm to restart the CCE after ALARM_INTERVAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerService.schedule(INTENT_ALARM_BROADCAST_RECEIVER,
                                             getApplicationContext(),
                                             ALARM_INTERVAL);
            } else {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                             SystemClock.elapsedRealtime() + ALARM_INTERVAL,
                             mPendingIntent);
            }
    }
}
