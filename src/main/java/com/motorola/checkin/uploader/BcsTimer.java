/*
 * Schedules periodic checkins through a polling manager service. onStart binds to the service;
 * once connected, startTimer works out the time left from the stored last checkin time, checks in
 * at once if it has run out, and registers a repeating alarm whose broadcast action is the one
 * this receiver listens for. Each alarm broadcast posts a checkin with a fresh random request id
 * and records the time. onConfigChange re-registers with the new interval while bound, onStop
 * unregisters and unbinds, and destroy removes the receiver. The constructor needs the platform's
 * logger and config to be ready already.
 */
package com.motorola.checkin.uploader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.ccc.cce.CCEUtils;

import java.util.Random;

public class BcsTimer extends BroadcastReceiver {

    private boolean _isBound = false;
    private Context _context;
    private IBcsPlatform.Logger _log;
    private IBcsConfig _config;
    private IPollingManagerService _pollingManager;
    /**
     * Id of the last posted checkin; response broadcasts with any other id are ignored.
     */
    private int _requestId;
    private Random _random;

    public BcsTimer(Context context, IBcsPlatform platform) {
        _log = platform.getLogger();
        _context = context;
        _config = platform.getConfig();
        _random = new Random();
        _requestId = 0;
        CheckinUtils.registerSource(_context, this);
        registerForPollingIntent();
        _log.d("CWCheckin", "BcsTimer - start");
    }

    /**
     * 60 minutes gives 3,600,000.
     */
    private static final long minToMillis(long minutes) {
        return minutes * 60 * 1000;
    }

    public void destroy() {
        BSUtils.unregisterReceiver(_context, this);
        unbind();
    }

    /**
     * unbindService throws IllegalArgumentException when no binding exists, which is ignored here;
     * the manager reference and bound flag are reset either way.
     */
    private synchronized void unbind() {
        try {
            _context.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // not bound
        }
        _pollingManager = null;
        _isBound = false;
    }

    public synchronized void onStart() {
        _log.d("CWCheckin", "BcsTimer.onStart() - binding to 3C Polling Manager Service");
        Intent intent = CCEUtils.getPollingManagerServiceIntent(_context);
        _context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Checks in right away when the interval has run out, then registers
     * the periodic timer with the polling manager.
     */
    private void startTimer() {
        long interval = timeLeft();
        _log.d("CWCheckin", "BcsTimer.startTimer() - left " + interval);
        if (interval == 0) {
            postCheckinRequest();
            setLastCheckinTime(System.currentTimeMillis());
            // The alarm's first firing is a full interval away because a checkin was just sent.
            interval = minToMillis(_config.interval());
        }
        setTimer(interval, minToMillis(_config.interval()));
    }

    public synchronized void onStop() {
        cancel();
        unbind();
    }

    public synchronized void onConfigChange() {
        _log.d("CWCheckin",
                String.format("BcsTimer.onConfigChange(%s)", _config.interval()));
        long interval = minToMillis(_config.interval());
        // While unbound, the new interval is not sent; the next connection registers using the
        // stored last checkin time and the current config.
        if (_isBound) {
            setTimer(interval, interval);
        }
    }

    public synchronized void onReceive(Context context, Intent intent) {
        _log.d("CWCheckin", "BcsTimer.onReceive " + intent.getAction());
        if (intent.getAction().equals("com.motorola.checkin.Action.CHECKIN_RESPONSE")) {
            if (CheckinUtils.getRequestId(intent) == _requestId) {
                _log.i("CWCheckin",
                        String.format("BcsTimer.onReceive checkin completed (%s:%s)",
                                CheckinUtils.getRequestId(intent), CheckinUtils.getError(intent)));
            }
        } else if (intent.getAction().equals("com.motorola.checkin.pollingManager")) {
            _log.i("CWCheckin", "BcsTimer.onReceive com.motorola.checkin.pollingManager");
            postCheckinRequest();
            setLastCheckinTime(System.currentTimeMillis());
        }
    }

    private void cancel() {
        // check for exceptions here
        try {
            // Nothing to unregister without a connection.
            if (_pollingManager == null) {
                return;
            }
            int result = _pollingManager.unregisterApp("com.motorola.checkin", "com.motorola.checkin");
            // Results 0 and -4 both count as success here; any other code is logged.
            if ((result != 0) && (result != -4)) {
                _log.e("CWCheckin",
                        "BcsTimer.cancel got an error trying to unregister with polling manager: " + result);
            }
        } catch (Exception e) {
            _log.e("CWCheckin",
                    "BcsTimer.cancel got exception trying to unregister with polling manager", e);
        }
        _log.d("CWCheckin", "BcsTimer.cancel was successful");
    }

    private long getLastCheckinTime() {
        // -1 marks a missing or unparsable stored time; timeLeft treats it as no previous checkin.
        long value = -1;
        try {
            String last = _config.getConfigValue("com.motorola.blur.service.blur.checkin.last_checkin_time");
            if (last != null)
                value = Long.parseLong(last);
        } catch (Exception e) {
            _log.e("CWCheckin", "BcsTimer.getLastCheckinTime()", e);
        }
        return value;
    }

    private void setLastCheckinTime(long time) {
        _config.setConfigValue("com.motorola.blur.service.blur.checkin.last_checkin_time", Long.toString(time));
    }

    private void postCheckinRequest() {
        // A new random id each time means only the response to the latest request matches in
        // onReceive.
        _requestId = _random.nextInt();
        _log.d("CWCheckin", "BcsTimer.postCheckinRequest(" + _requestId + ")");
        CheckinUtils.sendCheckin(_context, _requestId);
    }

    private boolean setTimer(long start, long interval) {
        boolean rval = false;
        try {
            _log.i("CWCheckin", String.format("BcsTimer.setTimer(%s, %s)", start, interval));
            // The first alarm is at now plus start and then repeats every interval milliseconds,
            // fired as the action registered in registerForPollingIntent.
            int result = _pollingManager.registerApp("com.motorola.checkin",
                    "com.motorola.checkin", "com.motorola.checkin.pollingManager", null,
                    System.currentTimeMillis() + start, (int) interval, -1,
                    -1, true);
            // -1: already registered, so update the existing registration
            if (-1 == result) {
                result = _pollingManager.modifyApp("com.motorola.checkin",
                        "com.motorola.checkin", System.currentTimeMillis() + start,
                        (int) interval, -1,
                        -1, true);
            }
            // Any other code, including a failed modifyApp, is logged and leaves the result false;
            // caught exceptions also give false.
            if (0 != result) {
                _log.e("CWCheckin",
                        "BcsTimer.setTimer: got an error trying to register with polling manager: "
                                + result);
            } else {
                rval = true;
            }
        } catch (Exception e) {
            _log.e("CWCheckin",
                    "BcsTimer.setTimer failed - you're sol,  bloody hobbits", e);
        }
        return rval;
    }

    /*
     * Returns the time left until the next checkin, 0 if the elapsed time exceeds the
     * interval, or the full interval if no last checkin time is stored.
     */
    private long timeLeft() {
        long last = getLastCheckinTime(), next, now = System.currentTimeMillis();
        if (last == -1) {
            // Example: with no record and a 60-minute interval, the result is 3,600,000, so the
            // first checkin waits a full interval.
            _log.d("CWCheckin", "BcsTimer.timeLeft - last time not present");
            next = minToMillis(_config.interval());
        } else {
            // abs makes a stored time in the future count as elapsed too. With a 60-minute
            // interval, a checkin 20 minutes ago gives 2,400,000 left, and one 90 minutes ago exceeds
            // 3,600,000 and gives 0.
            next = Math.abs(now - last);
            _log.d("CWCheckin", String.format("BcsTimer.timeLeft abs(%s - %s) = %s vs %s ",
                    now, last, next, minToMillis(_config.interval())));
            if (next > minToMillis(_config.interval())) {
                next = 0;
            } else {
                next = minToMillis(_config.interval()) - next;
            }
        }
        return next;
    }

    private void registerForPollingIntent() {
        // This action matches the one passed to registerApp, so alarms from the polling manager
        // arrive in onReceive.
        IntentFilter filter = new IntentFilter("com.motorola.checkin.pollingManager");
        BSUtils.registerReceiver(_context, this, filter);
    }

    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            _log.d("CWCheckin",
                    "BcsTimer successfully bound to 3C Polling Manger Service...");
            // Every connection, including a reconnect after onServiceDisconnected, calls
            // startTimer, which checks in immediately only if the interval has elapsed since the
            // stored time.
            _pollingManager = IPollingManagerService.Stub.asInterface(service);
            _isBound = true;
            startTimer();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing these makes onConfigChange skip registration and cancel return early until
            // the service connects again.
            _pollingManager = null;
            _isBound = false;
        }
    };

}
