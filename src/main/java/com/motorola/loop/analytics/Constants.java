/*
 * Holds the string constants shared by the check-in analytics code: intent action names, check-in
 * group, segment, version and event names.
 */
package com.motorola.loop.analytics;

public class Constants {
    /*
        Common Checkin Service flag.
     */
    public static final String MOT_WATCH_GROUP = "MOT_WATCH";

    /**
     * Action that WAIntentService matches in order to start WAService.
     */
    public static final String START_CHECKIN_SERVICE = "com.motorola.loop.analytics.StartCheckinService";

    /*
        Watch Face State machine stats related.
     */
    public static final String PROXY_STATS = "com.motorola.loop.analytics.ProxyStats";

    /**
     * Action that WAIntentService matches to read the "conn" boolean extra and report connection
     * status.
     */
    public static final String CONN_STATS = "com.motorola.loop.analytics.ConnStats";

    /*
        Definition for Checkin Event 'segment'.
     */
    public static final String SEGMENT_WF = "WatchFaces";

    public static final String SEGMENT_BT = "BT";

    public static final String SEGMENT_WF_EDITOR = "WatchFaceEditor";

    public static final String SEGMENT_DATA_SUMMARY = "DataSummary";

    public static final String SEGMENT_EBL = "EBL";

    public static final String SEGMENT_HISTOGRAM = "Histogram";

    /*
        Definition for Checkin Event 'version'.
     */
    public static final String VERSION_EVENT_WF = "1.6";

    /**
     * Each version string goes with the event name of the same suffix below, for example
     * VERSION_EVENT_HEALTHY with EVENT_HEALTHY.
     */
    public static final String VERSION_EVENT_HEALTHY = "1.4";

    public static final String VERSION_EVENT_ACTIVATION = "1.3";

    public static final String VERSION_EVENT_MOTO_PROXY = "1.0";

    /*
     * Definition for Checkin Event 'name'.
     */
    public static final String EVENT_WF = "WatchFaceStats";
    public static final String EVENT_HEALTHY = "HealthyStats";
    public static final String EVENT_ACTIVATION = "ActivationStats";
    public static final String EVENT_MOTO_PROXY = "MotoProxyStats";
    /**
     * Action that WAIntentService matches to run the version detector and then both the histogram
     * and the daily reports.
     */
    public static final String DAILY_ALARM  = "com.motorola.loop.analytics.DailyAlarm";
    /**
     * Action that WAIntentService matches to run only the histogram report.
     */
    public static final String HISTOGRAM_ALARM = "com.motorola.loop.analytics.HistogramAlarm";
}
