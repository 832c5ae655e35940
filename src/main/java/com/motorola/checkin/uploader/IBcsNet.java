package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/**
 * The network side of a checkin: builds the upload from events and stats, then sends it; the
 * result comes back through IResultHandler.status.
 */
interface IBcsNet {

    interface IResultHandler {
        void status(CheckinUtils.Error error);
    }

    /** True once the device has the credentials an upload needs. */
    boolean hasCreds();

    /** Builds the payload of the next upload; false if there is nothing to send. */
    boolean marshalRequestData(List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats,
            boolean fastTracked);

    /** Size in bytes of the payload built by marshalRequestData. */
    long getCheckinPayloadSize();

    /**
     * Starts sending the payload. ERROR_OK means it is under way and handler.status will follow;
     * any other value means it was not started.
     */
    CheckinUtils.Error upload(IResultHandler handler);

    boolean inProgress();

    /** The device metadata (JSON) sent with each upload. */
    String getMetadataJSON();

    String getDeviceProperties();
}
