/*
 * Sends hits through the Google Analytics library for each logging call. One shared instance holds
 * the application context and a map of trackers. Each log method asks getTracker for the
 * APP_TRACKER, which is created and cached on first use, and does nothing if that returns null.
 * Each call builds one hit (an event, screen view, app view or exception) and sends it on that
 * tracker. isSupported always returns true, so CheckinManager always includes this sink.
 */
package com.motorola.loop.checkin;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Checkin Manager
 */
public class GoogleCheckin implements CheckinInterface {

    private static final String TAG = "LoopUI." + GoogleCheckin.class.getSimpleName();

    private static GoogleCheckin sInstance = null;
    /**
     * Application context from getInstance, used to get the GoogleAnalytics object and to build
     * exception descriptions.
     */
    private Context mContext;

    /**
     * Tracker names
     */
    public enum TrackerName {
        APP_TRACKER, // App-level Tracker
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER, // Ecommerce Tracker
    }

    private static final Map<String, Integer> OperationEvMap = new HashMap<String, Integer>() {
        { put("dclass", 1);
            put("action", 2);
            put("result", 3);
        }
    };
    private static final Map<String, Map<String,Integer>> EventMap = new HashMap<String, Map<String, Integer>>() {
        { put("OPERATION", OperationEvMap); }
    };

    /**
     * Trackers created so far, keyed by name. Only APP_TRACKER is ever put here, and access goes
     * through the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    private GoogleCheckin(Context context){
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls share one instance; it keeps the application
     * context rather than the context passed in.
     */
    public synchronized static GoogleCheckin getInstance(Context context){
        if(sInstance == null){
            sInstance = new GoogleCheckin(context.getApplicationContext());
        }

        return sInstance;
    }

    public static boolean isSupported(Context context){
        return true;
    }

    /**
     * Gets the Tracker; only APP_TRACKER is created here
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // For any name other than APP_TRACKER nothing is stored, so the get below returns null and
        // the callers skip sending.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);

            if(trackerId == TrackerName.APP_TRACKER){
                Tracker tracker = analytics.newTracker("UA-00000000-0");
                // Set before the tracker is cached, so it applies to every hit later sent through
                // this tracker.
                tracker.enableAdvertisingIdCollection(true);
                mTrackers.put(trackerId, tracker);
            }

        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void logFeatureOptIn(String feature, boolean isOptedIn) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        if(tracker != null){
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(feature)
                            .setAction(isOptedIn?"Opt-in":"Opt-out")
                            .setLabel(null)
                            .setValue(isOptedIn?0:1) // 1 is opt out, 0 opt in
                            .build()
            );
        }
    }

    /**
     * report user's devices.
     */
    @Override
    public void logDevices(String[] devices, int num) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        if(tracker != null){
            // Joins the names with commas, so {"a","b"} gives "a,b"; a null or empty array gives
            // "no_device".
            String devs = "no_device";
            if(devices != null && devices.length > 0) {
                devs = devices[0];
                for (int i=1; i<devices.length; i++) {
                    devs += "," + devices[i];
                }
            }
            // The device list goes in custom dimension 1, and num is sent twice: as custom metric
            // 1 and as text in custom dimension 2.
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, devs)
                    .setCustomMetric(1, num)
                    .setCustomDimension(2, String.valueOf(num))
                    .build());
        }
    }

    @Override
    public void logDeviceOp(String dclass, String action, String result, Long duration){
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        if(tracker != null){
            // duration becomes the event value; setValue takes a primitive long, so a null
            // duration unboxes and throws NullPointerException.
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(dclass)
                            .setAction(action)
                            .setLabel(result)
                            .setValue(duration)
                            .build()
            );
        }
    }

    /**
     * Record exceptions in a Standard GA environment
     */
    @Override
    public void logException(Thread thread, Throwable ex, boolean fatal) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        if(tracker != null){
            // thread.getName() is called, so thread must not be null; the parser gets no package
            // list for building the description.
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(mContext, null) // Context and optional collection of package names to be used in reporting the exception.
                                    .getDescription(thread.getName(), ex))
                    .setFatal(fatal)
                    .build());
        }
    }

    @Override
    public void logScreenView(String screenName){
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        // The screen name set on the tracker stays on it, so later hits from the other log methods
        // are sent with it too.
        if(tracker != null) {
            // Set screen name.
            tracker.setScreenName(screenName);
            // Send a screen view.
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
