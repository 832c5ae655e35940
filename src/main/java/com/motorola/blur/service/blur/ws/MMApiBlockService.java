/*
 * Keeps a persistent list of blocked APIs, each with a UTC deadline until which it stays blocked
 * and a flag saying whether listeners should hear when the block lifts. setBlocked clamps the
 * requested deadline and stores it in private shared preferences, and getBlockingTimeoutMillis
 * reads it back and purges the entry once it has passed. Entries that want notification are also
 * kept in a TimeTracker list sorted by deadline, which keeps one delayed Handler message armed for
 * the earliest one. When any of these paths finds an expired tracked entry, it removes the entry
 * and calls every registered UnblockListener. Public methods and the timer callback all lock the
 * service instance, which guards the storage, the tracked list and the listener set.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class MMApiBlockService {
    /**
     * 172800000 ms is 48 hours, the furthest ahead a block may reach.
     */
    private static final long BLOCK_DURATION_MAX_MILLIS = 172800000;
    /**
     * 60000 ms is one minute, the shortest block that will be stored.
     */
    private static final long BLOCK_DURATION_MIN_MILLIS = 60000;
    /**
     * The what value of the single delayed message the tracker posts to its Handler.
     */
    private static final int MSG_BLOCKED_UNTIL_TIME_EXPIRED = 2014;
    private static final String TAG = "MMApiBlockService";

    /**
     * Created on the first getInstance call; later calls return it and ignore their platform
     * argument.
     */
    private static MMApiBlockService _instance;

    private Context mContext;
    private Storage mStorage;
    private TimeTracker mTimeTracker;
    private Set<UnblockListener> mListeners = new HashSet<UnblockListener>();

    private MMApiBlockService(IPlatform platform) {
        mContext = platform.getContext();
        mStorage = new Storage(mContext);
        mTimeTracker = new TimeTracker();

        init();
    }

    public static synchronized MMApiBlockService getInstance(IPlatform platform) {
        if (_instance == null) {
            _instance = new MMApiBlockService(platform);
        }
        return _instance;
    }

    /**
     * Runs during construction, before any listener can register, so expired entries are dropped
     * from storage without any notification; live entries with the flag set are re-armed in the
     * tracker.
     */
    private void init() {
        Set<BlockInfo> set = mStorage.readAll();
        if (set != null) {
            for (BlockInfo info : set) {
                if (info.isExpired()) {
                    mStorage.remove(info.api);
                } else if (info.notifyUnblocked) {
                    mTimeTracker.add(info);
                }
            }
        }
    }

    public static long getMaxBlockingTimeoutMillis() {
        return BLOCK_DURATION_MAX_MILLIS;
    }

    public static long getMinBlockingTimeoutMillis() {
        return BLOCK_DURATION_MIN_MILLIS;
    }

    /**
     * Returns false only for a deadline already in the past and throws for a null or empty api;
     * otherwise it returns true, even when the stored block is left unchanged.
     */
    public synchronized boolean setBlocked(String api, long blockUntilUtcMillis, boolean notifyUnblocked) {
        boolean confirmed = true;

        if (TextUtils.isEmpty(api)) {
            throw new IllegalArgumentException("api is empty");
        }

        long nowTime = System.currentTimeMillis();

        if (blockUntilUtcMillis < nowTime) {
            Log.w(TAG, "ignore blocking request for " + api + " since outdated time provided");
            return false;
        }

        // Worked example with now = 1,000,000: a deadline of 1,010,000 is raised to 1,060,000, and
        // one three days ahead is cut to 173,800,000.
        if (blockUntilUtcMillis < (nowTime + BLOCK_DURATION_MIN_MILLIS)) {
            blockUntilUtcMillis = nowTime + BLOCK_DURATION_MIN_MILLIS;
        } else if (blockUntilUtcMillis > (nowTime + BLOCK_DURATION_MAX_MILLIS)) {
            blockUntilUtcMillis = nowTime + BLOCK_DURATION_MAX_MILLIS;
        }

        BlockInfo info = mStorage.read(api);

        // Compares after clamping, so a shorter or equal block never shortens an existing one; it
        // only returns true.
        if (info != null && blockUntilUtcMillis <= info.blockUntil) {
            Log.w(TAG, api + " already blocked until: " + new Date(blockUntilUtcMillis));
            return confirmed;
        }

        // Once an api has asked for notification the flag stays set; a later request can extend
        // the time but not clear it.
        if (info != null && info.notifyUnblocked) {
            notifyUnblocked = info.notifyUnblocked; // just update time, not the 'Notify' flag
        }

        BlockInfo blockInfo = new BlockInfo(api, blockUntilUtcMillis, notifyUnblocked);
        mStorage.write(blockInfo);

        // The tracker replaces any older entry for the same api and re-arms its timer.
        if (blockInfo.notifyUnblocked) {
            mTimeTracker.add(blockInfo);
        }

        Log.i(TAG, blockInfo.api + " will be blocked until: " + new Date(blockInfo.blockUntil));

        return confirmed;
    }

    /**
     * Returns the remaining milliseconds, or 0 when the api is not blocked; the lookup itself may
     * purge an expired entry and notify listeners.
     */
    public synchronized long getBlockingTimeoutMillis(String api) {
        BlockInfo info = getActiveBlockedInfo(api);
        return info != null ? info.getTimeout() : 0;
    }

    private synchronized BlockInfo getActiveBlockedInfo(String api) {
        BlockInfo info = mStorage.read(api);
        if (info == null) {
            return null;
        }

        // An expired entry is removed from storage and the tracker here, and listeners are told if
        // the entry asked for it.
        if (info.isExpired()) {
            mStorage.remove(info.api);
            if (info.notifyUnblocked) {
                mTimeTracker.remove(api);
                onUnblocked(info);
            }
            return null;
        }

        Log.i(TAG, info.api + " blocked until: " + new Date(info.blockUntil));
        return info;
    }

    /**
     * Listeners run while the service lock is held, on the thread that found the expiry.
     */
    private synchronized void onUnblocked(BlockInfo info) {
        mStorage.remove(info.api);
        if (info.notifyUnblocked) {
            for (UnblockListener l : mListeners) {
                l.onUnblocked(info.api);
            }
        }
    }

    public synchronized void registerUnblockListener(UnblockListener l) {
        mListeners.add(l);
    }

    /**
     * Each api is a key in the "blocked_requests" preferences, and its value is the text from
     * BlockInfo.compose; writes use apply, so they reach disk asynchronously.
     */
    private class Storage {
        private SharedPreferences mPrefs;

        Storage(Context context) {
            mPrefs = context.getSharedPreferences("blocked_requests", Context.MODE_PRIVATE);
        }

        void removeAll() {
            mPrefs.edit().clear().apply();
        }

        void remove(String api) {
            mPrefs.edit().remove(api).apply();
        }

        void write(BlockInfo info) {
            mPrefs.edit().putString(info.api, info.compose()).apply();
        }

        /**
         * A stored value that fails to parse is deleted and reported as no block.
         */
        BlockInfo read(String api) {
            BlockInfo info = null;
            String formattedString = mPrefs.getString(api, null);

            if (!TextUtils.isEmpty(formattedString)) {
                info = BlockInfo.parse(api, formattedString);
                if (info == null) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "failed to parse block info: " + formattedString);
                    }
                    remove(api);
                }
            }
            return info;
        }

        /**
         * Returns null instead of an empty set when nothing usable is stored. If reading the
         * preferences throws, every entry is cleared.
         */
        Set<BlockInfo> readAll() {
            Map<String, ?> all;
            try {
                all = mPrefs.getAll();
            } catch (Exception e) {
                Log.e(TAG, "failed to obtain stored data: " + e);
                removeAll();
                return null;
            }

            if (all == null || all.isEmpty()) {
                return null;
            }

            Set<BlockInfo> set = new HashSet<BlockInfo>();
            for (String api : all.keySet()) {
                BlockInfo info = read(api);
                if (info != null) {
                    set.add(info);
                }
            }
            return !set.isEmpty() ? set : null;
        }
    }

    /**
     * mTrackedItems is kept sorted by ascending deadline with at most one entry per api, so its
     * head decides when the timer fires.
     */
    private class TimeTracker {
        private List<BlockInfo> mTrackedItems = new LinkedList<BlockInfo>();
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_BLOCKED_UNTIL_TIME_EXPIRED:
                    onTimerExpired();
                    break;
                }
            }
        };

        /**
         * The timer is stopped first and re-armed at the end, so at most one message is pending
         * for the new head.
         */
        void add(BlockInfo info) {
            stopTimer();

            ListIterator<BlockInfo> iter;

            iter = mTrackedItems.listIterator();
            while (iter.hasNext()) {
                BlockInfo foundInfo = iter.next();
                if (TextUtils.equals(foundInfo.api, info.api)) {
                    iter.remove();
                    break;
                }
            }

            // The entry goes before the first one with a later deadline, so equal deadlines keep
            // arrival order. For [10, 30], adding 20 finds 30, steps back and gives [10, 20, 30].
            iter = mTrackedItems.listIterator();
            while (iter.hasNext()) {
                BlockInfo foundInfo = iter.next();
                if (foundInfo.blockUntil > info.blockUntil) {
                    iter.previous();
                    iter.add(info);
                    break;
                }
            }

            // After an insert the cursor sits before the later element, so nextIndex is below
            // size. It equals size only when no later deadline was found, including an empty list,
            // and then the entry is appended.
            if (iter.nextIndex() == mTrackedItems.size()) {
                // info not added yet
                iter.add(info);
            }

            scheduleTimer();
        }

        void remove(String api) {
            stopTimer();

            ListIterator<BlockInfo> iter = mTrackedItems.listIterator();
            while (iter.hasNext()) {
                BlockInfo foundInfo = iter.next();
                if (TextUtils.equals(api, foundInfo.api)) {
                    iter.remove();
                    break;
                }
            }

            scheduleTimer();
        }

        /**
         * The Handler runs this on its own looper thread, so it takes the service lock before
         * touching the shared list and calling listeners.
         */
        private void onTimerExpired() {
            synchronized (MMApiBlockService.this) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "timer fired");
                }
                scheduleTimer();
            }
        }

        private void scheduleTimer() {
            long curTime = System.currentTimeMillis();
            long timeout;

            // Expired entries are purged and reported before the head is read, so the delay is
            // computed for a deadline still in the future.
            Iterator<BlockInfo> iter = mTrackedItems.iterator();
            while (iter.hasNext()) {
                final BlockInfo info = iter.next();
                if (info.isExpired()) {
                    iter.remove();
                    onUnblocked(info);
                }
            }

            // When the list is empty no message is left pending, since callers stop the timer
            // first or the message has just been delivered.
            if (mTrackedItems.size() > 0) {
                timeout = mTrackedItems.get(0).blockUntil - curTime;
                mHandler.removeMessages(MSG_BLOCKED_UNTIL_TIME_EXPIRED);
                mHandler.sendEmptyMessageDelayed(MSG_BLOCKED_UNTIL_TIME_EXPIRED, timeout);

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "timer started (" + timeout / 1000 + " sec)");
                }
            }
        }

        private void stopTimer() {
            mHandler.removeMessages(MSG_BLOCKED_UNTIL_TIME_EXPIRED);
        }
    }

    private static class BlockInfo {
        long blockUntil;
        String api;
        boolean notifyUnblocked;

        BlockInfo(String api, long blockUntilUtcMillis, boolean notify) {
            this.api = api;
            blockUntil = blockUntilUtcMillis;
            notifyUnblocked = notify;
        }

        /**
         * A zero timeout means expired, which includes a deadline that lies more than 48 hours
         * ahead.
         */
        boolean isExpired() {
            return getTimeout() <= 0;
        }

        long getTimeout() {
            long nowTime = System.currentTimeMillis();
            // Example: if the clock is set back so that a stored deadline lies 3 days ahead, this
            // returns 0 and the entry is treated as expired.
            if (blockUntil > nowTime && blockUntil <= (nowTime + BLOCK_DURATION_MAX_MILLIS)) {
                return blockUntil - nowTime;
            }
            return 0;
        }

        /**
         * A deadline of 1060000 with notification produces "1060000 true".
         */
        String compose() {
            return String.format("%d %b", blockUntil, notifyUnblocked);
        }

        /**
         * Returns null for an empty api, for anything other than exactly two space-separated
         * parts, or for a non-numeric first part. The second part becomes true only for "true" in
         * any case.
         */
        static BlockInfo parse(String api, String string) {
            long blockUntil;
            boolean notify;
            try {
                String[] values = string.split(" ");
                if (TextUtils.isEmpty(api) || values.length != 2) {
                    return null;
                }
                blockUntil = Long.parseLong(values[0]);
                notify = Boolean.parseBoolean(values[1]);
            } catch (Exception e) {
                return null;
            }

            return new BlockInfo(api, blockUntil, notify);
        }
    }

    /**
     * Called with the api whose block ended, while the service lock is held.
     */
    public interface UnblockListener {
        void onUnblocked(String api);
    }
}
