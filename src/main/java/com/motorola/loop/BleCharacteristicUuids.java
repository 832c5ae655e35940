/*
 * Holds constant UUIDs for GATT characteristics and maps any UUID back to the name of the constant
 * that holds it, for readable output. Each constant is parsed once when the class initializes.
 * getUuidName scans the public fields by reflection and compares values, so a new public static
 * UUID field here gets a printable name with no other change. The class has no state beyond these
 * constants and can't be instantiated. A UUID with no matching field comes back as its own string
 * form, and null comes back as "null".
 */
package com.motorola.loop;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * The annotation only quiets an IDE inspection about visibility and changes no behavior. The
 * members must stay public, because getUuidName only sees public fields.
 */
@SuppressWarnings("WeakerAccess")
public final class BleCharacteristicUuids {
    /**
     * The entries from here to Unread_Alert_Status share the suffix 0000-1000-8000-00805f9b34fb,
     * the Bluetooth base UUID form for 16-bit assigned numbers. They differ only in the four hex
     * digits after the leading zeros; for example, Battery_Level carries 2a19 in that slot. The
     * field name is exactly what getUuidName returns, so renaming a field changes its printed
     * output.
     */
    public static final UUID Alert_Category_ID = UUID.fromString("00002a43-0000-1000-8000-00805f9b34fb");
    public static final UUID Alert_Category_ID_Bit_Mask = UUID.fromString("00002a42-0000-1000-8000-00805f9b34fb");
    public static final UUID Alert_Level = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static final UUID Alert_Notification_Control_Point = UUID.fromString("00002a44-0000-1000-8000-00805f9b34fb");
    public static final UUID Alert_Status = UUID.fromString("00002a3f-0000-1000-8000-00805f9b34fb");
    public static final UUID Appearance = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    public static final UUID Battery_Level = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID Blood_Pressure_Feature = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");
    public static final UUID Blood_Pressure_Measurement = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    public static final UUID Body_Sensor_Location = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    public static final UUID Boot_Keyboard_Input_Report = UUID.fromString("00002a22-0000-1000-8000-00805f9b34fb");
    public static final UUID Boot_Keyboard_Output_Report = UUID.fromString("00002a32-0000-1000-8000-00805f9b34fb");
    public static final UUID Boot_Mouse_Input_Report = UUID.fromString("00002a33-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_Feature = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_Measurement = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    public static final UUID Current_Time = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Power_Control_Point = UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Power_Feature = UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Power_Measurement = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    public static final UUID Cycling_Power_Vector = UUID.fromString("00002a64-0000-1000-8000-00805f9b34fb");
    public static final UUID Date_Time = UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
    public static final UUID Day_Date_Time = UUID.fromString("00002a0a-0000-1000-8000-00805f9b34fb");
    public static final UUID Day_of_Week = UUID.fromString("00002a09-0000-1000-8000-00805f9b34fb");
    public static final UUID Device_Name = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID DST_Offset = UUID.fromString("00002a0d-0000-1000-8000-00805f9b34fb");
    public static final UUID Exact_Time_256 = UUID.fromString("00002a0c-0000-1000-8000-00805f9b34fb");
    public static final UUID Firmware_Revision_String = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID Glucose_Feature = UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
    public static final UUID Glucose_Measurement = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    public static final UUID Glucose_Measurement_Context = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
    public static final UUID Hardware_Revision_String = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID Heart_Rate_Control_Point = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    public static final UUID Heart_Rate_Measurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID HID_Control_Point = UUID.fromString("00002a4c-0000-1000-8000-00805f9b34fb");
    public static final UUID HID_Information = UUID.fromString("00002a4a-0000-1000-8000-00805f9b34fb");
    public static final UUID IEEE_11073_20601_Regulatory_Certification_Data_List = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    public static final UUID Intermediate_Cuff_Pressure = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");
    public static final UUID Intermediate_Temperature = UUID.fromString("00002a1e-0000-1000-8000-00805f9b34fb");
    public static final UUID LN_Control_Point = UUID.fromString("00002a6b-0000-1000-8000-00805f9b34fb");
    public static final UUID LN_Feature = UUID.fromString("00002a6a-0000-1000-8000-00805f9b34fb");
    public static final UUID Local_Time_Information = UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
    public static final UUID Location_and_Speed = UUID.fromString("00002a67-0000-1000-8000-00805f9b34fb");
    public static final UUID Manufacturer_Name_String = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID Measurement_Interval = UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");
    public static final UUID Model_Number_String = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID Navigation = UUID.fromString("00002a68-0000-1000-8000-00805f9b34fb");
    public static final UUID New_Alert = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    public static final UUID Peripheral_Preferred_Connection_Parameters = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");
    public static final UUID Peripheral_Privacy_Flag = UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
    public static final UUID PnP_ID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    public static final UUID Position_Quality = UUID.fromString("00002a69-0000-1000-8000-00805f9b34fb");
    public static final UUID Protocol_Mode = UUID.fromString("00002a4e-0000-1000-8000-00805f9b34fb");
    public static final UUID Reconnection_Address = UUID.fromString("00002a03-0000-1000-8000-00805f9b34fb");
    public static final UUID Record_Access_Control_Point = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    public static final UUID Reference_Time_Information = UUID.fromString("00002a14-0000-1000-8000-00805f9b34fb");
    public static final UUID Report = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
    public static final UUID Report_Map = UUID.fromString("00002a4b-0000-1000-8000-00805f9b34fb");
    public static final UUID Ringer_Control_Point = UUID.fromString("00002a40-0000-1000-8000-00805f9b34fb");
    public static final UUID Ringer_Setting = UUID.fromString("00002a41-0000-1000-8000-00805f9b34fb");
    public static final UUID RSC_Feature = UUID.fromString("00002a54-0000-1000-8000-00805f9b34fb");
    public static final UUID RSC_Measurement = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    public static final UUID SC_Control_Point = UUID.fromString("00002a55-0000-1000-8000-00805f9b34fb");
    public static final UUID Scan_Interval_Window = UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb");
    public static final UUID Scan_Refresh = UUID.fromString("00002a31-0000-1000-8000-00805f9b34fb");
    public static final UUID Sensor_Location = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb");
    public static final UUID Serial_Number_String = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID Service_Changed = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    public static final UUID Software_Revision_String = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID Supported_New_Alert_Category = UUID.fromString("00002a47-0000-1000-8000-00805f9b34fb");
    public static final UUID Supported_Unread_Alert_Category = UUID.fromString("00002a48-0000-1000-8000-00805f9b34fb");
    public static final UUID System_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID Temperature_Measurement = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID Temperature_Type = UUID.fromString("00002a1d-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_Accuracy = UUID.fromString("00002a12-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_Source = UUID.fromString("00002a13-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_Update_Control_Point = UUID.fromString("00002a16-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_Update_State = UUID.fromString("00002a17-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_with_DST = UUID.fromString("00002a11-0000-1000-8000-00805f9b34fb");
    public static final UUID Time_Zone = UUID.fromString("00002a0e-0000-1000-8000-00805f9b34fb");
    public static final UUID Tx_Power_Level = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID Unread_Alert_Status = UUID.fromString("00002a45-0000-1000-8000-00805f9b34fb");
    /**
     * The following entries share the custom suffix 3c4f-44be-b5f3-e302e1f59da9 and vary only in
     * the first group, so they sit outside the base range above. getUuidName treats them just like
     * the standard ones.
     */
    public static final UUID Motorola_Notification_Characteristic = UUID.fromString("80000d11-3c4f-44be-b5f3-e302e1f59da9");
    /**
     * The uppercase hex in this string and the next two doesn't matter. UUID.fromString accepts
     * either case and equals compares numeric values, so these match an equal UUID however it was
     * written, and toString prints them in lowercase.
     */
    public static final UUID Motorola_Owner_Characteristic = UUID.fromString("80000D12-3C4F-44BE-B5F3-E302E1F59DA9");
    public static final UUID Motorola_Powercycles_Characteristic = UUID.fromString("80000D13-3C4F-44BE-B5F3-E302E1F59DA9");
    public static final UUID Motorola_Connections_Characteristic = UUID.fromString("80000D14-3C4F-44BE-B5F3-E302E1F59DA9");
    public static final UUID Motorola_Settings_Support_Characteristic = UUID.fromString("80000d31-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Settings_Characteristic = UUID.fromString("80000d32-3c4f-44be-b5f3-e302e1f59da9");
    /**
     * Unlike its neighbours, this one uses the 16-bit base form above, with fed3 in the short
     * slot, so a lookup of that base-form UUID returns this name.
     */
    public static final UUID Motorola_Logd_Characteristic = UUID.fromString("0000fed3-0000-1000-8000-00805f9b34fb");
    public static final UUID Motorola_Peer_Device_Characteristic = UUID.fromString("80000d21-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Object_Version_Characteristic = UUID.fromString("80000d22-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Transfer_Characteristic = UUID.fromString("80000d23-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Update_Characteristic = UUID.fromString("80000d24-3c4f-44be-b5f3-e302e1f59da9");
    public static final UUID Motorola_Update_Status_Characteristic = UUID.fromString("80000d25-3c4f-44be-b5f3-e302e1f59da9");
    /**
     * The private constructor blocks instantiation, so all access goes through the static members.
     */
    private BleCharacteristicUuids() { }

    /**
     * Returns the name of the first public field of this class whose value equals the argument,
     * falling back to the UUID's own string. Each call walks every public field, so its cost grows
     * with the number of constants, and callers formatting many values pay that scan each time.
     */
    public static String getUuidName(UUID uuid) {
        // Guards the equals call below. Concatenating null with "" yields the four-character
        // string "null", so a null input returns "null" rather than throwing.
        if (uuid ==  null) return uuid + "";
        // getFields lists public fields only, including inherited ones, and its order is not
        // specified. If two constants ever held the same UUID, the name returned could be either
        // one.
        for (Field f: BleCharacteristicUuids.class.getFields()) {
            try {
                // Passing null to Field.get is how a static field is read. Every public field here
                // is a UUID, so equals only matches those. An exception for an inaccessible field
                // is swallowed, and the scan moves on to the next field.
                if (uuid.equals(f.get(null))) return f.getName();
            } catch (IllegalAccessException ignore) {
            }
        }

        // No field matched, so toString gives the 36-character lowercase hex form. An unknown UUID
        // therefore prints as itself and output stays readable.
        return uuid + "";
    }
}
