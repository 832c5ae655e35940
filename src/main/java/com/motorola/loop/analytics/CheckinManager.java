/*
 * Collects watch usage and health statistics in one process-wide instance, then publishes them as
 * check-in events once a day. Paired calls such as reportConnectStatus or reportWifiStatus store a
 * start tick in a field when something begins, and add the elapsed span to the day's WAData when
 * it ends; a start field of 0 means nothing is in progress. WAData can be saved to and restored
 * from a file in the app's files directory, so the day's totals outlive the process.
 * reportDailyAlarm publishes everything, resets WAData and deletes that file. Complication
 * durations are kept apart in a map that setComplicationStats adds to and dailyCheckinGA logs and
 * clears.
 */
package com.motorola.loop.analytics;

import static com.motorola.loop.analytics.Constants.EVENT_HEALTHY;
import static com.motorola.loop.analytics.Constants.EVENT_MOTO_PROXY;
import static com.motorola.loop.analytics.Constants.EVENT_WF;
import static com.motorola.loop.analytics.Constants.MOT_WATCH_GROUP;
import static com.motorola.loop.analytics.Constants.VERSION_EVENT_HEALTHY;
import static com.motorola.loop.analytics.Constants.VERSION_EVENT_MOTO_PROXY;
import static com.motorola.loop.analytics.Constants.VERSION_EVENT_WF;

import android.content.Context;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.loop.Constants;
import com.motorola.loop.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * CheckinManager accumulates complication usage statistics and logs them
 * during the daily check-in.
 */
public class CheckinManager {
    /**
     * Set only by init; getInstance returns null until init has run once.
     */
    private static CheckinManager sInstance = null;
    private SharedPreferences mPrefs;
    private Context mContext;
    private WatchFaceStats mStats;
    private boolean mIsCurrMotoWatchFace = false;
    /**
     * Accumulated seconds per complication, keyed by each Complication's toString(); every key is
     * preset to 0 so lookups in setComplicationStats never unbox a null.
     */
    private HashMap<String, Long> mComplicationStats;
    /**
     * Name of the file under getFilesDir() that readObject, writeObject and deleteFile all use.
     */
    private static final String WA_DATA_FILE = "wa_data";
    /**
     * The day's statistics; readObject may replace it, so any field taken from it must be
     * refreshed at the same time.
     */
    private WAData mWAData;
    // Start stamps of what is going on now (0: not going on); kept in memory only.
    private long mChargeStart, mConnStart, mHeadsetStart, mMusicStart, mWifiOnStart, mWifiConnStart;
    /**
     * Wall-clock milliseconds of the last screen change, or 0 before the first report.
     */
    private long mScreenStamp;
    private boolean mScreenOn;

    /**
     * @return A previously initialized instance of CheckinManager.
     */
    public static CheckinManager getInstance() {
        return sInstance;
    }

    /**
     * Initialize the CheckinManager.
     *
     * @param context A valid {@link android.content.Context}.
     * @return An instance of CheckinManager if needed.
     */
    public static CheckinManager init(Context context) {
        // Later calls ignore their context and return the instance built by the first call.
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
        mWAData = new WAData();
        // mStats points into mWAData, so peek and active counts are stored in the persisted
        // object.
        mStats = mWAData.getWatchFaceStats();
        mComplicationStats = new HashMap<String, Long>();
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
            // Only totals strictly above one hour are logged: 3600 is skipped, and 7199 logs as 1.
            if (set.getValue() > 3600L) {
                Long duration = hourRepresentation(set.getValue());
                Log.d("CheckinManager", "complication " + set.getKey() + " duration " + duration + " hrs");
                com.motorola.loop.checkin.CheckinManager.getInstance(mContext).logDeviceOp(
                        "MOTO_WATCH_COMPLICATION_STATS", set.getKey(), null, duration);
            }
        }
        // Every entry is zeroed, including those under an hour that were not logged, so that time
        // is not carried into the next day.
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
        // Leaving ambient mode means one of this app's faces is showing, so the flag is set before
        // the active state is counted.
        if (!inAmbient) {
            mIsCurrMotoWatchFace = true;
            mStats.addActiveState();
        }
    }

    /**
     * Integer division truncates, for example 9000 seconds gives 2 hours.
     */
    private Long hourRepresentation(long value) {
        return value/3600L;
    }


    public void setComplicationStats(DataMap mapData) {
        if (mapData != null) {
            for (Constants.Complication comp : Constants.Complication.values()) {
                // A complication missing from the map reads as 0, so it leaves its total
                // unchanged; for example, 3000 held plus 1200 received stores 4200.
                long data = mapData.getLong(comp.toString());
                long old = mComplicationStats.get(comp.toString());
                long val = old + data;
                mComplicationStats.put(comp.toString(), val);
            }
        }
    }

    private void resetComplicationStats() {
        // Replacing the value of a key that already exists does not change the map's structure, so
        // the loop can write while it iterates.
        for (Map.Entry<String, Long> set : mComplicationStats.entrySet()) {
            mComplicationStats.put(set.getKey(), 0L);
        }

    }

    public WAData getWAData() {
        return mWAData;
    }

    /** Reads the stats kept by writeObject; keeps the current ones when there is no file. */
    public synchronized void readObject() {
        File file = new File(mContext.getFilesDir(), WA_DATA_FILE);
        // No saved file leaves the in-memory stats as they are.
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            mWAData = (WAData) in.readObject();
            // mStats is re-read because it would otherwise still point into the replaced WAData. A
            // failed read or cast throws before either field is assigned, so both keep their old
            // values.
            mStats = mWAData.getWatchFaceStats();
        } catch (Exception e) {
            Log.e("CheckinManager", "read " + file + " failed: " + e);
        }
    }

    public synchronized void writeObject() {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(mContext.getFilesDir(), WA_DATA_FILE)))) {
            // Overwrites any earlier file with the full current WAData.
            out.writeObject(mWAData);
        } catch (Exception e) {
            Log.e("CheckinManager", "write failed: " + e);
        }
    }

    public synchronized void deleteFile() {
        new File(mContext.getFilesDir(), WA_DATA_FILE).delete();
    }

    public synchronized void reportMotoProxyStats(String app, long send, long recv) {
        // The first report for an app creates its entry with these byte counts; later reports add
        // to it.
        MotoProxyStats stats = mWAData.getMotoProxyStats().get(app);
        if (stats == null) {
            mWAData.getMotoProxyStats().put(app, new MotoProxyStats(app, send, recv));
        } else {
            stats.incrementBytesSendRecv(send, recv);
        }
    }

    public synchronized void reportConnectStatus(long tick, boolean connected) {
        // Repeated connected reports are ignored while a span is open, so the count rises only on
        // a new connection.
        if (connected && mConnStart == 0) {
            mWAData.getHealthyStats().incrementConnCnt();
            mConnStart = tick;
        } else if (!connected && mConnStart != 0) {
            // The span's length goes to the hour slot in which the connection began.
            addToHistogram(mWAData.getHealthyStats().getHistogramConnDur(), mConnStart, tick);
            mConnStart = 0;
        }
    }

    public synchronized void reportChargingStatus(long tick, boolean charging) {
        // Same start and end pattern as reportConnectStatus, but nothing is counted, only the
        // duration by starting hour.
        if (charging && mChargeStart == 0) {
            mChargeStart = tick;
        } else if (!charging && mChargeStart != 0) {
            addToHistogram(mWAData.getHealthyStats().getHistogramChargeDur(), mChargeStart, tick);
            mChargeStart = 0;
        }
    }

    /** A plug change that is not silent is kept with the battery level at that time. */
    public synchronized void reportPlugStatus(int plugState, int batteryLevel, long localTime, boolean isSilent) {
        if (!isSilent) {
            mWAData.getHealthyStats().getEblList().add(new EBL(plugState, batteryLevel, localTime));
        }
    }

    public synchronized void reportBTHeadsetConnStatus(long tick, boolean connected) {
        if (connected && mHeadsetStart == 0) {
            mHeadsetStart = tick;
        } else if (!connected && mHeadsetStart != 0) {
            // Unlike connection and charging, this duration goes into one running total, not an
            // hourly histogram.
            mWAData.getHealthyStats().incrementBTHeadsetConnDur(tick - mHeadsetStart);
            mHeadsetStart = 0;
        }
    }

    public synchronized void reportMusicPlayingStatus(long tick, boolean playing) {
        if (playing && mMusicStart == 0) {
            mMusicStart = tick;
        } else if (!playing && mMusicStart != 0) {
            mWAData.getHealthyStats().incrementMusicPlayingDurOverBT(tick - mMusicStart);
            mMusicStart = 0;
        }
    }

    /** The time since the last screen change goes to the on or off duration it was in. */
    public synchronized void reportScreenStatus(boolean on) {
        // Uses the wall clock, not a caller's tick. The first call only records the stamp; each
        // later call credits the elapsed time to the previous state. For example, an on report
        // followed 5000 ms later by an off report adds 5000 to the on duration.
        long now = System.currentTimeMillis();
        if (mScreenStamp != 0) {
            if (mScreenOn) {
                mWAData.getHealthyStats().incrementScreenOnDur(now - mScreenStamp);
            } else {
                mWAData.getHealthyStats().incrementScreenOffDur(now - mScreenStamp);
            }
        }
        mScreenOn = on;
        mScreenStamp = now;
    }

    public synchronized void reportWifiStatus(long tick, boolean on) {
        if (on && mWifiOnStart == 0) {
            mWAData.getHealthyStats().incrementWifiOnCount();
            mWifiOnStart = tick;
        } else if (!on && mWifiOnStart != 0) {
            mWAData.getHealthyStats().incrementWifiOnDur(tick - mWifiOnStart);
            mWifiOnStart = 0;
        }
    }

    public synchronized void reportWifiConnStatus(long tick, SupplicantState state) {
        // Every ASSOCIATING report counts as an attempt, even repeated ones; a COMPLETED report
        // counts as a success only when no connection is already open.
        if (state == SupplicantState.ASSOCIATING) {
            mWAData.getHealthyStats().incrementWifiAttemptCount();
        } else if (state == SupplicantState.COMPLETED && mWifiConnStart == 0) {
            mWAData.getHealthyStats().incrementWifiSuccessCount();
            mWifiConnStart = tick;
        } else if (state == SupplicantState.DISCONNECTED && mWifiConnStart != 0) {
            mWAData.getHealthyStats().incrementWifiConnDur(tick - mWifiConnStart);
            mWifiConnStart = 0;
        }
    }

    /** Takes a sample of the free memory. */
    public synchronized void reportHistogramAlarm() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Each alarm appends one available-memory sample to the list held by HealthyStats.
        mWAData.getHealthyStats().getHistogramMem().add(info.availMem);
    }

    /** Logs the day's stats into check-in, then starts a new day. */
    public synchronized void reportDailyAlarm() {
        long now = System.currentTimeMillis();
        // The end stamp is set before publishing so the day's window is closed when the events are
        // built.
        mWAData.setEndStamp(now);
        CheckinEventWrapper wf = new CheckinEventWrapper(MOT_WATCH_GROUP,
                EVENT_WF, VERSION_EVENT_WF, now);
        wf.setValue("peek", String.valueOf(mStats.getPeekNotificationCount()));
        wf.setValue("active", String.valueOf(mStats.getActiveStateCount()));
        publish(wf);

        HealthyStats h = mWAData.getHealthyStats();
        CheckinEventWrapper healthy = new CheckinEventWrapper(MOT_WATCH_GROUP,
                EVENT_HEALTHY, VERSION_EVENT_HEALTHY, now);
        healthy.setValue("start", String.valueOf(mWAData.getStartStamp()));
        healthy.setValue("conn", String.valueOf(h.getConnCnt()));
        // The histograms and the EBL list are sent as their toString() text.
        healthy.setValue("conn_dur", h.getHistogramConnDur().toString());
        healthy.setValue("chg_dur", h.getHistogramChargeDur().toString());
        healthy.setValue("aver_mem", String.valueOf(h.getAverFreeMem()));
        healthy.setValue("least_mem", String.valueOf(h.getLeastFreeMem()));
        healthy.setValue("ebl", h.getEblList().toString());
        healthy.setValue("bt_dur", String.valueOf(h.getBTHeadsetConnDur()));
        healthy.setValue("music_dur", String.valueOf(h.getMusicPlayingDurOverBT()));
        // Combined values are joined with slashes, for example the on count, then the on duration.
        healthy.setValue("wifi_on", h.getWifiOnCount() + "/" + h.getWifiOnDur());
        healthy.setValue("wifi_conn", h.getWifiAttemptCount() + "/" + h.getWifiSuccCount() + "/" + h.getWifiConnDur());
        healthy.setValue("screen", h.getScreenOnDur() + "/" + h.getScreenOffDur());
        publish(healthy);

        // One event is published for each app that reported proxy traffic.
        for (MotoProxyStats stats : mWAData.getMotoProxyStats().values()) {
            CheckinEventWrapper proxy = new CheckinEventWrapper(MOT_WATCH_GROUP,
                    EVENT_MOTO_PROXY, VERSION_EVENT_MOTO_PROXY, now);
            proxy.setValue("app", stats.getAppName());
            proxy.setValue("send", String.valueOf(stats.getBytesSend()));
            proxy.setValue("recv", String.valueOf(stats.getBytesRecv()));
            publish(proxy);
        }

        // The reset and new start stamp come after all publishing. Deleting the file stops a later
        // readObject from restoring a day that has already been logged.
        mWAData.reset();
        mWAData.setStartStamp(now);
        deleteFile();
    }

    private void publish(CheckinEventWrapper event) {
        // A failed publish is logged and swallowed, so the remaining events and the reset still
        // run.
        try {
            event.publish(mContext.getContentResolver());
        } catch (Exception e) {
            Log.e("CheckinManager", "checkin failed: " + e);
        }
    }

    /** Adds end - start to the slot of the local hour the span started in (-1: empty slot). */
    private static void addToHistogram(ArrayList<Long> histogram, long start, long end) {
        // Uses the default time zone, so slots are local hours 0 to 23; the histogram must hold at
        // least 24 entries or set throws.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        int slot = c.get(Calendar.HOUR_OF_DAY);
        // A slot holding -1 is treated as 0. For example, a span from 14:30 to 15:10 adds
        // 2,400,000 ms to slot 14 only.
        histogram.set(slot, Math.max(0L, histogram.get(slot)) + end - start);
    }
}
