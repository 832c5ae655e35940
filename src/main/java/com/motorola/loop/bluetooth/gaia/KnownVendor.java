/*
 * Maps vendor ids to named vendors, with lookup from a received number.
 */
package com.motorola.loop.bluetooth.gaia;

public enum KnownVendor {
    CSR(0x0a),
    Motorola(0x08),
    None(0x7FFE);

    public final int id;

    KnownVendor(final int id) {
        this.id = id;
    }

    /**
     * Returns null when no vendor has that id, e.g. 0x0b.
     */
    public static KnownVendor valueOf(final int status) {
        for (final KnownVendor s : KnownVendor.values()) {
            if (s.id == status) {
                return s;
            }
        }
        return null;
    }
}
