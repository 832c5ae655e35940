/*
 * Holds the checkin uploader's settings, backed by a private SharedPreferences file named
 * checkin_config. The constructor seeds missing defaults from Configuration and derives the device
 * type. After that, update() rereads every stored string, parses and validates it into locals, and
 * copies the locals into fields only when at least one differs from what is held. Privacy profile
 * settings arrive separately through updatePrivacyProfile and are combined with the stored
 * blacklists to produce the allowed event, process and kernel tag lists. Persistent counters, such
 * as the upload-limit window, checkins in the last hour and last-checkin values, live in the same
 * store and are read and written through getConfigValue and setConfigValue.
 */
package com.motorola.checkin.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.checkin.collector.CheckinMetaDataBuilder;
import com.motorola.data.gcs.protobuf.CommonProtocol.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most public methods are synchronized on this instance, while every preferences access locks on
 * _prefs. The helpers getConfigValue, setConfigValue and updateSettings can therefore be used from
 * the unsynchronized methods as well.
 */
class BcsConfigAndroid implements IBcsConfig {
    private IBcsPlatform _platform;
    private IBcsPlatform.Logger Log;
    private Context _ctxt;
    private SharedPreferences _prefs;

    /**
     * This is the fallback used when MOTHER_GLOBAL_PROVISION_ENABLED has no stored value, and
     * handleConfigChange replaces it only on its commit path.
     */
    private boolean _uploadToGlobalMMApi = true;
    /**
     * Cleared at the start of every handleConfigChange call and set only when that call commits
     * changed values, so it describes the most recent update alone; a parse failure leaves it
     * false.
     */
    private boolean _updatedConfig = false;
    /**
     * True from construction until the first clearCheckin. While it is true, a changed
     * max-checkins-per-hour value does not reset the hourly counter or its start time.
     */
    private boolean _justBooted = false;

    /**
     * Stored interval as read from preferences; interval() returns _allowedInterval instead, which
     * differs from this only on DEVELOPMENT devices.
     */
    private int _configuredInterval = 360;
    private int _events = 20000;     // the max number of events to fetch from
                                     // checkin provider at a time.
    private int _size = 8 * 1024;    // don't use this value, but keep here
    /**
     * 256*1000 is 256,000, not 262,144; it is replaced by CHECKIN_MAX_UPLOAD_SIZE when that key is
     * present.
     */
    private int _maxUploadSize = 256*1000; // max HTTP upload size
    /**
     * Uses the same numeric scale that handleConfigChange maps names onto: 2 VERBOSE, 3 DEBUG, 4
     * INFO, 5 WARN, 6 ERROR, 7 ASSERT.
     */
    private int _logLevel = 4;
    private boolean _force = false;
    private boolean _allowedKernelLogs = false;
    private boolean _allowedCrashLogs = false;
    private boolean _allowedMiscLogs = false;
    /**
     * These come from the privacy profile settings and are copied into the matching _allowed flags
     * by updateConfigsPerPrivacyProfile.
     */
    private boolean _configuredKernelLogs = false;
    private boolean _configuredCrashLogs = false;
    private boolean _configuredMiscLogs = false;

    /**
     * Holds the last committed raw rule string and is used only to detect a change; parseLimitRule
     * writes the parsed size and period straight into the two fields below.
     */
    private String _unparsedLimitRule = "";
    /**
     * 5*1024*1024 is 5,242,880; together with a period of 30 it is the rule kept until a stored
     * rule parses successfully.
     */
    private int _uploadLimitRuleSize = 5*1024*1024;
    private int _configuredMaxCheckinsPerHour = 1;
    private int _uploadLimitRulePeriod = 30;
    private boolean _uploadLimitRuleEnabled = false;
    private DeviceType _deviceType = DeviceType.PRODUCTION;
    private boolean _wifiUploadOnly = false;
    /**
     * Field initializers run in declaration order, so this starts at 1, copied from
     * _configuredMaxCheckinsPerHour above.
     */
    private int _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;

    /**
     * Configured tag lists from the privacy profile before blacklist filtering; the update methods
     * below rewrite a null value to "".
     */
    private String _configuredCheckinProcessTagsString = "";
    private String _configuredCheckinEventTagsString = "";

    /**
     * Blacklists read from preferences by handleConfigChange. The constructor sets them to "" so
     * the equals and isEmpty calls made on them never see null.
     */
    private String _privProfileBlackListedEventTags;
    private String _privProfileBlackListedProcessTags;
    private String _privProfileBlackListedKernelTags;

    private String _blackListedDropboxTags;

    /**
     * Results of blacklist filtering, returned by checkinEventTagsToLog and processTagsToLog; they
     * stay null until updateConfigsPerPrivacyProfile first assigns them.
     */
    private String _allowedCheckinEventTags;
    private String _allowedCheckinProcessTags;

    private boolean _privacyProfileMiscLogEnabled = true;
    private boolean _privacyProfileCrashLogEnabled = true;
    private boolean _privacyProfileKernelLogEnabled = true;

    private String _configuredCheckinKernelEventString = "";
    private String _allowedCheckinKernelTags;
    /**
     * Integer form of _allowedCheckinKernelTags, produced by parseTags; it is null when that
     * string is null or any piece fails to parse.
     */
    private int[] _loggedKernelEventTags = null;

    /**
     * Initialized from _configuredInterval, which is 360 by declaration order, and later set to 60
     * or the configured value by handleConfigChange.
     */
    private int _allowedInterval = _configuredInterval;

    /**
     * Set by updatePrivacyProfile; logCurrentPrivacyProfile reports any negative value as ALL
     * instead of listing profile names.
     */
    private long _privacyBitField = 1;
    private PrivacyHelper _privacyHelper = null;

    /**
     * The order matters here: _prefs must exist before setupDefaults and getDeviceType, both of
     * which read it, and PrivacyHelper is handed this instance only after the device type is
     * known.
     */
    public BcsConfigAndroid(IBcsPlatform platform) {
        _platform = platform;
        _ctxt = _platform.getAppContext();
        Log = platform.getLogger();

        _prefs = _ctxt.getSharedPreferences("checkin_config",
                Context.MODE_PRIVATE);
        // Writes defaults only for keys with no stored value, so settings persisted by an earlier
        // run survive construction.
        setupDefaults();

        _deviceType = getDeviceType();
        _privacyHelper = new PrivacyHelper(_platform, this);

        _privProfileBlackListedEventTags = "";
        _privProfileBlackListedProcessTags = "";
        _privProfileBlackListedKernelTags = "";
        _blackListedDropboxTags = "";
        // Marks the start of the just-booted period, which clearCheckin ends.
        _justBooted = true;
    }

    /**
     * Reads the persisted byte count for the current limit window. A missing key gives 0, and so
     * does an unparsable value, whose NumberFormatException is caught.
     */
    public synchronized int uploadLimitCurrentUploadedSize() {
        try {
            String curStr = getConfigValue("blur.service.checkin.upload_limit_current_uploaded_size");
            if (curStr != null) {
                return Integer.parseInt(curStr);
            }
        } catch (Exception e) {
            return 0;
        }

        return 0;
    }

    /**
     * Reads the window start as stored by updateUploadLimitStartTime through Long.toString; a
     * missing or unparsable value gives 0, the same value the disable and rule-change paths write.
     */
    public synchronized long uploadLimitRuleStartTime() {
        try {
            String curStr = getConfigValue("blur.service.checkin.upload_limit_start_time");
            if (curStr != null) {
                return Long.parseLong(curStr);
            }
        } catch (Exception e) {
            return 0;
        }

        return 0;
    }

    public synchronized boolean uploadLimitRuleEnabled() {
        return _uploadLimitRuleEnabled;
    }

    public synchronized int uploadLimitRuleSize() {
        return _uploadLimitRuleSize;
    }
    public synchronized int uploadLimitRulePeriod() {
        return _uploadLimitRulePeriod;
    }

    /**
     * For DEVELOPMENT devices this is the override value 60; otherwise it is the configured
     * interval as of the last committed update.
     */
    public synchronized int interval() {
        return _allowedInterval;
    }

    public synchronized int events() {
        return _events;
    }

    public synchronized int maxUploadSize() {
        return _maxUploadSize;
    }

    public synchronized int logLevel() {
        return _logLevel;
    }

    /**
     * True when CHECKIN_FORCE held any non-empty string at the last committed update; it stays
     * true until clearCheckin.
     */
    public synchronized boolean needCheckin() {
        return _force;
    }

    public synchronized long getPrivacyBitField () {
        return _privacyBitField;
    }

    /**
     * Reports an update only when a previous version was recorded and differs from the current
     * one. A null or empty stored version, as on first run, yields false, so the first checkin is
     * not treated as a software update.
     */
    public synchronized boolean softwareWasUpdated() {
        boolean wasUpdated = false;

        String oldVer = lastCheckinSwVersion();
        String curVer = getSwVersion();

        if(oldVer != null && oldVer.length() > 0) {
            Log.d("CWCheckin",String.format("BcsConfigAndroid.softwareWasUpdated comparing %s and %s)",oldVer,curVer));

            if (!curVer.equals(oldVer)) {
                wasUpdated = true;
            }
        }

         return wasUpdated;
    }

    public synchronized boolean reportKernelLogs() {
        return _allowedKernelLogs;
    }

    public synchronized boolean reportMiscLogs() {
       return _allowedMiscLogs;
    }
    public synchronized String lastCheckinMetadata() {

        return getConfigValue("blur.service.checkin.last_checkin_metadata");
    }

    public synchronized String lastCheckinDevProps() {

        return getConfigValue("blur.service.checkin.last_checkin_device_props");
    }

    public synchronized String lastCheckinSwVersion() {

        return getConfigValue("blur.service.checkin.last_checkin_sw_version");
    }

    /**
     * The metadata must be non-null, since length() is called on it. An empty string is rejected,
     * so this path never stores "" as the last metadata.
     */
    public synchronized void updateLastCheckinMetadata(String metadata) {
        if(metadata.length() == 0) {
            Log.e("CWCheckin","BcsConfigAndroid.updateLastCheckinMetadata() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue("blur.service.checkin.last_checkin_metadata", metadata);
            } catch (Exception e) {
                Log.e("CWCheckin","BcsConfigAndroid.updateLastCheckinMetadata() failed: ",e);
            }
        }
    }

    public synchronized void updateLastCheckinDevProps(String devProps) {
        if (devProps.length() == 0) {
            Log.e("CWCheckin", "BcsConfigAndroid.updateLastCheckinDevProps() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue("blur.service.checkin.last_checkin_device_props", devProps);
            } catch (Exception e) {
                Log.e("CWCheckin", "BcsConfigAndroid.updateLastCheckinDevProps() failed ", e);
            }
        }
    }

    /**
     * Logs the requested version before checking it; empty strings are rejected like the other
     * last-checkin setters, and a null argument throws on length().
     */
    public synchronized void updateLastCheckinSwVersion(String swVer) {
        Log.d("CWCheckin", String.format("BcsConfigAndroid.updateLastCheckinSwVersion(\"%s\")",swVer));
        if (swVer.length() == 0) {
            Log.e("CWCheckin", "BcsConfigAndroid.updateLastCheckinSwVersion() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue("blur.service.checkin.last_checkin_sw_version", swVer);
            } catch (Exception e) {
                Log.e("CWCheckin", "BcsConfigAndroid.updateLastCheckinSwVersion() ", e);
            }
        }
    }

    /**
     * Not synchronized, and it builds a new CheckinMetaDataBuilder on each call; buildDeviceInfo
     * is invoked before getSwVersion is read.
     */
    public String getSwVersion() {
        ICheckinMetaDataBuilder metadataBuilder = new CheckinMetaDataBuilder(_ctxt);
        metadataBuilder.buildDeviceInfo();
        return metadataBuilder.getSwVersion();
    }

    public synchronized String getDeviceId() {
        return getConfigValue("blur.service.mmapi.cred.deviceID");
    }

    /**
     * Resets the force flag both in memory and in storage, and ends the just-booted period; both
     * steps are skipped when already cleared.
     */
    public synchronized void clearCheckin() {
        if (_force) {
            _force = false;

            try {
                // Writing "" rather than deleting the key keeps the next handleConfigChange
                // consistent, because it reads "" as not forced, which matches _force being false.
                setConfigValue(Configuration.CHECKIN_FORCE.dbName(), "");
            } catch (Exception e) {
                Log.e("CWCheckin", "Failed to reset the forced checkin flag", e);
            }
        }

        if(_justBooted) {
            _justBooted = false;
        }
    }

    /**
     * Stored as a decimal string of the given milliseconds; getSWChangeTime returns "0" when
     * nothing was ever written.
     */
    public synchronized void updateSWChangeTime(long timeInMS) {
        try {
            setConfigValue("blur.service.checkin.sw_version_change_time",
                    Long.toString( timeInMS ));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed updateSWChangeTime()", e);
        }
    }
    public synchronized String getSWChangeTime() {
        String retStr = getConfigValue("blur.service.checkin.sw_version_change_time");
        if(retStr == null) {
            retStr ="0";
        }

        return retStr;
    }
    /**
     * Writing 0 here, together with a zero uploaded size, is how the limit window is reset by both
     * the rule-change and disable paths.
     */
    public synchronized void updateUploadLimitStartTime(long timeInMS) {
        try {
            setConfigValue("blur.service.checkin.upload_limit_start_time",
                    Long.toString( timeInMS ));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed updateUploadLimitStartTime()", e);
        }
    }

    public synchronized void updateUploadLimitCurrentUploadedSize(int curSize) {
        try {
            setConfigValue("blur.service.checkin.upload_limit_current_uploaded_size",
                    Integer.toString( curSize ));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed updateUploadLimitCurrentUploadedSize()", e);
        }
    }

    /**
     * Fixed at 10 calls, so eventsPerCall below divides by 10.
     */
    public synchronized int maxCalls() {
        return 10;
    }

    /**
     * Uses integer division: the default 20000 events gives 2000 per call, and 25 events would
     * give 2.
     */
    public synchronized int eventsPerCall() {
        return _events/maxCalls();
    }

    /**
     * Rereads every stored setting and commits any changes; this is how values written by
     * updateSettings or setConfigValue reach the fields.
     */
    public synchronized void update() {
        handleConfigChange();
    }

    /**
     * Returns the field itself, so callers share the array that the next kernel-tag recomputation
     * replaces.
     */
    public synchronized int[] kernelEventTagsToLog() {
        return _loggedKernelEventTags;
    }

    public synchronized String checkinEventTagsToLog() {
        return _allowedCheckinEventTags;
    }

    public synchronized String processTagsToLog() {
        return _allowedCheckinProcessTags;
    }

    public synchronized int tagsSentinel() {
        return 1040000;
    }

    public synchronized boolean updatedConfig() {
        return _updatedConfig;
    }

    public synchronized boolean justBooted() {
        return _justBooted;
    }

    public synchronized DeviceType deviceType() {
        return _deviceType;
    }

    public synchronized boolean uploadCheckinOverWifi() {
         return _wifiUploadOnly;
    }

    /**
     * The bit field is stored even when the settings are null. A non-null object must be a
     * PrivacyHelper.PrivProfileSettings or the cast throws ClassCastException. Valid settings are
     * copied into the configured fields, then the allowed tag lists and log flags are recomputed
     * and a privacy event is published, in that order.
     */
    public synchronized void updatePrivacyProfile(long privacyProfileFlags, Object profileSettings) {
        _privacyBitField = privacyProfileFlags;
        PrivacyHelper.PrivProfileSettings privSettingsObj = (PrivacyHelper.PrivProfileSettings) profileSettings;
        if(privSettingsObj == null) {
            Log.e("CWCheckin","BcsConfigAndroid.updatePrivacyProfile was passed null config ... bailing!");
        } else {
            _configuredKernelLogs = privSettingsObj.mKernelLogsEnabled;
            _configuredCrashLogs  = privSettingsObj.mCrashLogsEnabled;
            _configuredMiscLogs   = privSettingsObj.mMiscLogsEnabled;
            _configuredCheckinProcessTagsString = privSettingsObj.getWlProcessTagsString();
            _configuredCheckinEventTagsString = privSettingsObj.getWlEventTagsString();
            _configuredCheckinKernelEventString = privSettingsObj.getWlKernelTagsString();

            updateConfigsPerPrivacyProfile();
            logCurrentPrivacyProfile();
        }
    }

    /**
     * Not synchronized; it reads _privacyBitField directly. For example, enabled profiles named A
     * and B produce the ProfileNames value "A,B", while a negative bit field produces "ALL".
     */
    public void logCurrentPrivacyProfile() {
        String profileNames;
        if( _privacyBitField > -1) {
            List<String> names = _privacyHelper.getEnabledProfilesAsStrings();
            StringBuilder profileNamesBuilder = new StringBuilder();
            String sep = "";
            for(String name : names) {
                profileNamesBuilder.append(sep);
                profileNamesBuilder.append(name);
                sep = ",";
            }

            profileNames = profileNamesBuilder.toString();
        } else {
            profileNames = "ALL";
        }

        // Publishing failures of any type are logged and swallowed, so a failed event never aborts
        // updatePrivacyProfile.
        try {
            CheckinEventWrapper eventToPublish = new CheckinEventWrapper("MOT_PRIVACY_PROFILE",
                                                                         "PRIVACY",
                                                                         "1.1",
                                                                         System.currentTimeMillis());
            eventToPublish.setValue("ProfileNames", profileNames);
            eventToPublish.setValue("BitField", Long.toString(_privacyBitField));
            eventToPublish.publish(_ctxt.getContentResolver());

        } catch (IllegalArgumentException e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        } catch (Exception e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        }
    }
    /**
     * Stores the start of the checkins-per-hour window as a decimal string of milliseconds;
     * handleConfigChange sets it to the current time when the cap changes.
     */
    public synchronized  void updateMaxCheckinCounterStartTime(long timeInMS){
        try {
            setConfigValue("blur.service.max_checkins_per_hour_start_time",
                    Long.toString( timeInMS ));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed updateMaxCheckinCounterStartTime()", e);
        }
    }
    /**
     * A missing key returns 0 without logging; an unparsable value is logged and also yields 0.
     */
    public synchronized long maxCheckinCounterStartTime(){
        try {
            String curStr = getConfigValue("blur.service.max_checkins_per_hour_start_time");
            if (curStr != null) {
                return Long.parseLong(curStr);
            }
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed updateMaxCheckinCounterStartTime()", e);
        }

        return 0;
    }
    /**
     * This read-modify-write runs under this instance's lock. A missing value counts as 0, so the
     * first call stores "1". An unparsable stored value makes parseInt throw, which is logged and
     * leaves the counter unchanged.
     */
    public synchronized  void incCheckinsForLastHour(){
        try {
            String curStr = getConfigValue("blur.service.checkins_in_last_hour");
            int count = 0;
            if (curStr != null) {
                count = Integer.parseInt(curStr);
            }
            setConfigValue("blur.service.checkins_in_last_hour", Long.toString(count + 1));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed incCheckinsPerHour()", e);
        }
    }
    /**
     * Stores "0", which checkinsInLastHour parses back as 0.
     */
    public synchronized  void  resetCheckinsForLastHour(){
        try {
            setConfigValue("blur.service.checkins_in_last_hour", Long.toString(0));
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed incCheckinsPerHour()", e);
        }
    }
    /**
     * Missing values return 0 without logging; unparsable ones are logged and also give 0.
     */
    public synchronized int checkinsInLastHour(){
        try {
            String curStr = getConfigValue("blur.service.checkins_in_last_hour");
            if (curStr != null) {
                return Integer.parseInt(curStr);
            }
        } catch (Exception e) {
            Log.e("CWCheckin", "Failed checkinsInLastHour()", e);
        }
        return 0;
    }
    /**
     * Returns 0 for DEVELOPMENT devices; otherwise it returns the configured cap, which
     * handleConfigChange clamps to at least 0.
     */
    public synchronized int maxCheckinsPerHour(){
        return _allowedMaxCheckinsPerHour;
    }
    /**
     * A stored value is used only when it equals the string form of DEVELOPMENT or PRODUCTION, and
     * valueOf then turns it into the constant. Anything else, including null or "", falls back to
     * Build.TYPE: "user" gives PRODUCTION, while any other type such as "eng" or "userdebug", and
     * an empty type, give DEVELOPMENT.
     */
    private DeviceType getDeviceType(){
        DeviceType devType = DeviceType.PRODUCTION;
        String devTypeFromDB = getConfigValue(Configuration.CHECKIN_DEVICE_TYPE.dbName());
        if((devTypeFromDB == null) ||
           (devTypeFromDB.isEmpty()) ||
           (!(devTypeFromDB.equals(DeviceType.DEVELOPMENT.toString()) ||
               devTypeFromDB.equals(DeviceType.PRODUCTION.toString()))))
        {
            String deviceTypeStr;
            try {
                deviceTypeStr = Build.TYPE;
                if (deviceTypeStr == null || deviceTypeStr.isEmpty()) {
                    //errored out, set the default value
                    devType = DeviceType.DEVELOPMENT;
                    Log.d("CWCheckin", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", devType.toString()));
                } else {
                    boolean isUser = deviceTypeStr.equals("user");
                    if (isUser) {
                        devType = DeviceType.PRODUCTION;
                    } else {
                        devType = DeviceType.DEVELOPMENT;
                    }
                }
            } catch ( java.lang.IllegalArgumentException  e){
                Log.e("CWCheckin", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", devType.toString()));
            }
        } else {
            devType = DeviceType.valueOf(devTypeFromDB);
        }

        return devType;
    }
    /**
     * Reads every setting into locals first, so any exception in the try block abandons the update
     * before fields are committed. Several steps still take effect before that point: the logger
     * level, parseLimitRule's size and period, and the hourly counter reset. When nothing differs,
     * only the privacy configuration is recomputed.
     */
    private void handleConfigChange() {
        String logLevelStr;
        int uploadLimitRuleEnabled;
        int newInterval;
        int newEvents, newMaxUploadSize;
        String newEventBlacklist;
        String newDropboxBlacklist;
        String newProcessBlacklist;
        String newKernelBlacklist;
        boolean forceFlag;
        int uploadToGlobalMMApi;
        String force;
        int newLogLevel;
        DeviceType deviceType = DeviceType.PRODUCTION;
        String limitRule;
        boolean uploadLimitRuleCfgParsed;
        int newMaxCheckinsPerHour;
        boolean wifiUploadEnabled;
        int wifiUploadEnabledAsInt;

        // Cleared before parsing, so an aborted update reports no change.
        _updatedConfig = false;

        try {
            String tempStr = null;
            String rawValue = null;

            // A missing log level key makes equals throw, which the outer catch turns into an
            // abandoned update.
            logLevelStr = getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName());
            // The comparisons are case-sensitive, so an unrecognised name such as "info" falls
            // through to 5.
            newLogLevel = 5; // default. in case the string isn't valid
            if (logLevelStr.equals("VERBOSE")) {
                newLogLevel = 2;
            } else if (logLevelStr.equals("DEBUG")) {
                newLogLevel = 3;
            } else if (logLevelStr.equals("INFO")) {
                newLogLevel = 4;
            } else if (logLevelStr.equals("WARN")) {
                newLogLevel = 5;
            } else if (logLevelStr.equals("ERROR")) {
                newLogLevel = 6;
            } else if (logLevelStr.equals("ASSERT")) {
                newLogLevel = 7;
            }
            // The logger level is applied immediately, even if a later value in this call fails to
            // parse.
            Log.setLogLevel(newLogLevel);

            // A stored non-numeric value throws NumberFormatException here and aborts the whole
            // update; a missing value keeps the current flag as 1 or 0.
            rawValue = getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
            if (rawValue != null) {
                uploadToGlobalMMApi = Integer.parseInt(rawValue);
            } else {
                uploadToGlobalMMApi = _uploadToGlobalMMApi?1:0;
            }
            limitRule =getConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_RULE.dbName());
            // A null rule makes split throw inside parseLimitRule, where it is caught and returns
            // false, so a bad rule is logged but does not abort the update.
            uploadLimitRuleCfgParsed = parseLimitRule(limitRule);
            if(limitRule == null || uploadLimitRuleCfgParsed == false){
                Log.e("CWCheckin","handleConfigChange, Error in reading config file or parsing limit rule and period");
            }

            rawValue = getConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_RULE_ENABLED.dbName());
            if (rawValue != null) {
                uploadLimitRuleEnabled = Integer.parseInt(rawValue);
            } else {
                uploadLimitRuleEnabled = _uploadLimitRuleEnabled ? 1 : 0;
            }
            // As with the other numeric keys, a missing value keeps the current setting and a
            // non-numeric value aborts the update.
            rawValue = getConfigValue(Configuration.CHECKIN_INTERVAL.dbName());
            if(rawValue != null) {
                newInterval = Integer.parseInt(rawValue);
            } else {
                newInterval = _configuredInterval;
            }
            rawValue = getConfigValue(Configuration.CHECKIN_EVENT_LIMIT.dbName());
            if(rawValue != null) {
                newEvents = Integer.parseInt(rawValue);
            } else {
                newEvents = _events;
            }
            rawValue = getConfigValue(Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName());
            if(rawValue != null) {
                newMaxUploadSize = Integer.parseInt(rawValue);
            } else {
                newMaxUploadSize = _maxUploadSize;
            }

            // A missing or empty value keeps the current blacklist. Otherwise the pattern accepts
            // comma-separated word tags, each with optional colon-separated sub-names:
            // "TAG1:evA:evB,TAG2" passes, but "TAG1, TAG2" fails because trimSpaces leaves
            // interior spaces. A lone "." passes through validateTags.
            tempStr = getConfigValue(Configuration.CHECKIN_PRIV_EVENT_TAGS_DISABLED .dbName());
              if( (tempStr == null) || ((tempStr != null) && tempStr.length()==0)){
                       Log.d("CWCheckin","Empty string for blacklisted event tags...");
                          newEventBlacklist = _privProfileBlackListedEventTags;   // no change
              } else {
                  newEventBlacklist = trimSpaces(tempStr);
                       if( !validateTags(newEventBlacklist, "[\\w]{1,}(:[\\w]{1,})*(,[\\w]{1,}(:[\\w]{1,})*)*")) {
                           Log.d("CWCheckin",String.format("invalid characters in event blacklist: %s.  so keeping what we have: %s",newEventBlacklist,_privProfileBlackListedEventTags));
                           newEventBlacklist = _privProfileBlackListedEventTags;     // keep the current tag list - it's probably one that works
                       }
                   }

            // Process names may contain spaces but no colons, so "system server,foo" passes while
            // "a:b" keeps the current list.
            tempStr = getConfigValue(Configuration.CHECKIN_PRIV_PROCESS_TAGS_DISABLED.dbName());
               if((tempStr == null) || ((tempStr != null)&& tempStr.length()==0)){
                       Log.d("CWCheckin","Empty string for blacklisted process tags...");
                       newProcessBlacklist = _privProfileBlackListedProcessTags;   // no change
               } else {
                   newProcessBlacklist = trimSpaces(tempStr);
                   if (!validateTags(newProcessBlacklist, "[\\w ]{1,}(,[\\w ]{1,})*")) {
                       Log.v("CWCheckin",String.format("invalid characters in process blacklist: %s.  so keeping what we have: %s",newProcessBlacklist,_privProfileBlackListedProcessTags));
                       newProcessBlacklist = _privProfileBlackListedProcessTags;   // keep the current tag list - it's probably one that works
                   }
               }

                // Kernel tags must be comma-separated digits, as in "1001,2002"; any other
                // character keeps the current list.
                tempStr = getConfigValue(Configuration.CHECKIN_PRIV_KERNEL_TAGS_DISABLED.dbName());
                if((tempStr == null) || ((tempStr != null) && tempStr.length()==0)){
                        Log.v("CWCheckin","Empty string for blacklisted kernel tags...");
                        newKernelBlacklist = _privProfileBlackListedKernelTags;   // no change
                } else {
                    newKernelBlacklist = trimSpaces(tempStr);
                    if (!validateTags(newKernelBlacklist, "[\\d]{1,}(,[\\d]{1,})*")) {
                        Log.d("CWCheckin",String.format("invalid characters in kernel blacklist: %s.  so keeping what we have: %s",newKernelBlacklist,_privProfileBlackListedKernelTags));
                        newKernelBlacklist = _privProfileBlackListedKernelTags;   // keep the current tag list - it's probably one that works
                    }
                }

            // Uses the same pattern as process tags, so word characters and spaces are allowed
            // between commas.
            tempStr = getConfigValue(Configuration.CHECKIN_DROPBOX_BLACKLIST.dbName());
            if((tempStr == null) || ((tempStr != null) && tempStr.length()==0)){
                Log.v("CWCheckin","Empty string for blacklisted dropbox tags...");
                newDropboxBlacklist = _blackListedDropboxTags;   // no change
            } else {
                newDropboxBlacklist = trimSpaces(tempStr);
                if (!validateTags(newDropboxBlacklist, "[\\w ]{1,}(,[\\w ]{1,})*")) {
                    Log.d("CWCheckin",String.format("invalid characters in dropbox blacklist: %s.  so keeping what we have: %s",newDropboxBlacklist,_blackListedDropboxTags));
                    newDropboxBlacklist = _blackListedDropboxTags;   // keep the current tag list - it's probably one that works
                }
            }

            // Negative values clamp to 0, so "-5" becomes 0; a missing value keeps the current
            // cap.
            rawValue = getConfigValue(Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR.dbName());
            if(rawValue !=null) {
                 if(Integer.parseInt(rawValue) < 0) {
                     newMaxCheckinsPerHour = 0;
                 } else {
                     newMaxCheckinsPerHour = Integer.parseInt(rawValue);
                 }

            } else {
                newMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
            }

            // A changed cap restarts the hourly count at 0 with a fresh start time, unless the
            // device is still in its just-booted period. This happens before commit, so it stays
            // in effect even if a later read aborts the update.
            if( (newMaxCheckinsPerHour != _configuredMaxCheckinsPerHour) && !justBooted()) {
                resetCheckinsForLastHour();
                updateMaxCheckinCounterStartTime(System.currentTimeMillis());
            }

            // Re-derived on every update, so a device type written to preferences takes effect
            // here and counts as a change.
            deviceType = getDeviceType();
            force = getConfigValue(Configuration.CHECKIN_FORCE.dbName());
            // Integer.parseInt throws NumberFormatException for both null and non-numeric text, so
            // a missing or bad value keeps the current Wi-Fi flag instead of aborting.
            String wifiUploadEnabledStr = getConfigValue(Configuration.CHECKIN_WIFI_UPLOAD_ONLY.dbName());
            try{
                wifiUploadEnabledAsInt = Integer.parseInt(wifiUploadEnabledStr);
            } catch (NumberFormatException e) {
                wifiUploadEnabledAsInt = _wifiUploadOnly?1:0;
            }

            // Reaching this log means every local was assigned, which the commit code below relies
            // on.
            Log.d("CWCheckin", "read interval = " + newInterval);
        } catch (Exception e) {
            Log.e("CWCheckin","failed to parse configuration", e);
            return;
        }

        // Any non-empty string forces a checkin; null and "" do not.
        forceFlag = false;
        if (force == null) {
            forceFlag = false;
        } else if (!force.equals("")) {
            forceFlag = true;
        }
        // Any non-zero value enables a flag here, so 2 behaves the same as 1.
        boolean uploadLimitRuleEnabledFlag =true;
        if (uploadLimitRuleEnabled == 0) {
            uploadLimitRuleEnabledFlag = false;
        }
        boolean uploadToGlobalMMApiFlag =true;
        if(uploadToGlobalMMApi == 0) {
            uploadToGlobalMMApiFlag = false;
        }
        wifiUploadEnabled = true;
        if(wifiUploadEnabledAsInt==0) {
            wifiUploadEnabled = false;
        }
        // only update if any data has changed
        if( (newInterval == _configuredInterval) &&
            (newEvents == _events) &&(newMaxUploadSize==_maxUploadSize) &&
            (forceFlag == _force) &&
            (newLogLevel == _logLevel) &&
            ((newMaxCheckinsPerHour == _configuredMaxCheckinsPerHour) )&&
            ((uploadLimitRuleCfgParsed == false) || limitRule.equals(_unparsedLimitRule)) &&
            (uploadLimitRuleEnabledFlag == _uploadLimitRuleEnabled) &&
            (deviceType == _deviceType) &&
            (uploadToGlobalMMApiFlag == _uploadToGlobalMMApi) &&
            (wifiUploadEnabled == _wifiUploadOnly)            &&
            newEventBlacklist.equals(_privProfileBlackListedEventTags) &&
            newKernelBlacklist.equals(_privProfileBlackListedKernelTags) &&
            newProcessBlacklist.equals(_privProfileBlackListedProcessTags)&&
            newDropboxBlacklist.equals(_blackListedDropboxTags)) {
               // Reached only when every compared value matches. A limit rule that failed to parse
               // counts as unchanged, and a parsed one is compared as the raw string. Privacy is
               // still recomputed so that cached profile settings are reapplied.
               Log.d("CWCheckin","No checkin configurations have changed.");
               _privacyHelper.reconfigurePrivacy();  // use any cached priv settings to recompute whitelis, etc.
        } else {
               _updatedConfig = true;

               Log.d("CWCheckin",
                    String.format("reading config interval(%s) eventLimit(%s) maxUploadSize(%d) logLevel(%s) force (%s)  deviceType(%s) maxCheckinsPerHour(%d) wifiUpload(%d)uploadToGlobalMMApi(%d)",
                                   newInterval, newEvents,newMaxUploadSize, logLevelStr, force,deviceType.toString(),newMaxCheckinsPerHour,wifiUploadEnabledAsInt,uploadToGlobalMMApi));
               Log.d("CWCheckin",
                    String.format("reading config  uploadLimitRuleEnabled (%s) uploadLimitRuleSize(%d) uploadLimitRulePeriod(%d)",
                                   uploadLimitRuleEnabled, _uploadLimitRuleSize, _uploadLimitRulePeriod));


            // Commit path: all locals are known to be valid at this point, so fields are assigned
            // without further checks.
            _events = newEvents;
            _maxUploadSize = newMaxUploadSize;
            _configuredMaxCheckinsPerHour = newMaxCheckinsPerHour;

            _force = forceFlag;

            _privProfileBlackListedEventTags = newEventBlacklist;
            _privProfileBlackListedKernelTags = newKernelBlacklist;
            _privProfileBlackListedProcessTags = newProcessBlacklist;
            _blackListedDropboxTags = newDropboxBlacklist;

            _uploadLimitRuleEnabled = uploadLimitRuleEnabledFlag;
            _unparsedLimitRule = limitRule;
            _deviceType = deviceType;
            _logLevel = newLogLevel;
            _configuredInterval = newInterval;
            _uploadToGlobalMMApi = uploadToGlobalMMApiFlag;
            _wifiUploadOnly = wifiUploadEnabled;
            // The configured interval and cap are still saved, so a later switch back to
            // PRODUCTION restores them. The log text describes the 60 as one hour, and a cap of 0
            // as disabling the per-hour limit.
            if(_deviceType == DeviceType.DEVELOPMENT){
                Log.d("CWCheckin","deviceType==DEVELOPMENT - override checkin interval to be 1 hour and disable max checkin per hour feature.");
                _allowedInterval = 60;
                _allowedMaxCheckinsPerHour = 0;
            } else {
                _allowedInterval = _configuredInterval;
                _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
            }
            // Disabling the rule zeroes the persisted window start and byte count, so re-enabling
            // it starts a fresh window.
            if(!_uploadLimitRuleEnabled) {
                updateUploadLimitStartTime(0);
                updateUploadLimitCurrentUploadedSize(0);
            }
            // Runs after the blacklists are committed so the recomputed allowed lists use the new
            // values.
            _privacyHelper.reconfigurePrivacy();  // updates the settings to be used to take into account privacy profile
        }
    }

    /**
     * Expects "size,period" with both values non-negative integers; 0 is accepted. For example,
     * "1048576,7" sets size 1048576 and period 7, and if either differs from the current value the
     * persisted window start and uploaded size are zeroed. Three chunks, "abc,1" or a negative
     * value return false and leave the fields unchanged.
     */
    private boolean parseLimitRule(String rule){
        boolean result = false;

        try {
            String[] chunks = rule.split(",");
            boolean valueChanged = false;
            if (chunks.length == 2) {
                int temp[] = new int[chunks.length]; //Temp store to parse ints
                for (int i = 0; i < chunks.length; i++) {
                    temp[i] = Integer.parseInt(chunks[i]);
                }

                if(temp[0]<0) {
                    Log.e("CWCheckin","Upload Limit Rule - byte limit(size) is not a positive integer");
                } else if(temp[1]<0) {
                    Log.e("CWCheckin","Upload Limit Rule - limit Period(Days) is not a positive integer");
                } else {
                    if(temp[0] != _uploadLimitRuleSize){
                        valueChanged = true;
                        _uploadLimitRuleSize = temp[0];
                    }
                    if(temp[1] != _uploadLimitRulePeriod){
                        valueChanged = true;
                        _uploadLimitRulePeriod = temp[1];
                    }
                    if(valueChanged) {
                        updateUploadLimitStartTime(0);
                        updateUploadLimitCurrentUploadedSize(0);
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e("CWCheckin",String.format("Upload Limit Rule - failed to parse new limit rule (%s)",
                    rule),e);
        }

        return result;
    }

    /**
     * A null input returns null. "12,34" gives [12, 34], and a single bad piece makes the whole
     * result null. An empty string also gives null, because split yields one empty piece that
     * parseInt rejects.
     */
    private int [] parseTags(String rawIn, String logOutput) {
        int [] rawArray = null;

        if( (rawIn) == null) {
            Log.d("CWCheckin",String.format("parseTags no %s", logOutput));
            return rawArray;
        }
        try {
            String[] wl = rawIn.split(",");
            rawArray = new int[wl.length];
            for (int i=0; i < wl.length ; i++) {
                rawArray[i] = Integer.parseInt(wl[i]);
            }
        } catch (Exception e) {
            Log.e("CWCheckin",String.format("failed parsing %s in configuration",logOutput), e);
            rawArray = null;
        }
        return rawArray;
    }

    /**
     * Only leading and trailing whitespace is trimmed; embedded newlines and tabs are removed, but
     * interior spaces stay.
     */
    private String trimSpaces(String inEvents) {
          return inEvents.trim().replaceAll("\n","").replaceAll("\t","");
     }

    /**
     * The single string "." is accepted without matching; anything else must match the whole
     * pattern.
     */
    private boolean validateTags(String tags, String regrex) {
            if( (tags.length() == 1) && (tags.compareTo(".") == 0) ){
                    return true;
            }
           return tags.matches(regrex);
    }

    /**
     * If either the configured list or the blacklist is empty, the configured list is used
     * unfiltered. Otherwise the blacklist entries are removed as a set difference through a
     * HashSet, so duplicates collapse and order is not kept. For example, configured "10,20,30"
     * with blacklist "20" gives "10" and "30" in some order, while blacklist entries absent from
     * the configured list have no effect.
     */
    private void updateAllowedKernelTagsForPrivacyProfile() {
        String defCheckinKernelTags = _configuredCheckinKernelEventString;

        if( ((defCheckinKernelTags == null) || defCheckinKernelTags.isEmpty()) ||
            ((_privProfileBlackListedKernelTags == null) || _privProfileBlackListedKernelTags.isEmpty())) {
            // This path parses _loggedKernelEventTags from the configured string unfiltered.
            _allowedCheckinKernelTags = _configuredCheckinKernelEventString;
            _loggedKernelEventTags = parseTags(_allowedCheckinKernelTags, "kernel events");
            Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedKernelTagsForPrivacyProfile blacklist OR configured kernel tags are empty. so new whitelisted checkin process tags: " + _allowedCheckinKernelTags);
            return;
        }
        Set<String> kernelTagSet = new HashSet<String>();
        kernelTagSet.clear();

        String[] configuredKernelEventsArray =  defCheckinKernelTags.split(",");
        String[] blackListedKernelEventsArray = _privProfileBlackListedKernelTags.split(",");

        kernelTagSet.addAll(Arrays.asList(configuredKernelEventsArray));
        kernelTagSet.removeAll(Arrays.asList(blackListedKernelEventsArray));

        StringBuilder kernelTagsString = new StringBuilder();
        String sep = "";
        String[] tagArray = kernelTagSet.toArray(new String[0]);
        for(String kernelTag:tagArray) {
            kernelTagsString.append(sep);
            kernelTagsString.append(kernelTag);
            sep=",";
        }
        _allowedCheckinKernelTags = kernelTagsString.toString();
        _loggedKernelEventTags = parseTags(_allowedCheckinKernelTags, "kernel events");
        Log.d("CWCheckin","BcsConfigAndroid:updateAllowedKernelTagsForPrivacyProfile . DIFS defaults for checkin kernel tags set to:" + _allowedCheckinKernelTags);
    }

    /**
     * The three tag lists are recomputed in order: events, processes, then kernel. The log flags
     * are copied only afterwards, so an exception escaping the kernel step leaves the flags
     * unchanged.
     */
    private void updateConfigsPerPrivacyProfile() {
        try {
            updateAllowedEventTagsForPrivacyProfile();
            updateAllowedProcessTagsForPrivacyProfile();
            updateAllowedKernelTagsForPrivacyProfile();

            _allowedKernelLogs = _configuredKernelLogs;
            _allowedCrashLogs = _configuredCrashLogs;
            _allowedMiscLogs = _configuredMiscLogs;
            Log.d("CWCheckin", String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile privacy crashLog(%s)  privacy kernelLog(%s) privacy miscLog(%s)", _allowedCrashLogs, _allowedKernelLogs, _allowedMiscLogs));
        } catch (Exception e) {
            Log.e("CWCheckin","BcsConfigAndroid:updateConfigsPerPrivacyProfile failed to read/update privacy profile settings. Not making any changes to crash/misc/kernel log flags", e );
        }
    }
    /**
     * The configured value "." passes through untouched and ignores the blacklist. An empty
     * blacklist copies the configured list as is. Otherwise the list is filtered, and a null
     * filtering result keeps the previous allowed list.
     */
    private void updateAllowedProcessTagsForPrivacyProfile() {
        try {
            if( (_configuredCheckinProcessTagsString == null) || (_configuredCheckinProcessTagsString.isEmpty())) {
                _configuredCheckinProcessTagsString = "";
                _allowedCheckinProcessTags = "";
            } else if (_configuredCheckinProcessTagsString.equals(".")) {
                _allowedCheckinProcessTags = _configuredCheckinProcessTagsString;
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile DeviceType:"+
                                   _deviceType.toString() +   ". DIFS defaults for checkin process tags set to:" +_allowedCheckinProcessTags + " Ignoring privacy profile settings");
            } else if (_privProfileBlackListedProcessTags.isEmpty())    {
                _allowedCheckinProcessTags = _configuredCheckinProcessTagsString;
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Blacklisted tags for profile  is empty. New whitelisted checkin process tags: " + _allowedCheckinProcessTags);
            } else {
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Configured process tags: " + _configuredCheckinProcessTagsString);
                String newTagString = getAllowedTagsFilteredForPrivacy(_configuredCheckinProcessTagsString, _privProfileBlackListedProcessTags);
                if(newTagString == null) {
                    Log.e("CWCheckin", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed process tags");
                } else {
                    _allowedCheckinProcessTags = newTagString;
                    Log.d("CWCheckin",String.format("BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Blacklisted tags: (%s)", _privProfileBlackListedProcessTags));
                    Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile new whitelisted checkin process tags: " + _allowedCheckinProcessTags);
                }
            }
        } catch (Exception e) {
            Log.e("CWCheckin","BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed process tags", e);
        }
    }

    /**
     * Follows the same rules as the process-tag variant, so any change here should be mirrored
     * there; the filtered result is logged at info level.
     */
    private void updateAllowedEventTagsForPrivacyProfile() {

        try {
            if( (_configuredCheckinEventTagsString == null) || (_configuredCheckinEventTagsString.isEmpty())) {
                _configuredCheckinEventTagsString = "";
                _allowedCheckinEventTags = "";
            } else if (_configuredCheckinEventTagsString.equals(".")) {
                _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile DeviceType:" +
                                    _deviceType.toString() + ". DIFS defaults for checkin event tags set to:" +
                                     _allowedCheckinEventTags + " Ignoring privacy profile settings");
            } else if (_privProfileBlackListedEventTags.isEmpty())    {
                _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Blacklisted tags for profile  is empty. New whitelisted checkin event tags: " + _allowedCheckinEventTags);
            } else {
                Log.d("CWCheckin", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Configured event tags: " + _configuredCheckinEventTagsString);
                String newTagString = getAllowedTagsFilteredForPrivacy(_configuredCheckinEventTagsString, _privProfileBlackListedEventTags);
                if(newTagString == null) {
                    Log.e("CWCheckin", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed event tags");
                } else {
                    _allowedCheckinEventTags = newTagString;
                    Log.i("CWCheckin",String.format("BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Blacklisted tags: (%s)", _privProfileBlackListedEventTags));
                    Log.i("CWCheckin", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile new whitelisted checkin event tags: " + _allowedCheckinEventTags);
                }
            }
        } catch (Exception e) {
            Log.e("CWCheckin","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making anychanges to allowed event tags", e);
        }
    }

    /**
     * Entries have the form name or name:sub:sub. A blacklist name with no sub-list removes the
     * whole tag, while blacklisted sub-names are removed one by one and the tag disappears once
     * none remain. For example, configured "A:x:y,B,C:z" with blacklist "A:x,B,C" gives "A:y". A
     * configured tag with no sub-list but blacklisted sub-names gains "-" entries: "D" with "D:q"
     * gives "D:-q". A repeated configured name keeps only its last entry, output order follows
     * HashMap iteration, and null is returned on any exception.
     */
    private String getAllowedTagsFilteredForPrivacy(String configuredTagString, String blackListedTagString) {
        String withoutSpaceEvents = null;

        try {
            List<String> tempList = new ArrayList<String>(Arrays.asList(configuredTagString.split(",")));
            List<String> blkListTagsList = Arrays.asList(blackListedTagString.split(","));

            HashMap<String, ArrayList<String>> allEventsHashMap = new HashMap<String, ArrayList<String>>();
            for(String evtTag:tempList)
            {
                ArrayList<String> tagsList = new ArrayList<String>(Arrays.asList(evtTag.split(":")));
                String tagName = tagsList.get(0);
                tagsList.remove(0);
                allEventsHashMap.put(tagName,tagsList);
            }

            for(String blkListTag:blkListTagsList)
            {
                ArrayList<String> blkListTagsList1 = new ArrayList<String>(Arrays.asList(blkListTag.split(":")));
                String blkTagName = blkListTagsList1.get(0);
                blkListTagsList1.remove(0);
                if(allEventsHashMap.containsKey(blkTagName))
                {
                    List<String> tempAllEventsList = allEventsHashMap.get(blkTagName);
                    if(tempAllEventsList.size()==0) {
                        if (blkListTagsList1.size() == 0) {
                            allEventsHashMap.remove(blkTagName);
                        } else {
                            StringBuilder evetList = new StringBuilder();
                            ArrayList<String> allEventsList = new ArrayList<String>();
                            for (String evtName : blkListTagsList1) {
                                String evtListName = "-" + evtName;
                                if (!allEventsList.contains(evtListName)) {
                                    allEventsList.add(evtListName);
                                }
                            }
                            allEventsHashMap.put(blkTagName, allEventsList);
                        }
                    }
                    else  if (blkListTagsList1.size() > 0) {
                        for (String evtName : blkListTagsList1) {
                            if (tempAllEventsList.contains(evtName)) {
                                tempAllEventsList.remove(evtName);
                            }
                        }
                        if (tempAllEventsList.size() == 0) {
                            allEventsHashMap.remove(blkTagName);
                        }

                    }
                    else{
                        allEventsHashMap.remove(blkTagName);
                    }
                }
            }

            StringBuilder filteredTagEvents = new StringBuilder();
            String tempStr;
            Iterator hmIterator = allEventsHashMap.entrySet().iterator();

            while (hmIterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)hmIterator.next();
                tempStr = new String(pairs.getKey().toString());
                for(String str:(ArrayList<String>)pairs.getValue())
                {
                    tempStr += ":";
                    tempStr += str;
                }
                filteredTagEvents.append(tempStr);

                if(hmIterator.hasNext())
                {
                    filteredTagEvents.append(",");
                }
                hmIterator.remove();
            }

            withoutSpaceEvents = filteredTagEvents.toString();
        } catch (Exception e) {
            Log.e("CWCheckin",String.format("BcsConfigAndroid:getPrivacyFilteredAllowedEventTags:Error applying privacy profile - %s",e.toString()));
        }

        return withoutSpaceEvents;
    }


    /**
     * A null property is logged and returns null, as does a missing key. It locks only on _prefs,
     * not on this instance.
     */
    public String getConfigValue(String property) {
        String value = null;

        if (property == null) {
            Log.e("CWCheckin","Asking to look up config with NULL name!!");
        } else {
            synchronized(_prefs) {
                value = _prefs.getString(property, null);
            }
        }

        return value;
    }

    // this is synchronized on _prefs
    public boolean setConfigValue(String property, String value) {
        synchronized(_prefs) {
            SharedPreferences.Editor edit = _prefs.edit();
            edit.putString(property, value);
            edit.apply();
        }
        return true;
    }

    /**
     * Every value is stored as its toString, so values must be non-null. Each entry is removed
     * from the caller's map, leaving it empty afterwards. Fields change only when update() next
     * runs, and only keys containing the checkin prefix are logged.
     */
    public void updateSettings(HashMap settings) {
        Log.d("CWCheckin","BcsConfigAndroid.updateSettings ...");
        synchronized(_prefs) {
            SharedPreferences.Editor edit = _prefs.edit();
            Iterator it = settings.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();

                if (pairs.getKey().toString().contains("blur.service.checkin")) {
                    Log.v("CWCheckin", pairs.getKey() + " = " + pairs.getValue(), true);
                }

                String value = pairs.getValue().toString();
                edit.putString(pairs.getKey().toString(), value);
                it.remove();
            }

            edit.apply();
        }
    }

    /**
     * Only keys with a non-empty default and no stored value are written. Keys whose default is
     * empty stay absent and read back as null, which the callers treat as "keep the current
     * value".
     */
    private void setupDefaults() {
        synchronized(_prefs) {
            SharedPreferences.Editor edit = _prefs.edit();
            for (Configuration c : Configuration.values() ) {
                if (c.defaultValue().length() > 0 &&
                        _prefs.getString(c.dbName(), null) == null) {
                    Log.d("CWCheckin", "setting " + c.dbName() + " to " + c.defaultValue());
                    edit.putString(c.dbName(), c.defaultValue());
                }
            }

            edit.apply();
        }
    }
}
