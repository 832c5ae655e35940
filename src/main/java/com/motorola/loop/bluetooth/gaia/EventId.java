/*
 * Maps numeric event ids to named events; each constant carries its wire id, and valueOf(int)
 * finds the constant for a received number.
 */
package com.motorola.loop.bluetooth.gaia;

public enum EventId {
    START (0),
    RSSI_LOW_THRESHOLD (1),             // rssi went low
    RSSI_HIGH_THRESHOLD (2),            // rssi went high
    BATTERY_LOW_THRESHOLD (3),
    BATTERY_HIGH_THRESHOLD (4),
    DEVICE_STATE_CHANGED (5),
    PIO_CHANGED (6),
    DEBUG_MESSAGE (7),
    BATTERY_CHARGED (8),
    CHARGER_CONNECTION (9),
    CAPSENSE_UPDATE (10),
    USER_ACTION (11),
    SPEECH_RECOGNITION (12),
    AV_COMMAND (13),
    REMOTE_BATTERY_LEVEL (14),
    KEY (15),
    DFU_STATE (16),
    /**
     * Ids jump from 16 to 0x4f (79) here, so the table is not contiguous.
     */
    MOTO_OBJ_STATE (0x4f);

    final int mId;

    EventId (final int id) {
        this.mId = id;
    }

    /**
     * Linear scan over the constants; returns null for any id not listed.
     */
    public static EventId valueOf(final int status) {
        for (final EventId id : EventId.values()) {
            if (id.mId == status) {
                return id;
            }
        }
        return null;
    }
}
