/*
 * Schedules periodic or one-shot wake-up broadcasts for client apps that register over a binder
 * interface, and lets apps whose poll windows overlap fire on the same wake-up. Registration,
 * modification and removal go through mBinder into mRegisteredApps under mLock, and a change that
 * makes the earliest pending poll time sooner schedules a job or exact alarm for it. When that
 * wake-up arrives, or when connectivity, roaming or background-data state changes,
 * decideWhoNeedsPolling picks the apps whose windows are due, sends each an ordered broadcast
 * under a wake lock, and schedules the next wake-up. Connectivity and roaming changes may also be
 * rebroadcast as status intents. init() must run before use, since it fetches the system services,
 * wake lock and minimum interval the rest relies on.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.ccc.cce.CCEUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Only one instance is ever created, through getInstance into mMe, and the static
 * calculateTolerance reads it back. Every time it schedules is a SystemClock.elapsedRealtime()
 * value in milliseconds, which does not jump when the wall clock is set.
 */
public final class PollingManagerService {
    private static final String TAG = "PollingManager";
    /**
     * Action of the wake-up broadcast that MyIntentReceiver turns into a decideWhoNeedsPolling
     * run. Before Lollipop it is the intent inside mPendingIntent; from Lollipop it is the name
     * handed to JobSchedulerService.schedule and cancelJob.
     */
    private static final String PI_MOTO_ACTION_ALARM_INTENT = "com.motorola.blur.service.blur.pm.alarmintent";
    private static PollingManagerService mMe;
    /**
     * Error codes returned by the binder methods, where 0 means success. registerApp and modifyApp
     * check in a fixed order (null strings, then ranges, then the minimum rate, then registration
     * state), so a call breaking several rules gets the code of the first check it fails.
     */
    private static final int ERR_ALREADY_REGISTERED = -1;
    private static final int ERR_INVALID_PARAM = -2;
    private static final int ERR_APP_NAME_NULL = -3;
    private static final int ERR_APP_NOT_REGISTERED = -4;
    private static final int ERR_BAD_APP_SECRET = -5;
    private static final int ERR_COULD_NOT_REGISTER = -6;
    /**
     * Evaluated on each call rather than cached, so debug logging follows the level set for the
     * tag while the service runs.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Per-app schedule. mNextPollTime is the ideal fire time in elapsedRealtime ms, and the lower
     * and upper tolerances widen it into a window [earliest, latest] in which the app may be
     * polled. After each fire, a repeating app moves mNextPollTime to now plus its interval, and a
     * one-shot app sets mDidOne and is then treated as done.
     */
    private static final class PMApp {
        private final String mAppSecret;

        private final String mCbAction;

        private final String[] mCbCategories;

        private long mPollStartTime;

        private int mPollToleranceLower; // -1 means "Use Default"

        private int mPollToleranceUpper; // -1 means "Use Default"

        /**
         * Milliseconds between polls. When this and both tolerances are all Integer.MAX_VALUE, the
         * app has no window and is polled on every evaluation (see isEasy).
         */
        private int mPollInterval;

        private boolean mRepeating;

        /**
         * Set only for a non-repeating app once it has been polled. done() reads it, and modify
         * clears it so a re-armed one-shot app can fire again.
         */
        private boolean mDidOne;

        /**
         * Absolute elapsedRealtime ms of the next ideal poll. It starts at mPollStartTime.
         */
        private long mNextPollTime;

        PMApp(
                String appSecret,
                String cbAction,
                String[] cbCategories,
                long pollStartTime,
                int pollInterval,
                int pollToleranceLower,
                int pollToleranceUpper,
                boolean repeating) {

            mAppSecret = appSecret;
            mCbAction = cbAction;
            mCbCategories = cbCategories;

            // if we're getting an absolute time, it will have a date based on
            // System.currentTimeMillis(), so we want to get back to
            // SystemClock.elapsedRealtime(), the only way to do that is to take
            // the difference with System.currentTimeMillis()

            // math.max is there to prevent bugs of negative values
            mPollStartTime = SystemClock.elapsedRealtime()
                    + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0L);
            // For example, with a wall clock of 1,000,000, a pollStartTime of 1,060,000 and
            // elapsedRealtime 5,000, mPollStartTime becomes 65,000. A start time already in the
            // past gives elapsedRealtime() itself, so the first poll is due at once.
            mPollInterval = pollInterval;
            mPollToleranceLower = pollToleranceLower;
            mPollToleranceUpper = pollToleranceUpper;
            mRepeating = repeating;
            mDidOne = false;
            mNextPollTime = mPollStartTime;
        }

        /**
         * Easy apps report Long.MAX_VALUE so they never pull the scheduled wake-up earlier. They
         * are still polled whenever decideWhoNeedsPolling runs for some other reason.
         */
        final long getNextPollTime() {
            return isEasy() ? Long.MAX_VALUE : mNextPollTime;
        }

        /**
         * Start of the poll window. With the default (-1), the width comes from
         * calculateTolerance, which is half the smallest registered interval plus one second. For
         * example, a smallest interval of 60,000 and mNextPollTime of 100,000 give 100,000 -
         * 31,000 = 69,000.
         */
        final long getEarliestTime() {
            return -1 == mPollToleranceLower ? mNextPollTime - calculateTolerance()
                    : mNextPollTime - mPollToleranceLower;
        }

        /**
         * End of the window, mirroring getEarliestTime. With the same numbers and the default
         * upper tolerance it is 131,000.
         */
        final long getLatestTime() {
            return -1 == mPollToleranceUpper ? mNextPollTime + calculateTolerance()
                    : mNextPollTime + mPollToleranceUpper;
        }

        final String getAppSecret() {
            return mAppSecret;
        }

        final String getAction() {
            return mCbAction;
        }

        final String[] getCategories() {
            return mCbCategories;
        }

        /**
         * Repeating apps are never done. A one-shot app becomes done after its single poll, and
         * calculateNextTimeout and decideWhoNeedsPolling then skip it.
         */
        final boolean done() {
            return mRepeating ? false : mDidOne;
        }

        /**
         * All three fields must equal Integer.MAX_VALUE. Any one of them alone leaves the app on
         * the normal windowed path.
         */
        final boolean isEasy() {
            return Integer.MAX_VALUE == mPollInterval && Integer.MAX_VALUE == mPollToleranceLower
                    && Integer.MAX_VALUE == mPollToleranceUpper;
        }

        /**
         * The app's vote for the next shared wake-up, used by the first pass of
         * decideWhoNeedsPolling. If its window has already opened, a repeating app votes one
         * interval from now and a one-shot app abstains with Long.MAX_VALUE; otherwise it votes
         * for its ideal time. Done and easy apps return Long.MAX_VALUE. Example: with next
         * 100,000, lower tolerance 5,000, interval 60,000 and now 96,000, the window opened at
         * 95,000, so the result is 156,000.
         */
        final long getFutureTime(long now) {
            long futureResult = Long.MAX_VALUE;

            if ((!done()) && (!isEasy())) {
                long earliestPoll = getEarliestTime();

                if (earliestPoll <= now) {

                    // we're too late, do it in the future

                    if (mRepeating) {
                        futureResult = mPollInterval + now;
                    }

                } else {
                    futureResult = mNextPollTime;
                }
            }

            return futureResult;
        }

        /**
         * Resets the schedule the same way the constructor does, including clearing mDidOne, so a
         * finished one-shot app is armed again. The secret, action and categories stay as
         * registered, and appSecret is not read here. It returns true in every case.
         */
        boolean modify(
                String appSecret,
                long pollStartTime,
                int pollInterval,
                int pollToleranceLower,
                int pollToleranceUpper,
                boolean repeating) {

            // DO NOT allow app secret to be modified

            mPollStartTime = SystemClock.elapsedRealtime()
                    + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0L);
            mPollInterval = pollInterval;
            mPollToleranceLower = pollToleranceLower;
            mPollToleranceUpper = pollToleranceUpper;
            mRepeating = repeating;
            mDidOne = false;
            mNextPollTime = mPollStartTime;

            return true;
        }

        /**
         * Decides whether to poll now and, if so, advances the state: a repeating app gets
         * mNextPollTime = now + interval, and a one-shot app is marked done. futureTime is the
         * earliest next wake-up voted by all apps through getFutureTime. The tests compare how
         * close now and futureTime each are to this app's ideal time.
         */
        public boolean needsPolling(long now, long futureTime) {

            // first do the easy test, no need to do all the following if we were
            // done
            if (done()) {
                return false; // It's done, baby
            }

            // if poll intervals are not set, just do it
            if (isEasy()) {
                if (mRepeating) {
                    mNextPollTime = mPollInterval + now;
                } else {
                    mDidOne = true;
                }

                return true;
            }

            boolean doIt = false;

            // lets calculate the whole tolerance thing
            long nowDiff = StrictMath.abs(mNextPollTime - now);
            long futureDiff = StrictMath.abs(mNextPollTime - futureTime);

            // calculate our poll window
            long latestPoll = getLatestTime();
            long earliestPoll = getEarliestTime();

            // The window has not opened yet and it closes before the next shared wake-up. The app
            // waits for an evaluation that lands inside its window.
            if (now < earliestPoll && latestPoll < futureTime) {
                // we're already too early. Figure out the next time we should
                // come around again. Note that nextPollTime hasn't been
                // diddled with
                // and should still be kosher.

                doIt = false;

            } else if ((nowDiff <= futureDiff && earliestPoll <= now)
                    || (futureDiff <= nowDiff && latestPoll < futureTime) || (now >= latestPoll)) {

                // Reached only with now >= earliestPoll, because the branch above catches the
                // early case whenever the window closes before futureTime. It fires when now is at
                // least as near the ideal time as the next wake-up, when the window would close
                // before that wake-up, or when the window has passed. Example: with next 100,000,
                // tolerances 5,000, now 97,000 and futureTime 150,000, nowDiff is 3,000 (not more
                // than futureDiff 50,000) and 95,000 <= 97,000, so it fires.
                doIt = true; // We've got an exact/latest/passed fire time

            } else {
                // Either the window has not opened, or it is open but the next shared wake-up is
                // nearer the ideal time and no later than latestPoll. In both cases the poll
                // waits.
                doIt = false;
            }

            if (doIt) {

                if (mRepeating) {
                    // The next ideal time counts from the actual fire time, not from the old ideal
                    // time, so firing early or late shifts the whole series.
                    mNextPollTime = mPollInterval + now;
                } else {
                    mDidOne = true;
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Registered apps keyed by appName, which is the unit for duplicate and secret checks. Every
     * shown access to it runs while mLock is held.
     */
    private HashMap<String, PMApp> mRegisteredApps = new HashMap<String, PMApp>();

    /**
     * Guards mRegisteredApps, the suspension flag and the scheduling fields against binder threads
     * and receiver callbacks. Java monitors are reentrant, so _resumeNotifications can call
     * decideWhoNeedsPolling while already holding it.
     */
    private Object mLock = new Object();

    /**
     * When true, decideWhoNeedsPolling returns at once. Scheduled wake-ups are not cancelled; they
     * do nothing until _resumeNotifications clears the flag.
     */
    private boolean mSuspendNotifications = false;

    private MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    private final Service mParent;

    private MyIntentReceiver myRecv = new MyIntentReceiver();

    private MyPollingReceiver myPollingRecv = new MyPollingReceiver();

    private MyConnectivityReceiver mConnectivityRecv = new MyConnectivityReceiver();

    private ConnectivityManager mConnMgr;

    private TelephonyManager mTelephonyManager;

    /**
     * Roaming flag from the last ServiceState; mDataRoaming mirrors the data-roaming setting.
     * Polling over a mobile connection is skipped while roaming unless data roaming is on.
     */
    private boolean mRoaming = false;

    private boolean mDataRoaming = false;

    private MyContentObserver mSettingsObserver;

    /**
     * elapsedRealtime of the wake-up last handed to scheduleTask, or Long.MAX_VALUE when none.
     * registerApp and modifyApp reschedule only when their new earliest time is below it, and
     * unscheduleTask does not reset it.
     */
    private long mNextTimeout = Long.MAX_VALUE;

    /**
     * Smallest mPollInterval among registered apps, done ones included, or Long.MAX_VALUE when
     * none. calculateTolerance uses it as the base of the default tolerance.
     */
    private long mSmallestPollInterval = Long.MAX_VALUE;

    /**
     * Least total of interval plus upper tolerance an app may ask for. It is read from
     * configuration in init and on config updates, and is 0 until init runs.
     */
    private int mMinPollInterval;

    private AlarmManager mAlarmManger;

    private PowerManager mPowerManager;

    /**
     * Partial, reference-counted wake lock. Each poll broadcast acquires it once, and
     * MyPollingReceiver releases it when that ordered broadcast completes.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created only before Lollipop, where scheduleTask and unscheduleTask go through AlarmManager.
     * Newer releases use JobSchedulerService instead.
     */
    private PendingIntent mPendingIntent;

    /**
     * Connectivity snapshot written by init and MyConnectivityReceiver. Atomics let isConnected
     * and getConnectionType read it from other threads without mLock; mConnectionType is -1 while
     * disconnected.
     */
    private AtomicBoolean mDeviceConnected;

    private AtomicInteger mConnectionType;

    private AtomicReference<NetworkInfo> mNetworkInfo;

    private PollingManagerService(Service parent) {
        mParent = parent;
        mDeviceConnected = new AtomicBoolean();
        mConnectionType = new AtomicInteger(-1);
        mNetworkInfo = new AtomicReference<NetworkInfo>();
        if (DEBUG()) {
            Log.d(TAG, "PollingManagerService()");
        }
    }

    /**
     * Lazy singleton. Only the first call's parent is kept; later calls return the same object
     * whatever Service they pass.
     */
    public static synchronized PollingManagerService getInstance(Service parent) {
        if (null == mMe) {
            mMe = new PollingManagerService(parent);
        }
        return mMe;
    }

    /**
     * Binder interface that clients call. Each method with a result returns 0 or one of the ERR_
     * codes.
     */
    private final IPollingManagerService.Stub mBinder = new IPollingManagerService.Stub() {
        /**
         * Registers a polling app.
         * @param appName String that identify the application requesting polling
         * @param appSecret - App specific secret which has to match if the App later wants to
         *            unregister
         * @param cbAction name of the action to be broadcasted at the time of polling, the App must
         *            have a Intent Filter with this action to receive broadcasted poll messages
         * @param cbCategories array of Strings which specifies the Intent Categories to use when
         *            broadcasting
         * @param pollStartTime absolute start time, in System.currentTimeMillis() terms.
         * @param pollInterval int specifying in millisecond, the ideal interval for this App to
         *            poll
         * @param pollToleranceLower int specifying in millisecond, the maximum negative deviation
         *            from the poll time, [nextPollTime - pollToleranceLower] is the earliest
         *            possible poll window. A value of -1 here means "Use Default".
         * @param pollToleranceUpper int specifying in millisecond, the maximum positive deviation
         *            from the poll time, [nextPollTime + pollToleranceUpper] is the latest
         *            possible poll window. A value of -1 here means "Use Default".
         * @return Possible return values are 0, or one of the following error codes:
         *         ERR_ALREADY_REGISTERED, ERR_INVALID_PARAM ERR_APP_NAME_NULL,
         *         ERR_COULD_NOT_REGISTER
         */
        public int registerApp(
                String appName,
                String appSecret,
                String cbAction,
                String[] cbCategories,
                long pollStartTime,
                int pollInterval,
                int pollToleranceLower,
                int pollToleranceUpper,
                boolean repeating) {

            synchronized (mLock) {
                if (DEBUG()) {
                    Log.d(TAG, "registerApp(): " + appName);
                }

                // A null secret or null action also gets ERR_APP_NAME_NULL, so this code covers
                // any of the three required strings.
                if (null == appName || null == appSecret || null == cbAction) {
                    return ERR_APP_NAME_NULL;
                }

                // -1 is the only negative tolerance accepted, as the "Use Default" marker. A
                // pollInterval of 0 or less, or a negative absolute start time, is rejected.
                if (pollInterval <= 0 || (pollToleranceLower < 0 && pollToleranceLower != -1)
                        || (pollToleranceUpper < 0 && pollToleranceUpper != -1)
                        || pollStartTime < 0) {
                    return ERR_INVALID_PARAM;
                }

                // The minimum-rate check is skipped for a pollInterval of Integer.MAX_VALUE and
                // whenever the upper tolerance is default or Integer.MAX_VALUE. Example: with
                // mMinPollInterval 300,000, an interval of 240,000 and upper tolerance 30,000 sum
                // to 270,000 and are rejected, while an upper tolerance of 60,000 passes.
                if (Integer.MAX_VALUE != pollInterval
                        && Integer.MAX_VALUE != pollToleranceUpper && -1 != pollToleranceUpper
                        && (pollInterval + pollToleranceUpper) < mMinPollInterval) {

                    // this app wants to poll too often for our taste

                    if (DEBUG()) {
                        Log.d(TAG, "registerApp(): " + appName + " poll interval " + pollInterval
                                + " smaller than we can handle " + mMinPollInterval);
                    }
                    return ERR_INVALID_PARAM;
                }

                // A duplicate name is refused and the existing entry stays unchanged; modifyApp is
                // the path for changing it.
                if (mRegisteredApps.containsKey(appName)) {
                    // we've already made this a repeating alarm
                    if (DEBUG()) {
                        Log.d(TAG, "registerApp(): " + appName + " already registered.");
                    }
                    return ERR_ALREADY_REGISTERED;
                }

                PMApp pmApp = new PMApp(appSecret, cbAction, cbCategories,
                        pollStartTime, pollInterval, pollToleranceLower,
                        pollToleranceUpper, repeating);

                if (null == pmApp) {
                    return ERR_COULD_NOT_REGISTER;
                }

                mRegisteredApps.put(appName, pmApp);
                // A new registration can only lower the cached minimum, so a comparison suffices
                // here instead of a full rescan.
                if (pollInterval < mSmallestPollInterval) {
                    mSmallestPollInterval = pollInterval;
                    if (DEBUG()) {
                        Log.d(TAG, "registerApp(): shortest interval is " + mSmallestPollInterval);
                    }
                }

                // The wake-up only ever moves earlier here. If the current one is sooner it stays,
                // and this app is evaluated when it fires. An easy app yields Long.MAX_VALUE and
                // so schedules nothing.
                long nextTimeout = calculateNextTimeout();

                if (nextTimeout < mNextTimeout) {
                    mNextTimeout = nextTimeout;
                    scheduleTask(mNextTimeout);
                }
                return 0;
            }
        }

        /**
         * Modify the parameter for an already registered app.
         * @param appName String that identify the application requesting polling
         * @param appSecret - App specific secret which has to match if the App has registered
         *            before
         * @param pollStartTime absolute start time, in System.currentTimeMillis() terms.
         * @param pollInterval int specifying in millisecond, the ideal interval for this App to
         *            poll
         * @param pollToleranceLower int specifying in millisecond, the maximum negative deviation
         *            from the poll time, [nextPollTime - pollToleranceLower] is the earliest
         *            possible poll window. A value of -1 here means "Use Default".
         * @param pollToleranceUpper int specifying in millisecond, the maximum positive deviation
         *            from the poll time, [nextPollTime + pollToleranceUpper] is the latest
         *            possible poll window. A value of -1 here means "Use Default".
         * @return Possible return values are 0, or one of the following error codes:
         *         ERR_INVALID_PARAM, ERR_APP_NAME_NULL, ERR_APP_NOT_REGISTERED,
         *         ERR_BAD_APP_SECRET
         */
        public int modifyApp(
                String appName,
                String appSecret,
                long pollStartTime,
                int pollInterval,
                int pollToleranceLower,
                int pollToleranceUpper,
                boolean repeating) {
            synchronized (mLock) {

                if (DEBUG()) {
                    Log.d(TAG, "modifyApp(): " + appName);
                }

                if (null == appName || null == appSecret) {
                    return ERR_APP_NAME_NULL;
                }

                if (pollInterval <= 0
                        || (pollToleranceLower < 0 && pollToleranceLower != -1)
                        || (pollToleranceUpper < 0 && pollToleranceUpper != -1)
                        || pollStartTime < 0) {
                    return ERR_INVALID_PARAM;
                }

                if (Integer.MAX_VALUE != pollInterval
                        && Integer.MAX_VALUE != pollToleranceUpper && -1 != pollToleranceUpper
                        && (pollInterval + pollToleranceUpper) < mMinPollInterval) {

                    // this app wants to poll too often for our taste

                    if (DEBUG()) {
                        Log.d(TAG, "modifyApp(): " + appName + " poll interval " + pollInterval
                                + " smaller than we can handle " + mMinPollInterval);
                    }
                    return ERR_INVALID_PARAM;
                }

                if (!mRegisteredApps.containsKey(appName)) {
                    if (DEBUG()) {
                        Log.d(TAG, "modifyApp(): " + appName + " not registered.");
                    }
                    return ERR_APP_NOT_REGISTERED;
                }

                PMApp pmApp = mRegisteredApps.get(appName);

                // verify that secrets are matching
                if (!pmApp.getAppSecret().equals(appSecret)) {
                    if (DEBUG()) {
                        Log.d(TAG, "modifyApp() - App Secret does not equal given value");
                    }
                    return ERR_BAD_APP_SECRET;
                }
                // modify re-arms even a finished one-shot app. The shortest interval is then
                // rescanned across all apps, because this app's interval may have grown.
                pmApp.modify(appSecret, pollStartTime, pollInterval,
                        pollToleranceLower, pollToleranceUpper, repeating);

                calculateShortestInterval();

                long nextTimeout = calculateNextTimeout();

                // As in registerApp, the wake-up only moves earlier. If the modified app's time
                // moved later, the old wake-up stays and its run finds nothing due for this app.
                if (nextTimeout < mNextTimeout) {
                    mNextTimeout = nextTimeout;
                    scheduleTask(mNextTimeout);
                }

                return 0;
            }
        }

        /**
         * Unregisters a repeating app.
         * @param appName String that identify the application requesting polling
         * @param appSecret - App specific secret which has to match if the App has registered
         *            before
         * @return Possible return values are 0 (for OK), or one of the following error codes:
         *         ERR_APP_NAME_NULL, ERR_APP_NOT_REGISTERED, ERR_BAD_APP_SECRET
         */
        public int unregisterApp(String appName, String appSecret) {
            synchronized (mLock) {

                if (DEBUG()) {
                    Log.d(TAG, "unregisterApp(): " + appName);
                }

                if (null == appName || null == appSecret) {
                    return ERR_APP_NAME_NULL;
                }

                if (!mRegisteredApps.containsKey(appName)) {
                    // it's not registered.
                    if (DEBUG()) {
                        Log.d(TAG, "unregisterApp(): " + appName + " not registered.");
                    }
                    return ERR_APP_NOT_REGISTERED;
                }

                PMApp pmApp = mRegisteredApps.get(appName);

                // verify that secrets are matching
                if (!pmApp.getAppSecret().equals(appSecret)) {
                    return ERR_BAD_APP_SECRET;
                }

                // Removal rescans the shortest interval but leaves the scheduled wake-up in place.
                // When it fires, decideWhoNeedsPolling handles the remaining apps, and with none
                // left it sets mNextTimeout to Long.MAX_VALUE.
                mRegisteredApps.remove(appName);

                calculateShortestInterval();

                return 0;
            }
        }

        /**
         * Turn off polling.
         */
        public void suspendNotifications() {
            // Both binder calls delegate to the same methods the background-data handling uses, so
            // a client call and a setting change act on one shared flag.
            _suspendNotifications();
        }

        /**
         * Turn on polling.
         */
        public void resumeNotifications() {
            _resumeNotifications();
        }
    };

    /**
     * Must run before apps register or polls occur. It obtains the telephony, connectivity, alarm
     * and power services, the wake lock and the minimum interval that the binder methods,
     * receivers and decideWhoNeedsPolling use. Each listener, receiver and observer registered
     * here is undone in shutdown.
     */
    public void init() {
        if (DEBUG()) {
            Log.d(TAG, "init()");
        }

        mTelephonyManager = (TelephonyManager) mParent
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Service-state callbacks drive roaming detection in MyPhoneStateListener.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        filter.addAction(PI_MOTO_ACTION_ALARM_INTENT);
        // One receiver handles both the configuration-changed broadcast and the wake-up broadcast.
        BSUtils.registerReceiver(mParent, myRecv, filter);

        IntentFilter conFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        conFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        // Idle-mode and data-saver actions are added only on releases that define them, and light
        // idle is matched by its action string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            conFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
                conFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            }
        }
        mParent.registerReceiver(mConnectivityRecv, conFilter);

        final String minPollTime = Configuration.MIN_POLL_TIME.dbName();
        String minPollValue = BlurServiceMother.getConfigValue(minPollTime);
        // Integer.valueOf throws NumberFormatException if the configured value is null or not a
        // decimal integer, which would abort init at this point.
        mMinPollInterval = Integer.valueOf(minPollValue);

        mConnMgr = (ConnectivityManager)mParent.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();

        // Seeds the snapshot so isConnected is right before the first broadcast arrives. Network
        // types other than these four leave it disconnected with type -1.
        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                || networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN)) {

            mDeviceConnected.set(networkInfo.isConnected());
            mConnectionType.set(mDeviceConnected.get() ? networkInfo.getType() : -1);
            mNetworkInfo.set(networkInfo);

        }

        // new Handler() binds to the calling thread's Looper, so onChange runs there and the
        // thread calling init needs a Looper.
        mSettingsObserver = new MyContentObserver(new Handler());
        // Watches the data-roaming setting so a user change is rebroadcast without waiting for a
        // roaming change.
        mParent.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DATA_ROAMING), true, mSettingsObserver);


        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action, so the
            // alarm calls set and cancel this one.
            mPendingIntent = PendingIntent.getBroadcast(mParent, 0,
                    new Intent(PI_MOTO_ACTION_ALARM_INTENT), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        mAlarmManger = (AlarmManager) mParent
                .getSystemService(Context.ALARM_SERVICE);

        mPowerManager = (PowerManager) mParent
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Reference counting pairs each acquire in decideWhoNeedsPolling with one release in
        // MyPollingReceiver, so overlapping polls keep the lock until the last of them completes.
        mWakeLock.setReferenceCounted(true);

        // see if our data connection is off. If it is, and someone starts us or
        // turns us on, we'll let them down. Defaulting to silence is the way to
        // go on this one

        if (networkInfo != null
                && networkInfo.getState() == NetworkInfo.State.DISCONNECTED
                && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            if (DEBUG()) {
                Log.d(TAG, "started with background data off, suspending polling");
            }
            this._suspendNotifications();
        }
    }

    /**
     * Reverses init. It stops phone-state callbacks and cancels the wake-up before notifying
     * clients, then unregisters the receivers and observer. mRegisteredApps is not cleared.
     */
    public void shutdown() {
        if (DEBUG()) {
            Log.d(TAG, "shutdown()");
        }

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        unscheduleTask();

        synchronized (mLock) {
        for (Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {

            PMApp app = entry.getValue();

            // Each app gets its own going-away intent carrying the secret it registered with. It
            // is sent only when the CCEUtils device check is true.
            Intent outIntent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_GOING_AWAY");
            Bundle b = new Bundle();
            b.putString("com.motorola.blur.service.blur.pm.appsecret", app.getAppSecret());
            outIntent.putExtras(b);
            if (CCEUtils.isNonMotoDevice(mParent)) {
                CCEUtils.sendIntent(mParent, outIntent);
            }
        }
        }

        BSUtils.unregisterReceiver(mParent, myRecv);
        mParent.unregisterReceiver(mConnectivityRecv);
        mParent.getContentResolver().unregisterContentObserver(mSettingsObserver);
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public boolean isConnected() {
        return mDeviceConnected.get();
    }

    public int getConnectionType() {
        return mConnectionType.get();
    }

    /**
     * Both roaming flags go out in one intent, which is sent only when the CCEUtils device check
     * is true. It is called from both the settings observer and the phone listener.
     */
    private void sendRoamingIntent() {

        Intent roamStatus = new Intent(
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
        roamStatus.putExtra("com.motorola.blur.service.blur.pm.roaming",
                mRoaming);
        roamStatus.putExtra("com.motorola.blur.service.blur.pm.dataroaming",
                mDataRoaming);
        if (CCEUtils.isNonMotoDevice(mParent)) {
            CCEUtils.sendIntent(mParent, roamStatus);
        }

    }

    /**
     * Final receiver of each ordered poll broadcast. It runs after the broadcast has passed all
     * other receivers and drops one count of the wake lock taken for it.
     */
    private class MyPollingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != mWakeLock && mWakeLock.isHeld()) {
                if (DEBUG()) {
                    Log.d(TAG, "wake lock released");
                }
                mWakeLock.release();
            }
        }
    };

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver(Handler handy) {
            super(handy);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // A broadcast goes out only when the value actually changes. Polling is not
            // re-evaluated here; that follows on the next roaming, connectivity or wake-up event.
            boolean newDataRoaming = Settings.Secure.getInt(mParent.getContentResolver(),
                    Settings.Secure.DATA_ROAMING, 0) == 1;
            if (newDataRoaming != mDataRoaming) {
                mDataRoaming = newDataRoaming;
                sendRoamingIntent();
            }
        }
    };

    /**
     * Turns connectivity, idle, data-saver and background-data broadcasts into snapshot updates,
     * status broadcasts and polling decisions. Idle or app-standby mode and data saver both count
     * as having no connectivity. Entering either clears the snapshot, and leaving one re-checks
     * the active network only if the other is not on.
     */
    private class MyConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)
                            || "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED".equals(action)) {
                        // Device idle, full or light: going idle while connected clears the state,
                        // and the broadcast that follows cancels the wake-up. Leaving idle
                        // re-checks the active network unless data saver is still on.
                        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
                        if (DEBUG()) {
                            Log.d(TAG, "idle_action: " + networkInfo);
                        }
                        boolean inIdleMode = BSUtils.isIdleOrAppStandbyMode(context);
                        if (inIdleMode) {
                            if (mDeviceConnected.get()) {
                                clearConnectivityState();
                                sendConnectivityIntent();
                            } else {
                                if (DEBUG()) {
                                    Log.d(TAG, "ignoring idle_action: since there is no change in "
                                            + "connectivity");
                                }
                            }
                        } else {
                            if (BSUtils.isDataSaverEnabled(context)) {
                                if (DEBUG()) {
                                    Log.d(TAG, "ignoring idle_action: since we are in data saver mode ");
                                }
                            } else {
                                checkConnectivityAndSendIntent(intent, networkInfo);
                            }
                        }
                    } else if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED
                            .equals(action)) {
                        // Data saver mirrors the idle case with the two modes swapped.
                        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
                        if (DEBUG()) {
                            Log.d(TAG, "data_saver_action: " + networkInfo);
                        }
                        if (BSUtils.isDataSaverEnabled(context)) {
                            if (mDeviceConnected.get()) {
                                clearConnectivityState();
                                sendConnectivityIntent();
                            } else {
                                if (DEBUG()) {
                                    Log.d(TAG, "ignoring data_saver_action: since there is no "
                                            + "change in connectivity");
                                }
                            }
                        } else {
                            if (BSUtils.isIdleOrAppStandbyMode(context)) {
                                if (DEBUG()) {
                                    Log.d(TAG, "ignoring data_saver_action: since we are in doze mode ");
                                }
                            } else {
                                checkConnectivityAndSendIntent(intent, networkInfo);
                            }
                        }
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                        // Uses the NetworkInfo carried by the broadcast, which may describe a
                        // network other than the active one. checkConnectivityAndSendIntent
                        // ignores a disconnect for a type that is not the stored one. This log
                        // line is not behind DEBUG.
                        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager
                                .EXTRA_NETWORK_INFO);
                        Log.d(TAG, "connectivity_action: " + networkInfo);

                        // In idle, standby or data-saver mode the state is cleared and the wake-up
                        // cancelled, with no connectivity broadcast sent.
                        if (BSUtils.isIdleOrAppStandbyMode(context)) {
                            clearConnectivityState();
                            if (DEBUG()) {
                                Log.d(TAG, "ignoring connectivity_action: since we are in doze "
                                        + "mode ");
                            }
                            unscheduleTask();
                        } else {
                            if (BSUtils.isDataSaverEnabled(context)) {
                                if (DEBUG()) {
                                    Log.d(TAG, "ignoring connectivity_action: since we are in data "
                                            + "saver mode ");
                                }
                                clearConnectivityState();
                                unscheduleTask();
                            } else {
                                checkConnectivityAndSendIntent(intent, networkInfo);
                            }
                        }
                    } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED
                            .equals(action)) {

                        boolean backgroundData;

                        Intent backStatus = new Intent(
                                "com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");

                        // No active network, or one that is DISCONNECTED with detail BLOCKED,
                        // counts as background data off. The status intent is sent without the
                        // device check used elsewhere. The result suspends or resumes polling, and
                        // resuming runs decideWhoNeedsPolling at once.
                        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();

                        if (DEBUG()) {
                            Log.d(TAG, "connectivity_action: " + networkInfo);
                        }

                        if (null == networkInfo) {

                            // there is nothing active, so no background data

                            backgroundData = false;

                        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED
                                && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                            backgroundData = false;
                        } else {
                            backgroundData = true;
                        }

                        backStatus.putExtra("com.motorola.blur.service.blur.pm.backgroundData",
                                backgroundData);
                        CCEUtils.sendIntent(mParent, backStatus);

                        if (backgroundData) {
                            _resumeNotifications();
                        } else {
                            _suspendNotifications();
                        }
                    }
                }
            }
        }

        /**
         * Resets the snapshot to disconnected. Type -1 matches the value init and
         * sendConnectivityIntent use for no connection.
         */
        private void clearConnectivityState() {
            mDeviceConnected.set(false);
            mConnectionType.set(-1);
            mNetworkInfo.set(null);
        }

        /**
         * A connected network of one of the four accepted types always counts as a change, even
         * when it matches the stored one, so each such broadcast re-runs decideWhoNeedsPolling. A
         * disconnect counts only if it is for the stored type while connected: with Wi-Fi
         * connected, a mobile disconnect leaves the state as is. A null NetworkInfo clears the
         * state and cancels the wake-up without any broadcast.
         */
        private void checkConnectivityAndSendIntent(final Intent intent,
                final NetworkInfo networkInfo) {
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                        || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                    //
                    // ok lets send a Notification to anyone who cares if either the connected
                    // state has changed,
                    // or the network type has changed or if the connected state on an existing
                    // connection has changed.
                    //
                    boolean somethinChanged = false;

                    if (networkInfo.isConnected()) {
                        mDeviceConnected.set(true);
                        mConnectionType.set(networkInfo.getType());
                        mNetworkInfo.set(networkInfo);
                        somethinChanged = true;
                    } else if (mDeviceConnected.get() && networkInfo.getType() ==
                            mConnectionType.get() && !networkInfo.isConnected()) {
                        // clear our connected state
                        clearConnectivityState();
                        somethinChanged = true;
                    }
                    if (somethinChanged) {
                        sendConnectivityIntent();
                    } else {
                        if (DEBUG()) {
                            Log.d(TAG, "not sending out intent since this notification wasn't for"
                                    + " the active network or it was and nothing has changed: "
                                    + mNetworkInfo.get());
                        }
                    }
                } else {
                    if (DEBUG()) {
                        Log.d(TAG, "ignoring connectivity_action: since I don't like the type: "
                                + networkInfo);
                    }
                }
            } else {
                clearConnectivityState();
                unscheduleTask();
                if (DEBUG()) {
                    Log.d(TAG, "ignoring connectivity_action: since netInfo is "
                            + networkInfo);
                }
            }
        }

        /**
         * Sends the status broadcast (only when the CCEUtils device check is true). It then either
         * makes an immediate polling decision when connected, which also reschedules, or cancels
         * the wake-up when not.
         */
        private void sendConnectivityIntent() {
            if (DEBUG()) {
                Log.d(TAG, "Sending PollingMGR Connectivity Intent, "
                        + "Connection type = " + mConnectionType.get()
                                + " Device Connected = " + mDeviceConnected.get());
            }
            final Intent connStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
            connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivity", mDeviceConnected.get());
            connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivityType",
                    mConnectionType.get());
            if (CCEUtils.isNonMotoDevice(mParent)) {
                CCEUtils.sendIntent(mParent, connStatus);
            }
            if (mDeviceConnected.get()) {
                decideWhoNeedsPolling();
            } else {
                unscheduleTask();
            }
        }
    }

    ;

    /**
     * On a roaming change it re-reads the data-roaming setting. It then either cancels the wake-up
     * (roaming with data roaming off, whatever the connection type) or re-evaluates polling.
     * Service-state callbacks that leave roaming unchanged do nothing.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            synchronized (mLock) {
                if (DEBUG()) {
                    Log.d(TAG, "phone state: " + serviceState);
                }

                boolean newRoaming = serviceState.getRoaming();
                if (newRoaming != mRoaming) {

                    mRoaming = newRoaming;

                    mDataRoaming = Settings.Secure.getInt(mParent.getContentResolver(),
                            Settings.Secure.DATA_ROAMING, 0) == 1 ? true : false;

                    sendRoamingIntent();

                    // at this point we've changed roaming state, so we must
                    // make decisions
                    if (mRoaming && !mDataRoaming) {
                        unscheduleTask();
                    } else {
                        decideWhoNeedsPolling();
                    }
                }
            }
        }
    }

    ;

    /**
     * Core scheduler, safe to call with mLock already held since the lock is reentrant. First
     * pass: each app's getFutureTime gives the earliest next wake-up any app wants. Second pass:
     * each app not done is asked needsPolling against that time and, if due, gets an ordered
     * broadcast of its action, categories and secret under one wake-lock count. Last step: the
     * next wake-up is set at the earlier of that time and the ideal times of the apps that waited.
     */
    void decideWhoNeedsPolling() {
        synchronized (mLock) {

            // if notifications are suspended, then nobody needs polling
            if (mSuspendNotifications) {
                return;
            }

            // if we don't have connectivity, then nobody needs polling
            if (!mDeviceConnected.get()) {
                return;
            }

            // check if we're roaming on mobile, and don't allow data roaming, then don't

            if (getConnectionType() != ConnectivityManager.TYPE_MOBILE
                    || !mRoaming || mDataRoaming) {

                final long now = SystemClock.elapsedRealtime();
                long futureTime = Long.MAX_VALUE;
                long wantedFutureTime = Long.MAX_VALUE;

                //
                // first pass through the apps. Let's figure out the earliest
                // future time the apps are after
                //
                for (Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {

                    final PMApp app = entry.getValue();

                    // Example: A is repeating with interval 60,000, next 100,000 and tolerances
                    // 5,000; B is repeating with interval 120,000, next 103,000 and tolerances
                    // 5,000; now is 98,000. Both windows have opened, so A votes 158,000, B votes
                    // 218,000, and futureTime is 158,000. In the second pass both are nearer their
                    // ideal times now than at 158,000, so both fire together and move to 158,000
                    // and 218,000.
                    long appFutureTime = app.getFutureTime(now);

                    if (appFutureTime < futureTime) {
                        futureTime = appFutureTime;
                    }
                }

                if (DEBUG()) {
                    Log.d(TAG, "now: " + now + " ,futureTime: " + futureTime);
                }

                //
                // second pass. Now we know where the collective future is, now
                // we
                // can figure out who needs polling NOW vs LATER
                //
                int numActiveApps = 0;

                for (Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {
                    final PMApp app = entry.getValue();

                    // done() is checked before needsPolling, so a one-shot app fired in this same
                    // pass still counts as active.
                    if (app.done()) {
                        continue; // already fired
                    }

                    numActiveApps++;

                    if (app.needsPolling(now, futureTime)) {

                        //
                        // yes, this app needs polling now...
                        //

                        if (DEBUG()) {
                            Log.d(TAG, "wake lock acquired");
                        }

                        // With the device check true, the lock is taken with a 100 ms timeout;
                        // otherwise it stays held until MyPollingReceiver releases it when the
                        // broadcast completes.
                        if (CCEUtils.isNonMotoDevice(mParent)) {
                            mWakeLock.acquire(100);
                        } else {
                            mWakeLock.acquire();
                        }

                        if (DEBUG()) {
                            Log.d(TAG, "decideWhoNeedsPolling(): polling " + entry.getKey());
                        }

                        Intent intent = new Intent(app.getAction());

                        String[] cats = app.getCategories();

                        if (null != cats) {
                            for (int catIndex = 0; catIndex < cats.length; catIndex++) {
                                intent.addCategory(cats[catIndex]);
                            }
                        }

                        Bundle b = new Bundle();
                        b.putString("com.motorola.blur.service.blur.pm.appsecret", app.getAppSecret());
                        intent.putExtras(b);

                        // Ordered broadcast whose final receiver is myPollingRecv, which releases
                        // the wake lock. The broadcast carries the secret the app registered with.
                        BSUtils.sendOrderedBroadcast(mParent, intent, myPollingRecv);

                    } else {

                        // no, this is either out of the engulfing toleranceWindow, or it's before
                        // the
                        // earliestTime, so we need to change the nextAlarm to the
                        // nextPollTime()
                        if (!app.done()) {
                            // needsPolling returned false, so done() has not changed since the
                            // check above. Each waiting app's ideal time competes for the next
                            // wake-up.
                            long nextTime = app.getNextPollTime();

                            if (nextTime < wantedFutureTime) {
                                wantedFutureTime = nextTime;
                            }
                        }
                    }
                }
                //
                // third pass. Now we should know if something needs polling
                // later
                //
                if (numActiveApps > 0) {
                    // wantedFutureTime is capped at futureTime, so a repeating app polled early
                    // still drives the wake-up. With A and B above, wantedFutureTime stays
                    // Long.MAX_VALUE and the wake-up is set for 158,000.
                    if (wantedFutureTime >= futureTime) {
                        wantedFutureTime = futureTime;
                    }
                    mNextTimeout = wantedFutureTime;
                    scheduleTask(mNextTimeout);

                } else {
                    // With no active app, only the marker is reset and nothing is cancelled, so a
                    // pending wake-up still fires and finds nothing to do.
                    mNextTimeout = Long.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Earliest ideal poll time over apps that are not done. Easy apps report Long.MAX_VALUE, and
     * an empty map yields Long.MAX_VALUE, which is never below mNextTimeout, so callers then
     * schedule nothing.
     */
    private long calculateNextTimeout() {
        long latestTime = Long.MAX_VALUE;

        for (Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {

            PMApp app = entry.getValue();

            if (app.done()) {
                continue;
            }

            long late = app.getNextPollTime();

            if (late < latestTime) {
                latestTime = late;
            }
        }

        return latestTime;
    }

    /**
     * A full rescan is needed after modify or remove, since the minimum may have gone up. Done and
     * easy apps are included, and an easy app contributes Integer.MAX_VALUE.
     */
    private void calculateShortestInterval() {
        mSmallestPollInterval = Long.MAX_VALUE;
        for (Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {

            final PMApp app = entry.getValue();

            if (app.mPollInterval < mSmallestPollInterval) {
                mSmallestPollInterval = app.mPollInterval;
            }
        }

        if (DEBUG()) {
            Log.d(TAG, "calculateShortestInterval(): shortest interval is " + mSmallestPollInterval);
        }
    }

    /**
     * Default half-window for tolerances given as -1: half the smallest registered interval plus
     * 1,000 ms, so 60,000 gives 31,000. It is static and reads through mMe, so all apps share the
     * singleton's current minimum.
     */
    private static long calculateTolerance() {
        return (mMe.mSmallestPollInterval / 2) + 1000;
    }

    /**
     * time is an absolute elapsedRealtime value. From Lollipop it is turned into a delay from now
     * for JobSchedulerService. Earlier releases look up AlarmManager.setExact by reflection and
     * set it with ELAPSED_REALTIME_WAKEUP, which wakes the device. Any failure, including a
     * reflection error, is only logged.
     */
    private void scheduleTask(long time) {
        try {
            if (DEBUG()) {
                Log.d(TAG, "Polling alarm set to expire at: " + time
                        + " Current Time: " + SystemClock.elapsedRealtime());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerService.schedule(PI_MOTO_ACTION_ALARM_INTENT, mParent,
                        time - SystemClock.elapsedRealtime());
            } else {
                Class c = Class.forName("android.app.AlarmManager");
                Method m = c.getMethod("setExact", int.class, long.class, android.app.PendingIntent
                        .class);
                m.invoke(mAlarmManger, AlarmManager.ELAPSED_REALTIME_WAKEUP, time, mPendingIntent);
            }
        } catch (Exception ex) {
            Log.i(TAG, "scheduleTask(): ex: " + ex);
        }
    }

    /**
     * Cancels the job or alarm for the wake-up action. mNextTimeout keeps its old value.
     */
    private void unscheduleTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.cancelJob(PI_MOTO_ACTION_ALARM_INTENT, mParent);
        } else {
            mAlarmManger.cancel(mPendingIntent);
        }
    }

    /**
     * Only raises the flag. The scheduled wake-up is not cancelled, and decideWhoNeedsPolling
     * ignores it when it fires.
     */
    public void _suspendNotifications() {
        if (DEBUG()) {
            Log.d(TAG, "suspendNotifications()");
        }

        synchronized (mLock) {
            mSuspendNotifications = true;
        }
    }

    /**
     * Clears the flag and evaluates straight away, so polls that came due while suspended go out
     * now. decideWhoNeedsPolling takes mLock again, which reentrancy allows.
     */
    public void _resumeNotifications() {
        if (DEBUG()) {
            Log.d(TAG, "resumeNotifications()");
        }

        synchronized (mLock) {
            mSuspendNotifications = false;
            decideWhoNeedsPolling();
        }
    }

    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Holding mLock keeps a config update from changing mMinPollInterval in the middle of
            // a registerApp or modifyApp check.
            synchronized (mLock) {
                if (intent.getAction().equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                    if (DEBUG()) {
                        Log.d(TAG, "asking mother for updated config values");
                    }
                    String dbName = Configuration.MIN_POLL_TIME.dbName();
                    String result = BlurServiceMother.getConfigValue(dbName);
                    // The new minimum applies only to later registerApp and modifyApp calls; apps
                    // already registered keep their intervals. A null or non-numeric value throws
                    // here, as in init.
                    mMinPollInterval = Integer.valueOf(result);
                } else if (intent.getAction().equals(PI_MOTO_ACTION_ALARM_INTENT)) {
                    Log.i(TAG, "alarm fired!");
                    // Wake-up delivered through PI_MOTO_ACTION_ALARM_INTENT. decideWhoNeedsPolling
                    // polls the due apps and schedules the next wake-up.
                    decideWhoNeedsPolling();
                }
            }
        }
    }
}
