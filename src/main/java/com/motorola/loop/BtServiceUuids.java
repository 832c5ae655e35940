/*
 * Names the classic Bluetooth service UUIDs as public constants. getUuidName maps a UUID back to
 * the name of the matching constant by reading this class's public fields through reflection.
 */
package com.motorola.loop;

import android.os.ParcelUuid;

import java.lang.reflect.Field;

/** Classic Bluetooth (SDP) service UUIDs and lookup of their names. */
public final class BtServiceUuids {

    // Standard profiles: 16-bit assigned numbers in the Bluetooth base UUID.
    public static final ParcelUuid Serial_Port = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid OBEX_Object_Push = ParcelUuid.fromString("00001105-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Headset = ParcelUuid.fromString("00001108-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Audio_Source = ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Audio_Sink = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid AV_Remote_Control_Target = ParcelUuid.fromString("0000110c-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Advanced_Audio_Distribution = ParcelUuid.fromString("0000110d-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid AV_Remote_Control = ParcelUuid.fromString("0000110e-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Headset_Audio_Gateway = ParcelUuid.fromString("00001112-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid PANU = ParcelUuid.fromString("00001115-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid NAP = ParcelUuid.fromString("00001116-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Handsfree = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Handsfree_Audio_Gateway = ParcelUuid.fromString("0000111f-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Human_Interface_Device = ParcelUuid.fromString("00001124-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Phonebook_Access_Server = ParcelUuid.fromString("0000112f-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Message_Access_Server = ParcelUuid.fromString("00001132-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid PnP_Information = ParcelUuid.fromString("00001200-0000-1000-8000-00805f9b34fb");

    // Vendor services that GaiaLink connects to.
    public static final ParcelUuid GAIA = ParcelUuid.fromString("00001107-d102-11e1-9b23-00025b00a5a5");
    /**
     * As with the profiles above, the field name is what getUuidName returns for this UUID, so
     * renaming a constant changes that text.
     */
    public static final ParcelUuid MOTP = ParcelUuid.fromString("80001601-3c4f-44be-b5f3-e302e1f59da9");

    private BtServiceUuids() {
        // No instances.
    }

    /**
     * The name of the first public field equal to the UUID, as in BleServiceUuids. A null UUID
     * returns "null", and an unknown UUID returns its usual string form.
     */
    public static String getUuidName(ParcelUuid uuid) {
        // String concatenation gives "null" for a null uuid and uuid.toString() otherwise; this is
        // the fallback in both cases.
        String uuidName = "" + uuid;
        if (uuid != null) {
            // getFields returns only public fields, and Java does not fix their order. Every
            // public field here is a distinct static ParcelUuid, so at most one can match.
            for (Field field : BtServiceUuids.class.getFields()) {
                // get declares IllegalAccessException; a field that cannot be read is passed over
                // and the search goes on.
                try {
                    // Static fields are read with a null instance. equals compares UUID values
                    // rather than identity, so a ParcelUuid built elsewhere from the same string
                    // matches.
                    if (uuid.equals(field.get(null))) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    // keep looking
                }
            }
        }
        // Reached when uuid is null or no constant equals it.
        return uuidName;
    }
}
