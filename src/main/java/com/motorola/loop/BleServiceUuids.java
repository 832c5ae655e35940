/*
 * Holds the UUIDs of GATT services as public static constants and turns a UUID back into the name
 * of the constant that holds it. The standard services use the Bluetooth base UUID, with the
 * 16-bit assigned number in the first group, such as 0000180f for Battery. The vendor services use
 * their own 128-bit UUIDs, and each _Flipped constant holds the byte-reversed form of its partner.
 * getUuidName finds names by reflection over the public fields, so a new constant added here can
 * be named with no other change.
 */
package com.motorola.loop;

import java.lang.reflect.Field;
import java.util.UUID;

/** BLE service UUIDs and lookup of their names. */
public final class BleServiceUuids {

    // Built-in GATT services.
    public static final UUID Alert_Notification = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
    public static final UUID Battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID Blood_Pressure = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    public static final UUID Current_Time = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Power = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Speed_and_Cadence = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID Device_Information = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID Generic_Access = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID Generic_Attribute = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static final UUID Glucose = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    public static final UUID Health_Thermometer = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID Heart_Rate = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID Human_Interface_Device = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final UUID Immediate_Alert = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID Link_Loss = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID Location_and_Navigation = UUID.fromString("00001819-0000-1000-8000-00805f9b34fb");
    public static final UUID Next_DST_Change = UUID.fromString("00001807-0000-1000-8000-00805f9b34fb");
    public static final UUID Phone_Alert_Status = UUID.fromString("0000180e-0000-1000-8000-00805f9b34fb");
    public static final UUID Reference_Time_Update = UUID.fromString("00001806-0000-1000-8000-00805f9b34fb");
    public static final UUID Running_Speed_and_Cadence = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    public static final UUID Scan_Parameters = UUID.fromString("00001813-0000-1000-8000-00805f9b34fb");
    public static final UUID Tx_Power = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");

    // Custom Motorola GATT services.
    public static final UUID Motorola_Find_Phone_Service = UUID.fromString("80000d10-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Settings_Service = UUID.fromString("80000d30-3c4f-44be-b5f3-e302e1f59da9");
    /**
     * Same 16 bytes as Motorola_Settings_Service in reverse order: 80 00 0d 30 ... 9d a9 read
     * backwards gives a9 9d ... 0d 00 80.
     */
    public static final UUID Motorola_Settings_Service_Flipped = UUID.fromString("a99df5e1-02e3-f3b5-be44-4f3c300d0080");
    public static final UUID Motorola_OTA_Service = UUID.fromString("80000d20-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_OTA_Service_Flipped = UUID.fromString("a99df5e1-02e3-f3b5-be44-4f3c200d0080");
    /**
     * Holds the same value as Motorola_Find_Phone_Service, so getUuidName may return either name
     * for that UUID.
     */
    public static final UUID Motorola_Ping_Something_Service_Probably = UUID.fromString("80000d10-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Ping_Something_Service_Probably_Flipped = UUID.fromString("a99df5e1-02e3-f3b5-be44-4f3c100d0080");

    private BleServiceUuids() {
        // No instances.
    }

    /**
     * Returns the name of the first public field whose value equals the UUID. With no match it
     * falls back to the UUID's text, and a null argument gives the text "null", because "" + null
     * concatenates that word.
     */
    public static String getUuidName(UUID uuid) {
        String uuidName = "" + uuid;
        if (uuid != null) {
            // getFields lists public fields in no set order, so when two constants hold the same
            // UUID, the returned name is whichever comes first in that list.
            for (Field field : BleServiceUuids.class.getFields()) {
                try {
                    if (uuid.equals(field.get(null))) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    // keep looking :-)
                }
            }
        }
        return uuidName;
    }
}
