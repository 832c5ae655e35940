/*
 * Builds GAIA frames as byte arrays and formats bytes and 16-bit words as fixed-width uppercase
 * hex strings.
 */
package com.motorola.loop.bluetooth.gaia;

import java.io.IOException;

public class Gaia {

    /**
     * Frame layout is 0xff, version 1, flags, payload length, then vendor and command ids as
     * big-endian 16-bit pairs, then the payload, then a check byte only when bit 0 of flags is
     * set.
     */
    public static byte[] frame(final int vendor_id, final int command_id, final byte[] payload, final int payload_length, final byte flags) throws IOException {

        // The length must fit the one-byte field at index 3; only lengths from 0 to 254 pass.
        if (payload_length > 0xfe) {
            throw new IOException("GAIA frame full");
        }

        final boolean use_check = 0 != (flags & 0x01);
        // Example: 3 payload bytes with the check bit set gives 8 + 3 + 1 = 12 bytes.
        final int packet_length = 8 + payload_length + (use_check ? 1 : 0);
        final byte[] buffer = new byte[packet_length];

        buffer[0] = (byte) 0xff;    // SOF
        buffer[1] = 1;              // Version

        buffer[2] = flags;
        buffer[3] = (byte)payload_length;

        // Vendor
        buffer[4] = (byte)(vendor_id >> 8);
        buffer[5] = (byte)vendor_id;

        // command Id
        buffer[6] = (byte)(command_id >> 8);
        buffer[7] = (byte)command_id;

        // payload must hold at least payload_length bytes, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int idx = 0; idx < payload_length; idx++) {
            buffer[idx + 8] = payload[idx];
        }

        // checksum is an XOR of all the bytes of the packet including the start of frame byte
        if (use_check) {
            byte check = 0;
            // Stops before the last slot, which then receives the result.
            for (int idx=0; idx<packet_length-1; idx++) {
                check = (byte)(check ^ buffer[idx]);
            }
            buffer[packet_length - 1] = check;
        }

        return buffer;
    }

    public static byte[] frame(final int vendor_id, final int commandId, final byte[] payload, final int payload_length) throws IOException {
        return frame(vendor_id, commandId, payload, payload_length, (byte) 0);
    }

    public static String hexb(final byte b) {
        return String.format("%02X", (b & 0xff));
    }

    /**
     * Masks to 16 bits, so hexw(-1) gives "FFFF".
     */
    public static String hexw(final int b) {
        return String.format("%04X", (b & 0xffff));
    }
}
