/*
 * Connects the checkin uploader to Android. The constructor builds the config, timer, network
 * client, network state and a single checkin data source, and init() asks CCE for settings, starts
 * the timer and registers for broadcasts. Each broadcast is queued on a one-thread executor and
 * handled in order by onReceiveActions. That method passes checkin requests to the registered
 * handler only after CCE settings have been applied; otherwise it answers them with
 * ERROR_NO_SETTINGS and asks again. Only one settings request is outstanding at a time, guarded by
 * a pending flag that either the response or a ten-second timeout clears, and registerHandler must
 * be called before any broadcast reaches a branch that calls the handler.
 */
package com.motorola.checkin.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.checkin.api.CheckinEventWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class BcsPlatformAndroid extends BroadcastReceiver implements IBcsPlatform{

    private final Context _context; 
    private final IBcsNet _network;
    private final IBcsDS[] _sources;
    private final BcsNetStateAndroid _netState;
    private final BcsTimer _timer;
    private final BcsConfigAndroid _config;
    private ExecutorService _receiverExecutorService;
    private ExecutorService _deviceInfoExecutorService;
    private IEventHandler _handler;
    private String _deviceInfoJSON = null;
    /**
     * Set true only when a settings response carrying values has been applied; until then every
     * checkin broadcast is answered with ERROR_NO_SETTINGS.
     */
    private boolean _hasCCESettings = false;
    private Boolean _haveMotoFwProvider = null;
    /**
     * True from the moment a settings request is sent until its response or the timeout arrives;
     * while true, further calls to requestCCESettings are dropped.
     */
    private AtomicBoolean _reqForSettingsIsPending = new AtomicBoolean(false);
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; the timeout runnable runs there, not on the receiver executor.
     */
    private Handler _cceSettingSyncHandler = new Handler();
    /**
     * Timeout for a settings request: clearing the pending flag lets the next checkin or init send
     * a fresh request when CCE never answers.
     */
    private Runnable mUpdateTimeTask = new Runnable() {        
        @Override
        public void run() {
            _log.e("CWCheckin", "BcsPlatformAndroid: timed-out waiting for CCE settings reponse!");
            _reqForSettingsIsPending.set(false);
        }
    };
    /**
     * Assigned first in the constructor because BcsTimer's constructor reads it back through
     * getLogger().
     */
    private IBcsPlatform.Logger _log;


    public BcsPlatformAndroid(Context context) {
        _context = context;
        _log = new BcsPlatformAndroid.Logger();
        _log.d("CWCheckin", "BcsPlatformAndroid");
        _deviceInfoExecutorService = Executors.newFixedThreadPool(1);
        _receiverExecutorService = Executors.newFixedThreadPool(1);
        // The config must exist before the timer, since BcsTimer's constructor fetches it through
        // getConfig().
        _config = new BcsConfigAndroid(this);
        _timer = new BcsTimer(_context, this);
        _network = new BcsMMApiWSGpb(this);
        _netState = new BcsNetStateAndroid(_network, _context);
        // Sized for the one source that initDataSources fills in.
        _sources = new IBcsDS[1];
        initDataSources();
    }

    // ********************************* Public Methods************************************//

    public void registerHandler(IEventHandler handler) {
        _handler = handler;
    }

    // ********************************* Initialization ************************************//

    private void initDataSources() {
        _log.v("CWCheckin", "BcsPlatformAndroid.initDataSources()");
        _sources[0] = new BcsDSCheckin(this);
    }

    // ********************************* IBcsPlatform Methods ************************************//

    public void eventDone(IEventHandler.Event event, int id, CheckinUtils.Error err) {
        // Only the two call-home events produce a response broadcast carrying the request id and
        // error; other events finish without one.
        if (event.equals(IEventHandler.Event.CALL_HOME) || event.equals(IEventHandler.Event.CALL_HOME_FT)) {
            CheckinUtils.sendCheckinResponse(_context, id, err);
        }

    }

    public void init() {
        _log.d("CWCheckin", "BcsPlatformAndroid.init() - there are 1001 people on the global frequency - but not me");
        requestCCESettings();
        CheckinUtils.registerSink(_context, this);
        _timer.onStart();
        registerReceivers();
    }

    public void shutdown() {
        _log.d("CWCheckin", "BcsPlatformAndroid.shutdown()");
        // Unregisters from the polling manager and unbinds before destroy() removes the timer's
        // receiver.
        _timer.onStop();
        CheckinUtils.unregisterSync(_context, this);
        BSUtils.unregisterLocalReceiver(_context, this);
        _timer.destroy();
        _receiverExecutorService.shutdown();
        _deviceInfoExecutorService.shutdown();
    }

    public IBcsConfig getConfig() {
        return _config;
    }
    
    public IBcsNetState getNetworkState() {
        return _netState;
    }

    public IBcsNet getNetwork() {
        return _network;
    }

    public IBcsDS[] getDataSources() {
        return _sources;
    }

    public String getDeviceProperties() {
        // After a software update, a non-empty set of properties saved at the last checkin is
        // returned instead of the network's current values; a null or empty saved value falls back
        // to the network.
        if (_config.softwareWasUpdated()) {
            String prevDevProps = _config.lastCheckinDevProps();
            if (prevDevProps != null && prevDevProps.length() != 0) {
                _log.v("CWCheckin", "BcsPlatformAndroid.getDeviceProperties() detected new software - use previous device props: " + prevDevProps);
                return prevDevProps;
            } else {
                _log.d("CWCheckin", "BcsPlatformAndroid.getDeviceProperties() detected new software but can't find previous device props...");
            }
        }
        return _network.getDeviceProperties();
    }

    public Context getAppContext() {
        return _context;
    }

    // ********************************* Broadcast Receivers ************************************//

    private void registerReceivers() {
        IntentFilter fi = new IntentFilter();
        fi.addAction("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
        fi.addAction("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        fi.addCategory("Checkin");
        fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
        fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        fi.addAction(Intent.ACTION_SHUTDOWN); 
        BSUtils.registerReceiver(_context, this, fi);
    }

    public void onReceive(final Context c, final Intent i) {
        _log.d("CWCheckin", "BcsPlatformAndroid.onReceive() " + i.getAction());
        // A single-thread pool runs these jobs one after another in arrival order, off the thread
        // that delivered the broadcast.
        _receiverExecutorService.submit(new Runnable() {

            public void run() {
                onReceiveActions(c, i);
            }

        });
    }

    private synchronized void onReceiveActions(Context c, Intent i) {
        _log.d("CWCheckin", "BcsPlatformAndroid.onReceiveActions() " + i.getAction());

        // The network state sees every broadcast before the action is matched, whatever the
        // action.
        _netState.handleMessage(i);

        if (i.getAction().equals("com.motorola.checkin.Action.CHECKIN")) {
            boolean isFastTracked = CheckinUtils.isCheckinFastTracked(i);
            int reqId = CheckinUtils.getRequestId(i);
            // Without settings the request is not handed on: the caller gets ERROR_NO_SETTINGS
            // right away, and a new settings request is sent unless one is already pending.
            if (!_hasCCESettings) {
                requestCCESettings();
                if (isFastTracked) {
                    eventDone(IEventHandler.Event.CALL_HOME_FT, reqId, CheckinUtils.Error.ERROR_NO_SETTINGS);
                } else {
                    eventDone(IEventHandler.Event.CALL_HOME, reqId, CheckinUtils.Error.ERROR_NO_SETTINGS);
                }
            } else {
                // The device id is stored after registration, which may come after the settings:
                // without it the checkin fails, and CCE is asked again for the next one.
                if (!_network.hasCreds()) {
                    requestCCESettings();
                }
                _deviceInfoJSON = null;
                if (isFastTracked) {
                    _log.d("CWCheckin", "BcsPlatformAndroid.onReceiveActions() FAST_TRACKED_CHECKIN");
                    _handler.handleEvent(IEventHandler.Event.CALL_HOME_FT, CheckinUtils.getRequestId(i), CheckinUtils.getFastTrackType(i));
                } else {
                    _handler.handleEvent(IEventHandler.Event.CALL_HOME, CheckinUtils.getRequestId(i), null);
                }
            }
        } else if (i.getAction().equals("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED")) {
            // settings updates need no action here
        } else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
            // Both roaming changes and device shutdown trigger a PERIODIC event with id 0 and no
            // extra data.
            _handler.handleEvent(IEventHandler.Event.PERIODIC, 0, null);
        } else if (i.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            _handler.handleEvent(IEventHandler.Event.PERIODIC, 0, null);
        }  else if (i.getAction().equals("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE")) {
            handleCceSendSettingsResponse(i);
        }

    }
    
    private void handleCceSendSettingsResponse(Intent i) {
        String error = i.getStringExtra("com.motorola.cce.sharedsettings.error");
        _log.d("CWCheckin", "Received settings reponse intent with error code: " + error);
        // The timeout is cancelled and the pending flag cleared for every response, error or not,
        // so after a failed response the next request goes out immediately.
        _cceSettingSyncHandler.removeCallbacks(mUpdateTimeTask);
        _reqForSettingsIsPending.set(false);
        if (error.equals("com.motorola.cce.sharedsettings.errorOk")) {
            _log.d("CWCheckin", "Received settings from CCE - syncing...");
            HashMap<String, Object> data = (HashMap<String, Object>)i.getSerializableExtra("com.motorola.cce.sharedsettings.settingsValues");
            if (data != null) {
                _config.updateSettings(data);
                _handler.handleEvent(IEventHandler.Event.CONFIG, 0, null);
                // The flag is set only after a response with values has been stored and the CONFIG
                // event sent; an error code or a missing map leaves it false, so checkins keep
                // being refused.
                _hasCCESettings = true;
            } else {
                _log.e("CWCheckin", "Error - Got CCE settings repsonse with no settings, really??");
            }
        } else {
            _log.e("CWCheckin", "Not syncing settings due to error!" + error);
        }
    }

    // ********************************* Helpers ************************************//
    
    /*
     *  check dropbox existence to determine whether this is the first launch
     *  - if dropbox last is not set, then this is probably the first launch
     */
    private boolean firstLaunch() {
        boolean firstLaunch = true;
        try {
            String last = _config.getConfigValue("blur.service.checkin.dropbox.last");
            if (last != null && !last.isEmpty()) {
                firstLaunch = false;
            }
        } catch (Exception e) {
            // Any exception while reading counts as a first launch, just like a null or empty
            // value.
            _log.e("CWCheckin", "BcsConfigAndroid.firstLaunch() error tryign to read from prefs:" + e);
        }
        return firstLaunch;
    }

    private void startCCEResponseTimer(short seconds) {
        _log.d("CWCheckin", String.format("BcsPlatformAndroid: startCCEResponseTimer(%d)", seconds));
        // Removing the pending callback first keeps at most one timeout queued; seconds are turned
        // into milliseconds, so 10 gives 10,000.
        _cceSettingSyncHandler.removeCallbacks(mUpdateTimeTask);
         _cceSettingSyncHandler.postDelayed(mUpdateTimeTask, seconds*1000);
    }

    private void requestCCESettings() {
        _log.v("CWCheckin", "requestCCESettings()...");
        // Duplicate requests are dropped rather than queued, and the caller is not told.
        if (_reqForSettingsIsPending.get()) {
            _log.d("CWCheckin", "requestCCESettings() - request pending already, dropping reqeust to the floor");
        } else {
            _reqForSettingsIsPending.set(true);
            ArrayList<String> listOSettings= new ArrayList<String>();
            // Every Configuration entry is requested by its dbName.
            for (Configuration config : Configuration.values()) {
                listOSettings.add(config.dbName());
            }
            // When no dropbox timestamp is stored locally, six stored values are added as well:
            // the last times, the hourly checkin count and the upload-limit counters.
            if (firstLaunch()) {
                _log.v("CWCheckin", "first launch - pulling our storage vars from CCE");
                listOSettings.add("blur.service.checkin.dropbox.last");
                listOSettings.add("com.motorola.blur.service.blur.checkin.last_checkin_time");
                listOSettings.add("blur.service.max_checkins_per_hour_start_time");
                listOSettings.add("blur.service.checkins_in_last_hour");
                listOSettings.add("blur.service.checkin.upload_limit_current_uploaded_size");
                listOSettings.add("blur.service.checkin.upload_limit_start_time");
            }
            Intent settingsIntent = new Intent ("com.motorola.cce.Actions.CCE_SEND_SETTINGS");
            settingsIntent.putExtra("com.motorola.cce.sharedsettings.appName", "Checkin");
            settingsIntent.putExtra("com.motorola.cce.sharedsettings.settingsList", listOSettings);
            // defaultsOk is sent as true, and the pattern extra adds a regular expression for keys
            // beginning with blur.service.checkin.privacy.
            settingsIntent.putExtra("com.motorola.cce.sharedsettings.defaultsOk", true);
            settingsIntent.putExtra("com.motorola.cce.sharedsettings.settingsPattern", "^blur.service.checkin.privacy.*$");
            CCEUtils.sendIntent(_context, settingsIntent);
            // The timeout starts only after the intent is sent; if no response arrives within 10
            // seconds, the runnable clears the pending flag.
            startCCEResponseTimer((short) 10);
        }
    }
    
    public void handleConfigChanges() {
        // Only the timer reacts to configuration changes; it re-registers with the new interval if
        // bound.
        _timer.onConfigChange();
    }
    
    public IBcsPlatform.Logger getLogger() {
        return _log;
    }
    
    /**
     * Each call writes to the Android log and, when mLogLevel allows, publishes the same message
     * as a LOG checkin event through logCheckinEvent.
     */
    protected class Logger implements IBcsPlatform.Logger {

        /**
         * Threshold for publishing, separate from the system log. At the default INFO, d and v
         * lines are not published but i, w and e are; setLogLevel(Log.DEBUG) adds d but still
         * leaves v out.
         */
        private int mLogLevel = Log.INFO;

        public void setLogLevel(int newLevel) {
            this.mLogLevel = newLevel;
        }

        public void d(String tag, String msg) {
            // d and v reach the system log only when Log.isLoggable allows the tag at that level;
            // i, w and e always reach it.
            if (isLoggable(tag, Log.DEBUG)) {
                Log.d(tag, msg);
            }
            if (this.mLogLevel <= Log.DEBUG) {
                logCheckinEvent("d", msg);
            }
        }

        public void v(String tag, String msg, boolean checkinEventOnly) {
            // With checkinEventOnly set, the message skips the system log and is only published,
            // and only when the level is VERBOSE.
            if (checkinEventOnly) {
                if (this.mLogLevel <= Log.VERBOSE) {
                    logCheckinEvent("v", msg);
                }
            } else {
                v(tag, msg);
            }
        }

        public void v(String tag, String msg) {
            if (isLoggable(tag, Log.VERBOSE)) {
                Log.v(tag, msg);
            }
            if (this.mLogLevel <= Log.VERBOSE) {
                logCheckinEvent("v", msg);
            }
        }

        public void i(String tag, String msg) {
            Log.i(tag, msg);
            if (this.mLogLevel <= Log.INFO) {
                logCheckinEvent("i", msg);
            }
        }

        public void w(String tag, String msg, Throwable tr) {
            Log.w(tag, msg, tr);
            if (this.mLogLevel <= Log.WARN) {
                // The throwable's toString is appended after a colon, so tr must not be null.
                logCheckinEvent("w", msg + ":" + tr.toString());
            }
        }

        public void e(String tag, String msg) {
            Log.e(tag, msg);
            if (this.mLogLevel <= Log.ERROR) {
                logCheckinEvent("e", msg);
            }
        }

        public void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
            if (this.mLogLevel <= Log.ERROR) {
                logCheckinEvent("e", msg + ":" + tr.toString());
            }
        }

        public void wtf(String tag, String msg, Throwable tr) {
            // wtf lines are published whatever mLogLevel is.
            logCheckinEvent("wtf", msg + ":" + tr.toString());
            Log.wtf(tag, msg, tr);
        }

        public void wtf(String tag, String msg) {
            logCheckinEvent("wtf", msg);
            Log.wtf(tag, msg);
        }

        public boolean isLoggable(String tag, int level) {
            return Log.isLoggable(tag, level);
        }

        /**
         * Builds a MOT_CHECKIN/LOG event of version 1.0 with type and msg values and publishes it
         * through the context's content resolver.
         */
        private void logCheckinEvent(String level, String message) {
            try {
                CheckinEventWrapper evt = new CheckinEventWrapper("MOT_CHECKIN", "LOG", "1.0");
                evt.setValue("type", level);
                evt.setValue("msg", message);
                evt.publish(BcsPlatformAndroid.this._context.getContentResolver());
            } catch (IllegalArgumentException e) {
                // Failures go straight to Log.e rather than back through this Logger, since e()
                // would call logCheckinEvent again.
                Log.e("CWCheckin", "Cannot publish event ", e);
            } catch (Exception e) {
                Log.e("CWCheckin", "Cannot publish event ", e);
            }
        }
    }

}
