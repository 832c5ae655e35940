/*
 * Holds constant UUIDs for GATT descriptors and maps a UUID back to its constant's name, using the
 * same reflective field scan as the characteristic table. It returns the UUID's string form when
 * nothing matches.
 */
package com.motorola.loop;

import java.lang.reflect.Field;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public final class BleDescriptorUuids {
    public static final UUID Characteristic_Extended_Properties = UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");
    public static final UUID Characteristic_User_Description = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public static final UUID Client_Characteristic_Configuration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID Server_Characteristic_Configuration = UUID.fromString("00002903-0000-1000-8000-00805f9b34fb");
    public static final UUID Characteristic_Presentation_Format = UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");
    public static final UUID Characteristic_Aggregate_Format = UUID.fromString("00002905-0000-1000-8000-00805f9b34fb");
    public static final UUID Valid_Range = UUID.fromString("00002906-0000-1000-8000-00805f9b34fb");
    public static final UUID External_Report_Reference = UUID.fromString("00002907-0000-1000-8000-00805f9b34fb");
    public static final UUID Report_Reference = UUID.fromString("00002908-0000-1000-8000-00805f9b34fb");

    private BleDescriptorUuids() { }

    /**
     * Scans public fields with getFields and compares each value by equals, returning the field
     * name on the first match. Renaming a constant therefore changes the text callers print.
     */
    public static String getUuidName(UUID uuid) {
        // A null input returns the string "null", since concatenation turns null into that text.
        // It also skips the scan, so equals is never called on null.
        if (uuid == null) return uuid + "";
        for (Field f: BleDescriptorUuids.class.getFields()) {
            try {
                if (uuid.equals(f.get(null))) return f.getName();
            } catch (IllegalAccessException ignore) {
            }
        }

        return uuid + "";
    }
}
