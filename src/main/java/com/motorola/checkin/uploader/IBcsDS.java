package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/**
 * A source of checkin data: events read by time range and size, stats, and the clean-up once they
 * have been uploaded.
 */
interface IBcsDS {

    interface IEventList {
        List<CheckinProtocol.Event> events();

        /** Time of the newest event in the list (the list's upper limit when it is empty). */
        long newest();

        void clearData();
    }

    interface IStatList {
        List<CheckinProtocol.Stat> stats();
    }

    /**
     * At most nEvents events dated tStart..tEnd (0 = open), oldest first, stopping once their
     * values reach sizeInChars; null on failure.
     */
    IEventList events(long nEvents, long sizeInChars, long tStart, long tEnd);

    /** The events of a special checkin, or null. */
    IEventList events(BcsCore.SpecialCheckinType ciType);

    /** Drops the events dated up to maxDate. */
    void clearEvents(long maxDate);

    IStatList stats();

    /** Takes the uploaded stats off the source's totals. */
    void clearStats(IStatList stats);

    /** Collects what the source gathers itself (before each checkin). */
    void update(IBcsConfig config);

    /** Applies a new configuration. */
    void configure(IBcsConfig config);
}
