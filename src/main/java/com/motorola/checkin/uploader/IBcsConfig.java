package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CommonProtocol;

/**
 * Contract for the persisted checkin settings, counters and last-checkin records that decide when
 * and what to upload.
 */
interface IBcsConfig {
    /**
     * Return true if we have no configuration
     * @return yes it just booted
     */
    boolean justBooted();

    /**
     * Was the sw updated?
     * @return whether its been updated
     */
    boolean softwareWasUpdated();

    /**
     * Save the software change time
     * @param time the time of the new sw
     */
    void updateSWChangeTime(long time);

    /**
     * Get the device Id for the metadata
     * @return the device ID for the metadata
     */
    String getDeviceId();

    /**
     * Get the sw version currently know my the system
     * @return the SW version code.
     */
    String getSwVersion();

    /**
     * Get the software change time
     * @return the value.
     */
    String getSWChangeTime();

    /**
     * needCheckin
     *
     * Should we checkin
     *
     * @return true if a checkin is needed
     */
    boolean needCheckin();

    /**
     * Update the local configuration
     */
    void update();

    /**
     * Does the logger need to report kernel status
     * @return can we report it
     */
    boolean reportKernelLogs();

    /**
     * Does the logger need to report misc logs, radio etc
     * @return whether or not to report.
     */
    boolean reportMiscLogs();

    int events();
    int eventsPerCall();
    int maxCalls();

    /**
     * Do we have updated config ?
     * @return true if something has changed
     */
    boolean updatedConfig();

    /**
     * uploadCheckinOverWifi
     * @return true if we should only upload over Wifi
     */
    boolean uploadCheckinOverWifi();

    /**
     * Device type
     * @return the devicetype (used as an event)
     */
    CommonProtocol.DeviceType deviceType();
    /*
     * The current log level.
     */
    int logLevel();

    /*
     * The tags we send.
     */
    String processTagsToLog();
    String checkinEventTagsToLog();
    int[] kernelEventTagsToLog();
    int tagsSentinel();

    /**
     * Pairs with updatePrivacyProfile, which takes the new bit field together with its profile
     * object.
     */
    long getPrivacyBitField();
    void updatePrivacyProfile(long privacyBitFields, Object profile);

    /*
     * The maximum size we can upload to the server
     */
    int maxUploadSize();

    /*
     * The metadata used for our next checkins
     */
    String lastCheckinMetadata();

    /**
     * Sets the value later returned by lastCheckinMetadata().
     */
    void updateLastCheckinMetadata(String metadata);

    /**
     * Store the dev props of the last checkin
     * @param devProps the device properties
     */
    void updateLastCheckinDevProps(String devProps);

    /**
     * Store the sw version of the last checkin
     * @param swVersion the software version
     */
    void updateLastCheckinSwVersion(String swVersion);

    /*
     * The minimum frequency we should send data to the server
     */
    int interval();

    /*
     * The number of Check ins in the last hour
     */
    int checkinsInLastHour();
    /**
     * Hourly checkin counter: a count, the start of its window, an increment and a reset. Moving
     * the start time and resetting are separate calls, so a new window needs both.
     */
    int maxCheckinsPerHour();
    void incCheckinsForLastHour();
    long maxCheckinCounterStartTime();
    void updateMaxCheckinCounterStartTime(long newTime);
    void resetCheckinsForLastHour();

    /**
     * Upload volume rule: a size and a period with a running uploaded size and a window start. The
     * size is an int, and the default 5242880 fits easily.
     */
    boolean uploadLimitRuleEnabled();
    int uploadLimitRuleSize();
    int uploadLimitRulePeriod();
    int uploadLimitCurrentUploadedSize();
    void updateUploadLimitCurrentUploadedSize(int sz);
    long uploadLimitRuleStartTime();
    void updateUploadLimitStartTime(long num);

    /**
     * Raw key/value access. setConfigValue reports success as a boolean rather than throwing.
     */
    String getConfigValue(String key);
    boolean setConfigValue(String key, String value);

    /*
     * Use this to remove any of the data we create on the device after an upload
     */
    void clearCheckin();
}
