/*
 * Reads queued events and accumulated stats from the Checkin content provider and turns them into
 * protobuf lists for upload, then removes what was sent: events by deleting rows up to a date,
 * stats by inserting negated amounts. Before each collection, update pushes fresh device data into
 * the same provider. That data is the elapsed real and uptime deltas as stats, kernel event-log
 * entries written since the last run, a device-properties event and a root-status attribute event.
 * configure stores the active config and copies its limits and tag lists into provider properties.
 * The stored config gates stats, stat clearing and kernel logging through its reportMiscLogs and
 * reportKernelLogs flags.
 */
package com.motorola.checkin.uploader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.EventLog;

import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BcsDS implementation backed by the Checkin content provider.
 */
class BcsDSCheckin extends BcsDSBase {

    private IBcsPlatform _platform;
    private IBcsPlatform.Logger Log;
    private final Context _context;
    /**
     * Volatile so a config swapped in by configure is visible to methods running on other threads;
     * stats, clearStats, logKernelEvents and the upload-limit event all read it at call time.
     */
    private volatile IBcsConfig _config;
    
    /**
     * Converts the raw persist.qe system property into the short code reported as RTST; a value
     * not listed here is reported as "unavailable " followed by the raw value, so "qe 1/0" becomes
     * "3" while "qe 3/0" becomes "unavailable qe 3/0".
     */
    private static final Map<String, String> deviceStatusRootMap = new HashMap<String, String>() {
        {
            put("qe 0/0", "1");
            put("qe 0/1", "2");
            put("qe 1/0", "3");
            put("qe 1/1", "4");
            put("qe 2/0", "5");
            put("qe 2/1", "6");
        }
    };

    //Anchored times to calculate the diff
    private long _realtime = SystemClock.elapsedRealtime();
    /**
     * Both anchors are taken at construction and advanced by updateUptime after each report, so
     * each report carries only the time passed since the previous one.
     */
    private long _uptime = SystemClock.uptimeMillis();

    /**
     * Config, logger and app context are taken from the platform once; only the config can later
     * be replaced, through configure.
     */
    public BcsDSCheckin(IBcsPlatform platform) {
        _platform = platform;
        _config = platform.getConfig();
        Log = platform.getLogger();
        _context = platform.getAppContext();
    }

    /**
     * Only UPLOAD_LIMIT is handled: it publishes the upload-limit event to the provider and also
     * returns it, together with a device-properties event, built in memory. Any other type returns
     * null.
     */
    @Override
    public IBcsDS.IEventList events(BcsCore.SpecialCheckinType ciType) {
        IBcsDS.IEventList eList = null;
        switch (ciType) {
            case UPLOAD_LIMIT:
                logUploadLimitEvent();
                eList = getUploadLimitRuleEvents();
                break;
            default :
                break;
        }
        return eList;
    }

    /**
     * Walks events in date order and builds up to nEvents in-range events, stopping once the
     * summed value lengths reach sizeInChars. The size check runs before each row, so the last
     * event may overshoot: with sizeInChars 100 and values of 60 and 50 characters, both are added
     * and the total ends at 110. Returns null if the query or any row read throws, and the cursor
     * is closed in every case.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IBcsDS.IEventList events(long nEvents, long sizeInChars, long tStart, long tEnd) {
        BcsDSBase.EventList eList = null;
        Cursor c = null;
        try {
            ContentResolver cr = _context.getContentResolver();
            c = cr.query(Checkin.Events.CONTENT_URI, null, null, null, "date");
            int tag = c.getColumnIndex("tag");
            int value = c.getColumnIndex("value");
            int date = c.getColumnIndex("date");
            int priv = c.getColumnIndex("privacy");

            int nchars = 0;
            long lastValidEntryTime = 0;
            eList = new BcsDSBase.EventList(tStart, tEnd);
            // Conditions are tested left to right, so moveToNext is only called while both limits
            // still allow another event.
            while ((nEvents-- > 0) && (nchars < sizeInChars) && c.moveToNext()) {
                long timevalue = c.getLong(date);
                // inRange comes from the base list built with tStart and tEnd; rows outside it are
                // skipped but the cursor keeps scanning later rows.
                if (eList.inRange(timevalue)) {
                    lastValidEntryTime = timevalue;
                    CheckinProtocol.Event.Builder eb = CheckinProtocol.Event.newBuilder();
                    eb.setTag(c.getString(tag));
                    String valtext = c.getString(value);
                    // Only the value text counts toward sizeInChars; tag length is not included.
                    nchars += valtext.length();
                    eb.setValue(valtext);
                    eb.setTime(lastValidEntryTime);
                    long pBitField = c.getLong(priv);
                    eb.setPrivacy(pBitField);
                    eList.add (eb.build());
                } else {
                    //Out-of-range events don't count toward the limit
                    nEvents++;
                }
            }
            Log.i("CWCheckin", "BcsDSCheckin.events found events " + eList.events().size());
        } catch (Exception e) {
            Log.wtf("CWCheckin", "BcsDSCheckin.events failed", e);
            eList = null;
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return (IBcsDS.IEventList)eList;
    }

    /**
     * Removes every event dated at or before maxDate; failures are only logged, so undeleted rows
     * stay in the provider and can be returned again by the next events call.
     */
    @Override
    public void clearEvents(long maxDate) {
        try {
            ContentResolver cr = _context.getContentResolver();
            cr.delete(Checkin.Events.CONTENT_URI, "date<=?", new String[] { Long.toString(maxDate) });
        } catch (Exception e) {
            Log.wtf("CWCheckin", "BcsDSCheckin.clearEvents failed", e);
        }
    }

    /**
     * Returns an empty list, not null, when misc logging is disabled, and null only when the query
     * or a row read throws.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IBcsDS.IStatList stats() {
        BcsDSBase.StatList sList = null;
        Cursor c = null;
        // Kept apart from sList so the list is discarded only after the cursor has been closed in
        // finally.
        boolean success = true;
        try {
            ContentResolver cr = _context.getContentResolver();
            sList = new BcsDSBase.StatList();

            //Check privacy status
            if(!_config.reportMiscLogs()) {
                //Privacy is enabled, return empty list
                Log.d("CWCheckin", "BcsDSCheckin.stats Misc Logging disabled.");
            } else {
                c = cr.query(Checkin.Stats.CONTENT_URI, null, null, null, "tag");
                int tag = c.getColumnIndex("tag");
                int count = c.getColumnIndex("count");
                int sum1 = c.getColumnIndex("sum");
                while (c.moveToNext()) {
                    CheckinProtocol.Stat.Builder sb = CheckinProtocol.Stat.newBuilder();
                    sb.setTag(c.getString(tag));
                    sb.setCount(c.getInt(count));
                    sb.setSum(c.getLong(sum1));
                    sList.addStat (sb.build());
                }
            }
        } catch (Exception e) {
            Log.wtf("CWCheckin", "BcsDSCheckin.stats failed", e);
            success = false;
        } finally {
            if(c != null) {
                c.close();
            }
        }
        if(!success) {
            sList = null;
        }
        return (IBcsDS.IStatList)sList;
    }

    /**
     * Returns without writing for a null list, for disabled misc logging (matching stats, which
     * then returns nothing to clear) or for an empty stat list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void clearStats(IBcsDS.IStatList steal) {
        if(steal == null) {
            return;
        }
        if(!_config.reportMiscLogs()) {
            Log.d("CWCheckin", "BcsDSCheckin.clearStats Reporting of misc logs disabled. Not clearing stats");
            return;
        }
        List<CheckinProtocol.Stat> lProtoStats = steal.stats();
        if (lProtoStats == null || lProtoStats.isEmpty()) {
            return;
        }

        try {
            // All rows are built before the single bulkInsert, so a failure while building leaves
            // the provider untouched.
            ContentValues[] cv = new ContentValues[lProtoStats.size()];
            int i = 0;
            for (CheckinProtocol.Stat next : lProtoStats) {
                ContentValues cvTmp = new ContentValues();
                cvTmp.put("tag", next.getTag());
                // setting negative values so as to do in a single call and not
                // separate calls for tag,timestamp,etc
                cvTmp.put("count", -next.getCount());
                // Amounts come from the uploaded snapshot, so a stat sent with count 5 and sum 120
                // is written as -5 and -120.0; sum is stored as a double.
                cvTmp.put("sum", (double) -next.getSum());
                cv[i++] = cvTmp;
            }
            ContentResolver cr = _context.getContentResolver();
            cr.bulkInsert(Checkin.Stats.CONTENT_URI, cv);
        } catch (Exception e) {
            Log.wtf("CWCheckin", "BcsDSCheckin.clearStats failed", e);
        }
    }

    /**
     * Order is time deltas, then kernel events, then property events. The tag list and sentinel
     * come from the passed config, while the kernel-logging switch is read from the stored
     * _config.
     */
    @Override
    public void update(IBcsConfig config) {
        updateUptime();
        logKernelEvents(config.kernelEventTagsToLog(), config.tagsSentinel());
        logProperties();
    }

    @Override
    public String toString() {
        return "BcsDSCheckin";
    }

    /**
     * Updates the uptime and the real time of the device. This is done by
     * recording the diffs since the last recording.
     */

    private void updateUptime() {
        // realtime and uptime are being measured as seconds
        try {
            // Elapsed milliseconds since the anchors, narrowed to int; for example an anchor of
            // 10,000 and a current value of 25,500 give 15,500, reported as 15.5 seconds.
            int realtime = (int) (SystemClock.elapsedRealtime() - _realtime);
            int uptime = (int) (SystemClock.uptimeMillis() - _uptime);
            ContentResolver cr = _context.getContentResolver();
            Checkin.updateStats(cr, Checkin.Stats.Tag.ELAPSED_REALTIME_SEC, 0,
                    ((double) realtime) / 1000.0);
            Checkin.updateStats(cr, Checkin.Stats.Tag.ELAPSED_UPTIME_SEC, 0,
                    ((double) uptime) / 1000.0);
            // Anchors move forward by exactly the amount reported and only after both writes
            // return; a throw before this point leaves them unchanged, so that interval is
            // measured again on the next call.
            _realtime += (long) realtime;
            _uptime += (long) uptime;
        } catch (Exception e) {
            Log.w("CWCheckin", "BcsDSCheckin.updateUptime failed", e);
        }
    }

    /**
     * Replaces the stored config first so later reads see it, then copies the event limit, log
     * level, tag lists and privacy bit field into provider properties as strings.
     */
    @Override
    public void configure(IBcsConfig config) {
        _config = config;
        set(Checkin.Properties.Tag.EVENT_LIMIT, Integer.toString(config.events()));
        set(Checkin.Properties.Tag.LOG_LEVEL, Integer.toString(config.logLevel()));
        set(Checkin.Properties.Tag.PROCESS_TAGS, config.processTagsToLog());
        set(Checkin.Properties.Tag.EVENT_TAGS, config.checkinEventTagsToLog());
        set(Checkin.Properties.Tag.PRIV_BITFIELD, String.valueOf(config.getPrivacyBitField()));
    }

    /**
     * Writes one provider property and logs it; the result is always true.
     */
    private boolean set(Checkin.Properties.Tag name, String value) {
        Log.d("CWCheckin", String.format("BcsDSCheckin:set Tag: %s, Value: %s",
                name.toString(), value));
        Checkin.setProperty(_context.getContentResolver(), name, value);
        return true;
    }

    /**
     * Copies kernel event-log entries into the provider once by bracketing them with sentinel
     * events. A new sentinel carrying the current time is written, then events for the given tags
     * are read in log order. An older sentinel marks the end of a previous run, so anything
     * collected before it is dropped, and reaching the sentinel with this run's timestamp ends the
     * scan. For a log of A, S(old), B, C, S(now), only B and C are inserted; sentinels are
     * recognised only if sentinelTag is among the tags read.
     */
    private void logKernelEvents(int[] tags, int sentinelTag) {
        if (tags == null) {
            Log.e("CWCheckin", "no tags to log for kernal events");
            return;
        }

        try {
            if(_config.reportKernelLogs()) {

                long now = System.currentTimeMillis();
                EventLog.writeEvent(sentinelTag, now);

                ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
                EventLog.readEvents(tags, events);
                Log.v("CWCheckin", "BcsDSCheckin.logKernelEvents: found events : "
                        + events.size());

                ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
                for(EventLog.Event event : events) {
                    int eventTag = event.getTag();
                    if (eventTag == sentinelTag) {
                        Object eventData = event.getData();
                        // now is boxed to a Long for equals, so only a sentinel whose data is that
                        // exact Long value stops the loop; events logged after it are left for the
                        // next run.
                        if(eventData != null && eventData.equals(now)) {
                            break;
                        }
                        Log.v("CWCheckin", "BcsDSCheckin.logKernelEvents: tossing events already logged "
                                + cvs.size());
                        cvs.clear();
                    } else {
                        // Unknown tag numbers fall back to the decimal tag as the name.
                        String kernelEventName = EventLog.getTagName(eventTag);
                        if (kernelEventName == null) {
                            kernelEventName = Integer.toString(eventTag);
                        }
                        Log.v("CWCheckin", "BcsDSCheckin.logKernelEvents: logging event " + kernelEventName);
                        ContentValues cv = new ContentValues();
                        cv.put("tag", kernelEventName);
                        // Event time is in nanoseconds; dividing by 1,000,000 gives the
                        // millisecond date that events later reads back.
                        cv.put("date", event.getTimeNanos() / 1000000);

                        Object eventData = event.getData();

                        // Events without data get no value column.
                        if (eventData != null) {
                            StringBuilder buff = new StringBuilder();
                            formatKernelEvent(eventData, buff);
                            cv.put("value", buff.toString());
                        }
                        cvs.add(cv);
                    }
                }

                Uri.Builder bldr = Checkin.Events.CONTENT_URI.buildUpon();
                bldr.appendQueryParameter("tagType", "kernelEventTags");
                ContentResolver cr = _context.getContentResolver();
                // An empty batch is still sent when no new events were found.
                cr.bulkInsert(bldr.build(), cvs.toArray(new ContentValues[0]));
            } else {
                Log.d("CWCheckin", "BcsDSCheckin.logKernelEvents: Reporting of kernel logs is disabled");
            }
        } catch (Exception ioe) {
            Log.wtf("CWCheckin", "BcsDSCheckin.logKernelEvents", ioe);
        }
    }

    /**
     * Renders event data recursively: arrays become bracketed comma-separated lists, numbers are
     * written bare, anything else is quoted, and null elements appear as null. For example {5,
     * "up", {1, 2}} becomes [5,"up",[1,2]]. A thrown exception is logged and leaves whatever was
     * already appended.
     */
    private void formatKernelEvent(Object eventData, StringBuilder buff) {
        try {
            if (eventData == null) {
                buff.append("null");
            } else if (eventData instanceof Object[]) {
                Object[] list = (Object[]) eventData;
                buff.append("[");
                for (int index = 0; index < list.length; index++) {
                    if (index > 0) {
                        buff.append(",");
                    }
                    formatKernelEvent(list[index], buff);
                }
                buff.append("]");
            } else if (eventData instanceof Number) {
                buff.append(eventData.toString());
            } else {
                buff.append("\"");
                buff.append(eventData.toString());
                buff.append("\"");
            }
        } catch (Exception ioe) {
            Log.wtf("CWCheckin", "BcsDSCheckin.formatKernelEvent", ioe);
        }
    }

    /**
     * Publishes the platform's device properties, skipped with an error log when none are
     * available. It then publishes a DEV_ATTRIBS event whose RTST value is the mapped root status:
     * fixed text when the property is missing or empty, or "unavailable " plus the raw value when
     * it is not in the map.
     */
    private void logProperties() {
        String propToLog = _platform.getDeviceProperties();
        if (propToLog != null) {
            Checkin.logEvent(_platform.getAppContext()
                    .getContentResolver(), "DEVICE_PROPERTIES", propToLog);
        } else {
            Log.e("CWCheckin", "BcsDSCheckin.logProperties() failed to log DEVICE_PROPERTIES event!");
        }

        String rootStatus = FrameworkDeps.getPropertyFromSystem("persist.qe");
        String rootStatustoReport = "";
        if (TextUtils.isEmpty(rootStatus)) {
            rootStatustoReport = "unavailable in system properties";
            Log.e("CWCheckin", "BcsDSCheckin.logProperties: root status from persist.qe is null or empty");
        } else {
            Log.i("CWCheckin", "BcsDSCheckin.logProperties: root status from persist.qe is"+ rootStatus);
            rootStatustoReport = deviceStatusRootMap.get(rootStatus);
            if (rootStatustoReport == null) {
                // This could be because the "qe" of property is not in the right format expected
                rootStatustoReport = "unavailable " + rootStatus;
            }
        }

        CheckinEventWrapper cew;
        try {
            cew = new CheckinEventWrapper("DEV_ATTRIBS", "SW", "1.0.0", System
                    .currentTimeMillis());
            cew.setValue("RTST", rootStatustoReport);
            // Publish failures are logged and not rethrown, so they never propagate out of update.
            cew.publish(_context.getContentResolver());
        } catch (IllegalArgumentException e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        } catch (Exception e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        }
    }

    /**
     * Logs the upload limit for current rule
     */
    private void logUploadLimitEvent() {
        CheckinEventWrapper cew;
        try {
            cew = newUploadLimitEvent();
            cew.publish(_context.getContentResolver());
        } catch (IllegalArgumentException e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        } catch (Exception e) {
            Log.e("CWCheckin", "Cannot publish event ", e);
        }
    }

    /**
     * A wrapper object for upload limit information
     * @return checkin event data
     */
    private CheckinEventWrapper newUploadLimitEvent() {
        long t = System.currentTimeMillis();
        // Named after the UPLOAD_LIMIT type; slots 1 to 3 hold the rule period, rule size and size
        // already uploaded, read from the current config at call time.
        CheckinEventWrapper cew = new CheckinEventWrapper(BcsCore.SpecialCheckinType.UPLOAD_LIMIT.toString(),
                                "rule", "1.0", t);
        cew.setValue(1, _config.uploadLimitRulePeriod());
        cew.setValue(2, _config.uploadLimitRuleSize());
        cew.setValue(3, _config.uploadLimitCurrentUploadedSize());
        return cew;
    }

    /**
     * Generates checkin events for special checkins upload limit and device properties
     * @return IEventList with the special checkin events
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private IBcsDS.IEventList getUploadLimitRuleEvents() {
        BcsDSBase.EventList eList = null;
        // A null from getDeviceProperties makes the protobuf setter below throw, which the catch
        // turns into a null result.
        String propToLog = _platform.getDeviceProperties();
        long currentTime = System.currentTimeMillis();
        try {
            // The 0 to 0 range is only passed to the constructor; both events are added directly
            // and share currentTime.
            eList = new BcsDSBase.EventList(0, 0);
            //Add device properties
            CheckinProtocol.Event.Builder eb = CheckinProtocol.Event.newBuilder();
            eb.setTag("DEVICE_PROPERTIES");
            eb.setValue(propToLog);
            eb.setTime(currentTime);
            eList.add(eb.build());

            //Add upload limit
            eb = CheckinProtocol.Event.newBuilder();
            eb.setTag(BcsCore.SpecialCheckinType.UPLOAD_LIMIT.toString());
            CheckinEventWrapper cew = newUploadLimitEvent();
            // The serialized wrapper is stored as text in the event value, so the returned event
            // carries the same fields that logUploadLimitEvent publishes.
            eb.setValue(cew.serializeEvent().toString());
            eb.setTime(currentTime);
            eList.add(eb.build());
            Log.d("CWCheckin", "BcsDSCheckin.getUploadLimitRuleEvents() - found events total: "
                    + eList.events().size());
        } catch (Exception e) {
            Log.wtf("CWCheckin", "BcsDSCheckin.getUploadLimitRuleEvents() failed", e);
            eList = null;
        }
        return (IBcsDS.IEventList)eList;
    }
}
