/*
 * Runs check-in uploads for the platform. Platform events refresh or reconfigure the data sources,
 * and call-home events open a multi-pass upload session held in _request. Each pass reads events
 * (plus stats on the first pass) into that session, marshals them and uploads them. On success,
 * status() clears the uploaded data from the sources and starts the next pass. A session ends on
 * error, when no data is left or when the pass cap is reached. An hourly check-in cap and an
 * off-wifi upload-size rule are kept in the platform config, and right after boot the first
 * check-in is delayed by 120 seconds.
 */
package com.motorola.checkin.uploader;

import android.os.Handler;
import android.os.SystemClock;

import com.motorola.ccc.datausage.DataUsageUtils;
import com.motorola.checkin.api.Checkin;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class BcsCore implements IBcsNet.IResultHandler, IBcsPlatform.IEventHandler {

  private IBcsPlatform.Logger Log;

  private final IBcsPlatform _platform;
  /**
   * The active call-home session, or null when none is running; doCallHome refuses new sessions
   * with ERROR_ALREADY while it is set, and cleanupCallHome resets it to null.
   */
  private Call _request;

  /**
   * Byte size of the payload most recently handed to upload, kept so that status() can add it to
   * the upload-limit counter once the upload succeeds.
   */
  private int _currentUploadSize;

  enum SpecialCheckinType {
    UPLOAD_LIMIT
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs BcsCore, so the
   * delayed first check-in runs on that thread.
   */
  private Handler _firstCheckinOnBootupHandler = new Handler();

  /**
   * Volatile because handleEvent sets it while holding the object lock, but the delayed task reads
   * and clears it on the handler thread without that lock.
   */
  private volatile boolean _firstCheckinForced;

  private Runnable mFirstCheckinTask = new Runnable() {
    public void run() {
      Log.d("CWCheckin", "mFirstCheckinTask timed-out - trigger delayed checkin!");
      // The boot-time CONFIG branch clears the config's check-in request right away, so a request
      // made then survives only through _firstCheckinForced; either source makes the check-in
      // fast-tracked as DIFS.
      boolean forcedCheckin = _firstCheckinForced || _platform.getConfig().needCheckin();
      if (forcedCheckin) {
        CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(), 0, CheckinUtils.FastTrackType.DIFS);
      } else {
        CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
      }

      _firstCheckinForced = false;
      _platform.getConfig().clearCheckin();
    }
  };

  /**
   * One call-home session, which may span several uploads. _count is the number of successful
   * uploads so far, and the maps keep each source's lists so that only the uploaded data is
   * cleared from that source.
   */
  private static final class Call {
    private final int _id;
    private final int _maxEvents;
    private final int _maxSize;
    private final boolean _fastTracked;
    private int _count = 0;
    private long _startTime;

    private final Map<IBcsDS, IBcsDS.IStatList> _statMap = new HashMap<IBcsDS, IBcsDS.IStatList>();
    private final Map<IBcsDS, IBcsDS.IEventList> _eventMap = new HashMap<IBcsDS, IBcsDS.IEventList>();
    private IBcsPlatform.Logger Log;

    public Call(int id, int events, int size, long newest, boolean fastTracked, IBcsPlatform.Logger Log) {
      this.Log = Log;
      _id = id;
      _maxEvents = events;
      _maxSize = size;
      _fastTracked = fastTracked;
      // Used as the upper time bound for every event read, so events stamped after it are not
      // picked up by this session.
      _startTime = newest;

      Log.d("CWCheckin", "BcsCore.Call() called with newest time: " + String.valueOf(_startTime));
    }

    public int getId() {
      return _id;
    }

    public int getCount() {
      return _count;
    }

    public void incCount() {
      ++_count;
    }

    public boolean isFastTracked() {
      return _fastTracked;
    }

    public void addEvents(IBcsDS ds) {
      // A lower limit of 0 leaves the window unbounded below (see EventList.inRange), so every
      // event up to _startTime qualifies, subject to the count and size caps.
      final IBcsDS.IEventList lEvents = ds.events(_maxEvents, _maxSize, 0L, _startTime);
      if (lEvents == null) Log.e("CWCheckin", "BcsCore.Call.addEvents failed to read events from " + ds.toString());
      else
        _eventMap.put(ds, lEvents);
    }

    public void addEvents(IBcsDS ds, SpecialCheckinType ciType) {
      final IBcsDS.IEventList lEvents = ds.events(ciType);
      if (lEvents == null)
        Log.e("CWCheckin", "BcsCore.Call.addEvents(ds, BcsCore.SpecialCheckintype) failed to read events from "
            + ds.toString());
      else
        _eventMap.put(ds, lEvents);
    }

    public void addStats(IBcsDS ds) {
      final IBcsDS.IStatList lStats = ds.stats();
      if (lStats == null) Log.e("CWCheckin", "BcsCore.Call.addStats failed to read stats from " + ds.toString());
      else
        _statMap.put(ds, lStats);
    }

    /**
     * Called only after a successful upload: each source drops its events up to the list's newest
     * time, so they are not sent again on the next pass.
     */
    public void clearEvents() {
      for (IBcsDS ds : _eventMap.keySet()) {
        ds.clearEvents(_eventMap.get(ds).newest());
        _eventMap.get(ds).clearData();
      }
      _eventMap.clear();
    }

    /**
     * Drops the lists without telling the sources, so their data remains for a later upload;
     * unlike clearEvents.
     */
    public void clearEventMap() {
      _eventMap.clear();
    }

    public void clearStats() {
      for (IBcsDS ds : _statMap.keySet()) {
        ds.clearStats(_statMap.get(ds));
      }
      _statMap.clear();
    }

    public void clearStatMap() {
      _statMap.clear();
    }

    /**
     * True as soon as any event or stat list is non-empty.
     */
    public boolean hasData() {

      for (IBcsDS ds : _eventMap.keySet()) {
        Log.v("CWCheckin", ds.toString() + " has " + _eventMap.get(ds).events().size() + " events ");
        if (!_eventMap.get(ds).events().isEmpty()) return true;
      }
      for (IBcsDS ds : _statMap.keySet()) {
        Log.v("CWCheckin", ds.toString() + " has " + _statMap.get(ds).stats().size() + " stats ");
        if (!_statMap.get(ds).stats().isEmpty()) return true;
      }
      return false;
    }

    /**
     * Flattens all sources' events into one list; the order across sources follows HashMap
     * iteration and is not fixed.
     */
    public List<CheckinProtocol.Event> getEvents() {
      List<CheckinProtocol.Event> out = new LinkedList<CheckinProtocol.Event>();
      for (IBcsDS ds : _eventMap.keySet()) {
        List<CheckinProtocol.Event> el = _eventMap.get(ds).events();
        for (CheckinProtocol.Event e : el) {
          out.add(e);
        }
      }
      return out;
    }

    public List<CheckinProtocol.Stat> getStats() {
      List<CheckinProtocol.Stat> out = new LinkedList<CheckinProtocol.Stat>();
      for (IBcsDS ds : _statMap.keySet()) {
        List<CheckinProtocol.Stat> sl = _statMap.get(ds).stats();
        for (CheckinProtocol.Stat s : sl) {
          out.add(s);
        }
      }
      return out;
    }
  }

  public BcsCore(IBcsPlatform platform) {
    _platform = platform;
    Log = _platform.getLogger();
    _platform.registerHandler(this);
  }

  /**
   * CALL_HOME and CALL_HOME_FT first refresh every data source through doPeriodic, so the upload
   * reads current data.
   */
  @Override
  public synchronized void handleEvent(IBcsPlatform.IEventHandler.Event event, int id,
      CheckinUtils.FastTrackType ftType) {
    switch (event) {
      case CONFIG:
        doConfig(id);

        if (_platform.getConfig().justBooted()) {
          if (_platform.getConfig().needCheckin()) {
            _firstCheckinForced = true;
          }
          // The delay is in seconds; startDelayedFirstCheckin turns 120 into 120000 ms for
          // postDelayed.
          startDelayedFirstCheckin((short) 120);
          if (_platform.getConfig().updatedConfig()) {
            _platform.handleConfigChanges();
          }
          _platform.getConfig().clearCheckin();
        }

        else if (_platform.getConfig().updatedConfig()) {
          // A config change outside the boot path triggers an immediate check-in, fast-tracked as
          // DIFS when the config also asks for one.
          Log.d("CWCheckin", "BcsCore.handleEvent:CONFIG - config changed - do a checkin.");
          boolean forcedCheckin = _platform.getConfig().needCheckin();
          if (forcedCheckin) {
            CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(), 0, CheckinUtils.FastTrackType.DIFS);
          } else {
            CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
          }
          _platform.handleConfigChanges();
          _platform.getConfig().clearCheckin();
        } else {
          Log.d("CWCheckin", "BcsCore.handleEvent:CONFIG - config did not change, bail out");
        }
        break;

      case PERIODIC:
        doPeriodic(id);
        break;

      case PROFILE:
        doProfileUpdate(id);
        break;

      case CALL_HOME:
        doPeriodic(id);
        doCallHome(id, false, ftType);
        break;

      case CALL_HOME_FT:
        doPeriodic(id);
        doCallHome(id, true, ftType);
        break;

      default:
        break;
    }
  }

  private void startDelayedFirstCheckin(short secs) {
    Log.d("CWCheckin", String.format("BcsCore: startDelayedFirstCheckin(%d secs)", secs));
    _firstCheckinOnBootupHandler.postDelayed(mFirstCheckinTask, secs * 1000);
  }

  /**
   * The upload callback. On failure, the session's metadata is saved if any earlier pass
   * succeeded, and then the session ends. On success, the size is counted against the limit rule,
   * the pass is counted, the uploaded data is cleared from the sources and the next pass starts at
   * once.
   */
  @Override
  public synchronized void status(CheckinUtils.Error error) {
    Log.i("CWCheckin", "BcsCore.status() called with error code=" + error);

    if (error != CheckinUtils.Error.ERROR_OK) {
      onCheckinIsDone();
      cleanupCallHome(error);
    } else {
      onUploadSuccess(_currentUploadSize);
      _request.incCount();
      _request.clearEvents();
      _request.clearStats();
      doCallHomeCore();
    }
  }

  /**
   * Each rejection reports eventDone for CALL_HOME with the caller's id and no session is created;
   * the checks run in order: existing session, network state, stray network activity, hourly cap.
   */
  private void doCallHome(int id, boolean isFastTracked, CheckinUtils.FastTrackType ftType) {
    if (_request != null) {
      _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_ALREADY);
    } else if (!_platform.getNetworkState().isHappy()) {
      _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, _platform.getNetworkState().why());
    } else if (_platform.getNetwork().inProgress()) {
      Log.wtf("CWCheckin", "BcsCore.doCallHome() - no request, but network in progress");
      _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
    } else {
      // A maxCheckinsPerHour of 0 disables the cap, and the short-circuit keeps
      // maxCheckinsPerHourExceeded, which can reset the hour window, from running in that case.
      if (_platform.getConfig().maxCheckinsPerHour() != 0 && maxCheckinsPerHourExceeded()) {
        // only fast tracked checkins of other types may go past the hourly limit
        if (!isFastTracked || ftType == CheckinUtils.FastTrackType.DIFS
            || ftType == CheckinUtils.FastTrackType.SECRET_CODE) {
          Log.i("CWCheckin", "BcsCore.doCallHomeCore: Exceeded maximum number of checkins for one hour. Bailing out");
          _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
          return;
        }
      }

      initCheckinRequest(id, isFastTracked);
      doCallHomeCore();
    }
  }

  /**
   * The session's upper time bound is normally now. After a software update it is the stored
   * change time, or, when that is stored as "0", the boot time, which is derived and saved: for
   * example, now 1,000,000 ms with 200,000 ms uptime gives 800,000.
   */
  private void initCheckinRequest(int id, boolean isFastTracked) {
    long newestTime = new Date().getTime();
    long uptime = SystemClock.elapsedRealtime();

    Log.d("CWCheckin", "doCallHome() rightNow: " + String.valueOf(newestTime) + " uptime: " + String.valueOf(uptime));
    // has software upgraded? check timestamp
    if (_platform.getConfig().softwareWasUpdated()) {
      String swChangeTime = _platform.getConfig().getSWChangeTime();
      if (!swChangeTime.equals("0")) {
        newestTime = Long.valueOf(swChangeTime);
      } else {
        // calculate it.
        // change to the last boot time
        newestTime = newestTime - uptime;
        _platform.getConfig().updateSWChangeTime(newestTime);
      }
      Log.d("CWCheckin", "doCallHome() - adjusting newestTime for upgrade case newestTime: " + newestTime);
    }

    _request = new Call(id, _platform.getConfig().eventsPerCall(), _platform.getConfig().maxUploadSize(), newestTime,
        isFastTracked, _platform.getLogger());
  }

  private void doCallHomeCore() {
    // Passes continue while the count is at most maxCalls: with maxCalls 3, passes with counts 0
    // to 3 may upload, and the pass after the fourth success stops here.
    if (_request.getCount() > _platform.getConfig().maxCalls()) {
      Log.d("CWCheckin", "BcsCore.doCallHomeCore: going to stop because we hit max calls...");
      // A session counts once toward the hourly cap, and only if at least one upload in it
      // succeeded.
      if (_request.getCount() > 0 && _platform.getConfig().maxCheckinsPerHour() != 0) {
        _platform.getConfig().incCheckinsForLastHour();
      }
      onCheckinIsDone();
      cleanupCallHome(CheckinUtils.Error.ERROR_OK);
      return;
    }

    if (_platform.getConfig().uploadCheckinOverWifi()) {
      if (!_platform.getNetworkState().isWifiConnected()) {
        Log.d(
            "CWCheckin",
            "BcsCore.doCallHomeCore: Checkin upload over wifi is enabled but we are not on wifi network. Bailing out, not uploading checkin data.");
        cleanupCallHome(CheckinUtils.Error.ERROR_FAIL);
        return;
      } else {
        Log.d("CWCheckin",
            "BcsCore.doCallHomeCore: Since checkin upload over wifi is enabled, and we ARE on wifi network, uploading checkin data.");
      }
    }


    final IBcsDS[] dds = _platform.getDataSources();
    for (IBcsDS ds : dds) {
      _request.addEvents(ds);

      // add stats to the first call
      if (_request.getCount() == 0) {
        _request.addStats(ds);
      }
    }

    // Running out of data is the normal end of a session and is reported as ERROR_OK.
    if (!_request.hasData()) {
      Log.d("CWCheckin", "BcsCore.doCallHomeCore: request has no data");
      if (_request.getCount() > 0 && _platform.getConfig().maxCheckinsPerHour() != 0) {
        _platform.getConfig().incCheckinsForLastHour();
      }

      onCheckinIsDone();
      cleanupCallHome(CheckinUtils.Error.ERROR_OK);
      return;
    }

    // when the upload limit is exceeded off wifi, replace the data with upload limit events only
    if (_platform.getConfig().uploadLimitRuleEnabled()) {
      if (!_platform.getNetworkState().isWifiConnected()) {
        boolean exceeded = limitRuleExceeded();
        if (exceeded) {
          Log.i("CWCheckin", "BcsCore.doCallHomeCore: Checkin UploadLimitRule BLOCKED CHECKIN!");
          // When the limit is exceeded, the maps are dropped rather than cleared in the sources,
          // so the held-back data can still be sent after the window resets or on wifi.
          _request.clearEventMap();
          _request.clearStatMap();

          for (IBcsDS ds : dds) {
            _request.addEvents(ds, SpecialCheckinType.UPLOAD_LIMIT);
          }
        }
      }
    } else {
      // While the rule is disabled, its start time and counter stay at 0, so the first check after
      // it is enabled finds an expired window and starts a new one at the current time.
      _platform.getConfig().updateUploadLimitStartTime(0L);
      _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
    }

    final boolean haveData = _platform.getNetwork().marshalRequestData(_request.getEvents(), _request.getStats(),
        _request.isFastTracked());

    final CheckinUtils.Error error;
    if (haveData) {
      _currentUploadSize = (int) _platform.getNetwork().getCheckinPayloadSize();
      Log.d("CWCheckin", "BcsCore.doCallHomeCore: bytes attempting to uploaded: " + _currentUploadSize);
      // With ERROR_OK the upload is under way and its outcome arrives through status(); any other
      // immediate result ends the session here.
      error = _platform.getNetwork().upload(this);
    } else {
      error = CheckinUtils.Error.ERROR_FAIL;
    }
    Log.d("CWCheckin", "BcsCore.doCallHomeCore.upload : " + error);
    if (error != CheckinUtils.Error.ERROR_OK) {
      cleanupCallHome(error);
    }
  }

  /**
   * Must run while _request is set: the id and count are read before the session is released and
   * reported to the platform and the check-in log.
   */
  private void cleanupCallHome(CheckinUtils.Error error) {
    final int id = _request.getId();
    final int count = _request.getCount();
    _request = null;
    _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, error);
    Checkin.logEvent(_platform.getAppContext().getContentResolver(), error == CheckinUtils.Error.ERROR_OK
        ? "CHECKIN_SUCCESS" : "CHECKIN_FAILURE", "call home count = " + count);
  }

  /**
   * Data sources are reconfigured only when the refreshed config reports a change.
   */
  private void doConfig(int id) {
    _platform.getConfig().update();
    if (_platform.getConfig().updatedConfig()) {
      final IBcsDS[] dss = _platform.getDataSources();
      for (IBcsDS ds : dss)
        ds.configure(_platform.getConfig());
    }
  }

  private void doPeriodic(int id) {
    final IBcsDS[] dss = _platform.getDataSources();
    for (IBcsDS ds : dss)
      ds.update(_platform.getConfig());

    DataUsageUtils.checkinStats(_platform.getAppContext());
  }

  // Check if we already exceeded maximum number of checkins for one hour
  // if not, return false. If yes, return true
  private boolean maxCheckinsPerHourExceeded() {
    // The window is fixed, starting at the stored start time, not sliding. Math.abs makes a start
    // time more than an hour in the future, such as after a clock change, also reset the window.
    // Example: start t, now t+1,800,000 ms, 5 check-ins with a cap of 5 gives true.
    long currentTime = System.currentTimeMillis();

    final long limitRulePeriod = 3600 * 1000; // 1 hr
    long limitStart = _platform.getConfig().maxCheckinCounterStartTime();
    if (Math.abs(currentTime - limitStart) > limitRulePeriod) {
      // the hour has passed... reset the counter start time and the checkin count
      _platform.getConfig().updateMaxCheckinCounterStartTime(currentTime);
      _platform.getConfig().resetCheckinsForLastHour();
      return false;
    } else {
      if (_platform.getConfig().checkinsInLastHour() >= _platform.getConfig().maxCheckinsPerHour()) {
        return true;
      }
      return false;
    }
  }

  private void doProfileUpdate(int id) {
    final IBcsDS[] dss = _platform.getDataSources();
    for (IBcsDS ds : dss)
      ds.configure(_platform.getConfig());
  }

  /**
   * Runs only if the session uploaded at least once. The current software version, network
   * metadata and device properties are stored as the last check-in's values, and the software
   * change time is reset to 0. If any of the three is null or empty, none of them is stored.
   */
  private void onCheckinIsDone() {
    // update sw version, metadata and devprops .. infer this from the number of successfully uploaded checkins
    if (_request != null && _request.getCount() > 0) {
      final String version = _platform.getConfig().getSwVersion();

      final String metadata = _platform.getNetwork().getMetadataJSON();
      final String devInfo = _platform.getNetwork().getDeviceProperties();

      if (version == null || version.length() == 0 || metadata == null || metadata.length() == 0 || devInfo == null
          || devInfo.length() == 0) {
        Log.e("CWCheckin",
            "BcsCore.onCheckinIsDone() getting bad values for metadata, devInfo or version. bailing out!");
        return;
      }

      Log.d("CWCheckin", "BcsCore.onCheckinIsDone - storing the version, metadata and deviceInfo");
      _platform.getConfig().updateLastCheckinSwVersion(version);
      _platform.getConfig().updateLastCheckinMetadata(metadata);
      _platform.getConfig().updateLastCheckinDevProps(devInfo);
      Log.d("CWCheckin", "BcsMMApiWSGpb() updated lastCheckinSwVersion to : " + version);
      _platform.getConfig().updateSWChangeTime(0L);
    }

  }

  /**
   * Adds the bytes just uploaded to the stored counter, only when off wifi with the rule enabled:
   * for example, 5000 stored plus 2000 gives 7000.
   */
  private void onUploadSuccess(int uploadedSize) {
    int currentUploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
    boolean isLimitRuleEnabled = _platform.getConfig().uploadLimitRuleEnabled();

    if (_platform.getNetworkState().isWifiConnected()) {
      // on Wifi the limit rule is not applied
      Log.d("CWCheckin", "BcsCore.onUploadSuccess, WiFi is on, Checkin limit rule is not applied.");
      return;
    } else if (isLimitRuleEnabled) {
      int finalUploadSize = currentUploadedSize + uploadedSize;
      _platform.getConfig().updateUploadLimitCurrentUploadedSize(finalUploadSize);
      _platform.getConfig().update();
    }
  }

  private boolean limitRuleExceeded() {
    boolean exceeded = false;

    int uploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
    long currentTime = System.currentTimeMillis();

    long limitRuleStartTime = _platform.getConfig().uploadLimitRuleStartTime();
    int limitRuleSize = _platform.getConfig().uploadLimitRuleSize();
    int rulePeriod = _platform.getConfig().uploadLimitRulePeriod();
    // The period is configured in days, and the 24L keeps the product in long arithmetic: 7 days
    // gives 604,800,000 ms.
    final long limitRulePeriod = rulePeriod * 24L * 3600 * 1000;

    // An expired window resets the start time and the counter and reports not exceeded, even if
    // the old counter was over the limit; within the window, the limit is exceeded only when the
    // counter is strictly greater than the size.
    if (Math.abs(currentTime - limitRuleStartTime) > limitRulePeriod) {
      // we have exceeded rule period... reset limitstart and currentUploadedSize
      limitRuleStartTime = currentTime;
      _platform.getConfig().updateUploadLimitStartTime(limitRuleStartTime);
      _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
      _platform.getConfig().update();
    } else {
      if (uploadedSize > limitRuleSize) {
        exceeded = true;
      }
    }

    return exceeded;
  }

}
