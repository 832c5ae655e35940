package com.calterex.gaia.android.library;

import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.Gaia;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.bluetooth.gaia.KnownVendor;
import com.motorola.loop.bluetooth.gaia.Status;

import java.util.Arrays;

/**
 * One GAIA packet as received: 0xFF, version, flags, payload length, vendor (2 bytes), command id
 * (2 bytes, bit 15 set on acknowledgements), the payload, then an optional check byte. The byte
 * accessors index the payload: for an acknowledgement byte 0 is the status, for an event
 * notification byte 0 is the event id, and the data follows from index 1.
 */
public class GaiaCommand {
    private final int mVendorId;
    private final int mCommandId;
    private final byte[] mPayload;

    public GaiaCommand(byte[] packet, int length) {
        mVendorId = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
        mCommandId = ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
        int payloadLength = Math.max(0, Math.min(packet[3] & 0xFF, length - 8));
        mPayload = Arrays.copyOfRange(packet, 8, 8 + payloadLength);
    }

    public boolean isAcknowledgement() {
        return (mCommandId & 0x8000) != 0;
    }

    /**
     * The command without the acknowledgement bit; null when the vendor and id pair is unknown.
     */
    public KnownCommand getCommand() {
        return KnownCommand.valueOf(KnownVendor.valueOf(mVendorId), mCommandId & 0x7FFF);
    }

    /**
     * The status of an acknowledgement, from payload byte 0; null without a payload.
     */
    public Status getStatus() {
        return mPayload.length == 0 ? null : Status.valueOf(mPayload[0] & 0xFF);
    }

    /**
     * The event of an event notification, from payload byte 0; null for any other command.
     */
    public EventId getEventId() {
        KnownCommand command = getCommand();
        if (isAcknowledgement() || mPayload.length == 0
                || (command != KnownCommand.EventNotification && command != KnownCommand.MotoEventNotification)) {
            return null;
        }
        return EventId.valueOf(mPayload[0] & 0xFF);
    }

    /**
     * Payload byte i, or 0 past the end of the payload.
     */
    public byte getByte(int i) {
        return i >= 0 && i < mPayload.length ? mPayload[i] : 0;
    }

    /**
     * Unsigned big-endian 16-bit value at payload index i.
     */
    public int getShort(int i) {
        return ((getByte(i) & 0xFF) << 8) | (getByte(i + 1) & 0xFF);
    }

    /**
     * The first data value, after the status or event byte.
     */
    public int getShort() {
        return getShort(1);
    }

    public boolean getBoolean() {
        return getByte(1) != 0;
    }

    public byte[] getRawPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Gaia.hexw(mVendorId)).append(':').append(Gaia.hexw(mCommandId));
        sb.append(" (").append(getCommand()).append(isAcknowledgement() ? " ack" : "").append(")");
        for (byte b : mPayload) {
            sb.append(' ').append(Gaia.hexb(b));
        }
        return sb.toString();
    }
}
