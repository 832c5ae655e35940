package com.motorola.blur.service.blur;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant pairs a settings key with a default and the category of apps told when it changes.
 * Values are strings, so callers parse numbers themselves; a non-empty default is seeded into the
 * settings store when Mother starts. Settings of category CCE stay inside CCE and are never handed
 * to other apps.
 */
public enum Configuration {
    // Cloud
    /** host or host:port of the cloud, without a scheme */
    MMAPI_URL("blur.service.mmapi.url", "127.0.0.1:8089", Category.CCE),
    MMAPI_URL_OVERRIDE("blur.service.mmapi.url_override", "", Category.CCE),
    MMAPI_WS_PROXY_HOST("blur.service.mmapi.ws_proxy_host", "", Category.CCE),
    MMAPI_WS_PROXY_PORT("blur.service.mmapi.ws_proxy_port", "0", Category.CCE),
    MMAPI_APP_ID("blur.service.mmapi.appID", "YOUR_APP_ID"),
    MMAPI_APP_SECRET("blur.service.mmapi.appSecret", "YOUR_APP_SECRET", Category.CCE),
    MMAPI_SETTINGS_VERSION("blur.service.mmapi.settings_version", "", Category.CCE),
    MMAPI_MAX_LOGIN_ATTEMPTS("blur.service.mmapi.max_login_attempts", "5", Category.CCE),
    MMAPI_RETRY_OAUTH_SIG_INVALID_ERR("blur.service.mmapi.retry_oauth_sig_invalid_err", "1", Category.CCE),
    MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT("blur.service.mmapi.oauth_sig_invalid_err_retry_count", "1",
            Category.CCE),
    MMAPI_USE_IMEI_UNIQUE_IDENTIFIER("blur.service.mmapi.use_imei_unique_identifier", "0", Category.CCE),
    MMAPI_CHANNEL_ID("blur.service.mmapi.channelID", ""),
    MMAPI_CHANNEL_ID_ENABLED("blur.service.mmapi.channelID_enabled", "false", Category.CCE),
    MMAPI_PRIVACY_BITFIELD("blur.service.mmapi.privacy_bitfield", ""),

    // Device credentials and identity
    MMAPI_DEVICE_ID("blur.service.mmapi.cred.deviceID", ""),
    MMAPI_DEVICE_SECRET("blur.service.mmapi.cred.deviceSecret", "", Category.CCE),
    MMAPI_SESSION_TOKEN("blur.service.mmapi.cred.sessionToken", "", Category.CCE),
    MMAPI_SESSION_EXPIRATION("blur.service.mmapi.cred.sessionExpiration", "", Category.CCE),
    MMAPI_PHONE_NUM("blur.service.mmapi.cred.phoneNum", ""),
    MMAPI_PHONE_NUM2("blur.service.mmapi.cred.phoneNum2", ""),
    MMAPI_IMEI("blur.service.mmapi.cred.imei", "", Category.CCE),
    MMAPI_IMEI2("blur.service.mmapi.cred.imei2", "", Category.CCE),
    MMAPI_IMSI("blur.service.mmapi.cred.imsi", "", Category.CCE),
    MMAPI_IMSI2("blur.service.mmapi.cred.imsi2", "", Category.CCE),
    MMAPI_MEID("blur.service.mmapi.cred.meid", "", Category.CCE),
    MMAPI_SERIAL_NUM("blur.service.mmapi.cred.serialNum", "", Category.CCE),
    PROVISION_TIME("blur.service.mother.provisionTime", "", Category.CCE),
    CREATION_TIME("blur.service.mother.creationTime", "", Category.CCE),
    ACTIVATION_COUNTRY_CODE("blur.service.mother.activation_country_code", "", Category.CCE),
    DEVICE_TYPE("blur.service.mother.device_type", "", Category.CCE),
    SETTINGS_DB_FLAG("blur.service.mother.settings_db_flag", "", Category.CCE),

    // Mother settings
    MOTHER_THREAD_POOL_SIZE("blur.service.mother.threadPoolSize", "4", Category.CCE),
    MOTHER_SCHEDULER_POOL_SIZE("blur.service.mother.schedulerPoolSize", "2", Category.CCE),
    MOTHER_MAX_SERVICE_DOWN_COUNT("blur.service.mother.maxServiceDownCount", "5", Category.CCE),
    /** back-off steps in milliseconds, comma separated */
    MOTHER_BACKOFF_VALUES("blur.service.mother.backoffValues", "30000,60000,300000,900000,1800000",
            Category.CCE),
    MOTHER_GLOBAL_PROVISION_ENABLED("blur.service.mother.globalProvisionEnabled", "1"),
    MOTHER_SINGLE_PARENT_MODE("blur.service.mother.singleParentMode", "0"),
    MOTHER_SEND_PERSONAL_INFO("blur.service.mother.sendPersonalInfo", "1"),
    /** "0" is notification by push */
    MOTHER_NOTIFICATION_MECHANISM("blur.service.mother.notificationMechanism", "0"),
    MOTHER_CHECKIN_ENABLED("blur.service.mother.checkinEnabled", "1"),
    MOTHER_OTA_ENABLED("blur.service.mother.otaEnabled", "1"),
    TOS_ACCEPTED("blur.service.mother.tosAccepted", "1"),
    /** in milliseconds */
    MIN_POLL_TIME("blur.service.pm.minPollTime", "60000", Category.CCE),
    /** in milliseconds */
    WAKE_LOCK_TIME("blur.service.mother.wakeLockTime", "30000", Category.CCE),
    /** in milliseconds */
    SOCKET_TIMEOUT("blur.service.mmapi.socketTimeout", "30000", Category.CCE),
    /** upload chunk in bytes, below 256000 */
    CHUNK_SIZE("blur.service.mmapi.chunkSize", "65536", Category.CCE),
    DEVICE_ADMIN_MOTOCARE_ABILITIES("blur.service.deviceadmin.motocare_abilities", ""),

    // Push
    C2DM_ENABLED("blur.service.c2dm.enabled", "1"),
    C2DM_REG_ID("blur.service.c2dm.regId", "", Category.CCE),

    // Checkin
    CHECKIN_LOG_LEVEL("blur.service.checkin.log_level", "INFO", Category.Checkin),

    // Moto account
    MOTOID_CLOUD("blur.service.motoid.cloud", "127.0.0.1:8089", Category.CCE),
    MOTOID_APPID("blur.service.motoid.appID", "YOUR_APP_ID", Category.CCE),
    MOTOID_SEND_DEVICE_INFO("blur.service.motoid.sendDeviceInfo", "true", Category.CCE),
    MOTOID_PROVIDERS("blur.service.motoid.providers", "motorola,google"),
    /** in milliseconds */
    MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL("blur.service.motoid.google_token_validity_interval", "3600000"),
    MOTOID_PASSWORD_HELP_URL("blur.service.motoid.password_help_url", ""),
    EMAIL_MARKETING_OPTIN_DEFAULT("blur.service.motoid.email_marketing_optin_default", "false"),
    /**
     * The lone semicolon ends the constant list, so new entries can go above it with a trailing
     * comma.
     */
    ;

    /** Categories are sent as intent categories when settings of that category change. */
    public enum Category {
        CCE, DEFAULT, Checkin
    }

    public enum MMRegion {
        CN, ROW
    }

    public enum MMApiDeviceType {
        MOTO, NONMOTO, OLDMOTO
    }

    public enum MMApiUrlType {
        RELEASE, STAGING
    }

    private static final Map<String, Configuration> BY_NAME = new HashMap<String, Configuration>();
    static {
        for (Configuration config : values()) {
            BY_NAME.put(config.mName, config);
        }
    }

    private final String mName;
    private final String mDefault;
    private final Category mCategory;

    private Configuration(String string, String def) {
        this(string, def, Category.DEFAULT);
    }

    private Configuration(String string, String def, Category category) {
        mName = string;
        mDefault = def;
        mCategory = category;
    }

    public String dbName() {
        return mName;
    }

    public String defaultValue() {
        return mDefault;
    }

    public Category category() {
        return mCategory;
    }

    /** Returns the constant whose key is dbName, or null. */
    public static Configuration getConfig(String dbName) {
        return dbName == null ? null : BY_NAME.get(dbName);
    }

    /** Returns the default of the constant whose key is dbName, or null. */
    public static String getDefaultValue(String dbName) {
        Configuration config = getConfig(dbName);
        return config == null ? null : config.defaultValue();
    }
}
