/*
 * Serializable container for the health figures gathered between resets: a connection count,
 * free-memory samples, three 24-slot duration histograms, a list of EBL records, and running
 * totals and counts for Bluetooth headset, music over Bluetooth, Wi-Fi and screen state. Callers
 * add to the totals through increment methods that return the new total, and they fill the
 * histograms and lists through getters that hand back the live lists. reset() returns everything
 * to its starting values so the same object can be reused for the next period.
 */
package com.motorola.loop.analytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * DataSource for health data to be check in.
 */

public class HealthyStats implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Slot count for every fixed-size histogram here; each slot starts at -1.
     */
    public static final int GENERAL_HISTOGRAM = 24;

    private int mConnCnt = 0;

    /**
     * Starts empty and is added to only through the list returned by getHistogramMem(); both
     * memory statistics read it.
     */
    private ArrayList<Long> mHistogramMem = new ArrayList<>();

    /**
     * The constructor builds the charge-duration list a second time, while the connection-duration
     * list is built only here.
     */
    private ArrayList<Long> mHistogramChargeDur = Utility.createArrayList(GENERAL_HISTOGRAM, -1L);
    private ArrayList<Long> mHistogramConnDur = Utility.createArrayList(GENERAL_HISTOGRAM, -1L);
    /**
     * Created in the constructor rather than here, so it is non-null only for objects built
     * through that constructor.
     */
    private ArrayList<Long> mHistogramOnWristDur;

    private ArrayList<EBL> mEblList;

    // User Behaviour Record
    private long mBTHeadsetConnDur;
    private long mMusicPlayingDurOverBT;

    private long mWiFiOnDur;
    private int mWiFiOnCount;

    private long mWifiConnDur;
    private int mWiFiAttempCount;
    private int mWiFiSuccCount;

    private long mScreenOnDur;
    private long mScreenOffDur;

    public HealthyStats() {

        mHistogramChargeDur = Utility.createArrayList(GENERAL_HISTOGRAM, -1L);
        mHistogramOnWristDur = Utility.createArrayList(GENERAL_HISTOGRAM, -1L);
        mEblList = new ArrayList<>();

        mBTHeadsetConnDur = 0;
        mMusicPlayingDurOverBT = 0;

        mWiFiOnDur = 0;
        mWiFiOnCount = 0;

        mWifiConnDur = 0;
        mWiFiAttempCount = 0;
        mWiFiSuccCount = 0;

        mScreenOnDur = 0;
        mScreenOffDur = 0;
    }

    public int getConnCnt() { return mConnCnt; }

    /**
     * Integer mean of the samples, rounded down; for example samples 100 and 101 give 201 / 2 =
     * 100, and no samples give 0.
     */
    public long getAverFreeMem() {
        long totalFreeMem = 0;
        int freeMemCount = mHistogramMem.size();
        long aver_free_mem;

        if (freeMemCount > 0) {
            for (int i = 0; i < freeMemCount; i++) {
                totalFreeMem += mHistogramMem.get(i);
            }
            aver_free_mem = totalFreeMem / freeMemCount;
        } else {
            aver_free_mem = 0;
        }
        return aver_free_mem;
    }

    /**
     * Uses 0 to mean "no minimum yet", so the first non-zero sample seeds the value; for example
     * samples 5, 3, 7 give 3, and no samples give 0.
     */
    public long getLeastFreeMem() {
        long least_free_mem = 0;
        int freeMemCount = mHistogramMem.size();

        if (freeMemCount > 0) {
            for (int i = 0; i < freeMemCount; i++) {
                if (least_free_mem == 0) {
                    least_free_mem = mHistogramMem.get(i);
                } else {
                    if (mHistogramMem.get(i) <= least_free_mem) {
                        least_free_mem = mHistogramMem.get(i);
                    }
                }
            }
        }

        return least_free_mem;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in later averages and
     * minimums.
     */
    public ArrayList<Long> getHistogramMem() {
        return mHistogramMem;
    }

    public ArrayList<Long> getHistogramChargeDur() {
        return mHistogramChargeDur;
    }

    public ArrayList<Long> getHistogramConnDur() {
        return mHistogramConnDur;
    }

    public ArrayList<Long> getHistogramOnWristDur() {
        return mHistogramOnWristDur;
    }

    public ArrayList<EBL> getEblList() {
        return mEblList;
    }

    /**
     * Histograms keep their 24 slots and go back to -1, while the memory list and EBL list are
     * emptied, so references taken earlier from the getters stay valid.
     */
    public void reset() {
        mConnCnt = 0;
        mHistogramMem.clear();
        Utility.resetArrayList(mHistogramChargeDur, -1L);
        Utility.resetArrayList(mHistogramConnDur, -1L);
        Utility.resetArrayList(mHistogramChargeDur, -1L);
        Utility.resetArrayList(mHistogramOnWristDur, -1L);
        mEblList.clear();

        mBTHeadsetConnDur = 0;
        mMusicPlayingDurOverBT = 0;

        mWiFiOnDur = 0;
        mWiFiOnCount = 0;

        mWifiConnDur = 0;
        mWiFiAttempCount = 0;
        mWiFiSuccCount = 0;

        mScreenOnDur = 0;
        mScreenOffDur = 0;
    }

    /**
     * Pre-increment, so the first call on a fresh or reset object returns 1.
     */
    public int incrementConnCnt() {
        return ++mConnCnt;
    }

    public long getBTHeadsetConnDur() {
        return mBTHeadsetConnDur;
    }

    public long incrementBTHeadsetConnDur(long inc) {
        mBTHeadsetConnDur += inc;
        return mBTHeadsetConnDur;
    }

    public long getMusicPlayingDurOverBT() {
        return mMusicPlayingDurOverBT;
    }

    public long incrementMusicPlayingDurOverBT(long inc) {
        mMusicPlayingDurOverBT += inc;
        return mMusicPlayingDurOverBT;
    }

    public long getWifiOnDur() {
        return mWiFiOnDur;
    }

    public long incrementWifiOnDur(long inc) {
        mWiFiOnDur += inc;
        return mWiFiOnDur;
    }

    public int getWifiOnCount() {
        return mWiFiOnCount;
    }

    public int incrementWifiOnCount() {
        mWiFiOnCount += 1;
        return mWiFiOnCount;
    }

    public long getWifiConnDur() {
        return mWifiConnDur;
    }

    public long incrementWifiConnDur(long inc) {
        mWifiConnDur += inc;
        return mWifiConnDur;
    }

    public int incrementWifiAttemptCount() {
        mWiFiAttempCount += 1;
        return mWiFiAttempCount;
    }

    public int getWifiAttemptCount() { return mWiFiAttempCount; }

    public int incrementWifiSuccessCount() {
        mWiFiSuccCount += 1;
        return mWiFiSuccCount;
    }

    public int getWifiSuccCount() {
        return mWiFiSuccCount;
    }

    public long getScreenOnDur() {
        return mScreenOnDur;
    }

    public long incrementScreenOnDur(long inc) {
        mScreenOnDur += inc;
        return mScreenOnDur;
    }

    public long getScreenOffDur() {
        return mScreenOffDur;
    }

    public long incrementScreenOffDur(long inc) {
        mScreenOffDur += inc;
        return mScreenOffDur;
    }
}
