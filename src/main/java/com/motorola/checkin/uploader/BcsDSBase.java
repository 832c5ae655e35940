/*
 * Provides a base for check-in data sources with ready-made event and stat containers. EventList
 * accepts only events whose time falls within its bounds, where 0 means unbounded, and it tracks
 * the newest accepted time. Callers pass that time back to the source to clear everything up to
 * it.
 */
package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.LinkedList;
import java.util.List;

/**
 * Generic base class for Checkin Data Sources see IBcsDS
 */
abstract class BcsDSBase implements IBcsDS {
  /**
   * generic event list
   */
  public static final class EventList implements IBcsDS.IEventList {
    private final long _lowerLimit;
    private final long _upperLimit;

    private final List<CheckinProtocol.Event> _events = new LinkedList<CheckinProtocol.Event>();
    private long _oldest = Long.MAX_VALUE;
    /**
     * Starts at 0, and add raises it to the newest accepted event time.
     */
    private long _newest = 0;

    public EventList(long lowerLimit, long upperLimit) {
      _lowerLimit = lowerLimit;
      _upperLimit = upperLimit;
    }

    @Override
    public List<CheckinProtocol.Event> events() {
      return _events;
    }

    @Override
    public long newest() {
      // An empty list reports its upper limit, so clearing up to newest() covers the whole read
      // window even when nothing was read: for example, upper limit 5000 with no events gives
      // 5000.
      return _events.isEmpty() ? _upperLimit : _newest;
    }

    @Override
    public void clearData() {
      // Only the list is emptied; afterwards newest() reports the upper limit again, because it
      // checks for emptiness first.
      _events.clear();
    }

    public boolean inRange(long time) {
      // Both bounds are inclusive: with 100 and 200, times 100 and 200 are accepted and 201 is
      // rejected.
      return (_lowerLimit == 0 || time >= _lowerLimit) && (_upperLimit == 0 || time <= _upperLimit);
    }

    public boolean add(CheckinProtocol.Event e) {
      final long time = e.getTime();
      if (!inRange(time)) return false;

      _events.add(e);

      if (time < _oldest) _oldest = time;
      if (time > _newest) _newest = time;

      return true;
    }
  }

  /**
   * generic stat list
   */
  public static final class StatList implements IBcsDS.IStatList {
    private final List<CheckinProtocol.Stat> _stats = new LinkedList<CheckinProtocol.Stat>();

    @Override
    public List<CheckinProtocol.Stat> stats() {
      return _stats;
    }

    /**
     * Accepts every stat unconditionally, so the result is always true.
     */
    public boolean addStat(CheckinProtocol.Stat s) {
      _stats.add(s);
      return true;
    }
  }
}
