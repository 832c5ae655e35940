package com.motorola.loop.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.motorola.loop.Constants;
import com.motorola.loop.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * CheckinManager accumulates complication usage statistics and logs them
 * during the daily check-in.
 */
public class CheckinManager {
    /**
     * Singleton; stays null until init is called.
     */
    private static CheckinManager sInstance = null;
    private SharedPreferences mPrefs;
    private Context mContext;
    private WatchFaceStats mStats;
    private boolean mIsCurrMotoWatchFace = false;
    private HashMap<String, Long> mComplicationStats;

    /**
     * @return A previously initialized instance of CheckinManager.
     */
    public static CheckinManager getInstance() {
        // Returns null until init has run, so callers such as dailyCheckin would throw.
        return sInstance;
    }

    /**
     * Initialize the CheckinManager.
     *
     * @param context A valid {@link android.content.Context}.
     * @return An instance of CheckinManager if needed.
     */
    public static CheckinManager init(Context context) {
        // Only the first call creates the instance; contexts passed later are ignored. Not
        // synchronized.
        if (sInstance == null) {
            sInstance = new CheckinManager(context);
        }
        return sInstance;
    }

    /**
     * Default constructor hidden on purpose.
     */
    private CheckinManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mStats = new WatchFaceStats();
        mComplicationStats = new HashMap<String, Long>();
        // Every complication starts at 0 so setComplicationStats never unboxes a null from get.
        for (Constants.Complication comp : Constants.Complication.values()) {
            mComplicationStats.put(comp.toString(), 0L);
        }
    }

    /**
     * Daily check-in hook; currently does nothing.
     */
    public void dailyCheckin() {

    }

    /**
     * Logs every complication used for more than an hour, in whole hours,
     * then resets the accumulated durations.
     */
    public void dailyCheckinGA() {
        for (Map.Entry<String, Long> set : mComplicationStats.entrySet()) {
            // Values are seconds. Exactly 3600 is not logged; 7199 logs as 1 hour.
            if (set.getValue() > 3600L) {
                Long duration = hourRepresentation(set.getValue());
                Log.d("CheckinManager", "complication " + set.getKey() + " duration " + duration + " hrs");
                // Fully qualified because that class shares the simple name CheckinManager with
                // this one.
                com.motorola.loop.checkin.CheckinManager.getInstance(mContext).logDeviceOp(
                        "MOTO_WATCH_COMPLICATION_STATS", set.getKey(), null, duration);
            }
        }
        // Resets every entry, including those under an hour, so sub-hour usage is dropped rather
        // than carried into the next check-in.
        resetComplicationStats();

    }

    /**
     * Whether one of this app's faces is the current watch face; only then are the face's own
     * stats counted.
     */
    public void reportIsCurrMotoWatchFace(boolean isCurrent) {
        mIsCurrMotoWatchFace = isCurrent;
    }

    /**
     * count is the number of unread cards peeking over the face.
     */
    public void reportPeekNotification(int count) {
        if (mIsCurrMotoWatchFace && count > 0) {
            mStats.addPeekNotification();
        }
    }

    public void reportAmbientModeChange(boolean inAmbient) {
        if (!inAmbient) {
            mIsCurrMotoWatchFace = true;
            mStats.addActiveState();
        }
    }

    private Long hourRepresentation(long value) {
        // Integer division truncates: 5400 seconds gives 1.
        return value/3600L;
    }


    /**
     * Adds each complication's value to its running total; DataMap.getLong yields 0 for a missing
     * key, and a null map changes nothing.
     */
    public void setComplicationStats(DataMap mapData) {
        if (mapData != null) {
            for (Constants.Complication comp : Constants.Complication.values()) {
                long data = mapData.getLong(comp.toString());
                long old = mComplicationStats.get(comp.toString());
                long val = old + data;
                mComplicationStats.put(comp.toString(), val);
            }
        }
    }

    private void resetComplicationStats() {
        // put on existing keys only replaces values, so changing the map while iterating its
        // entrySet is allowed here.
        for (Map.Entry<String, Long> set : mComplicationStats.entrySet()) {
            mComplicationStats.put(set.getKey(), 0L);
        }

    }
}
