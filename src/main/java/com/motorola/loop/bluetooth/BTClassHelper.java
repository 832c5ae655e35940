/*
 * Turns Bluetooth values into readable text: class objects, device and service class codes, bond,
 * connection, device-type, GATT status and access codes, characteristic property and permission
 * bitmasks, arrays of service UUIDs, and a MAC address packed into a long. Every method is static
 * and keeps no state, so calls can happen in any order. The BluetoothClass overloads pull an int
 * from the object and hand it to the matching Integer overload, and serviceClassesToString walks
 * allServiceClasses and names each set service through serviceClassToString. The bitmask and list
 * methods join names with ", ". Null and unknown inputs are handled differently from method to
 * method, as noted below.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.motorola.loop.BtServiceUuids;

import java.util.Locale;

/**
 * Helper methods to convert bluetooth constant values to strings.
 */
public class BTClassHelper {

    /**
     * Services that serviceClassesToString checks, in the order it checks them. A service missing
     * from this array is never reported, and the order here is the order in which names appear in
     * the output.
     */
    public static final int[] allServiceClasses = new int[]{
            BluetoothClass.Service.AUDIO,
            BluetoothClass.Service.CAPTURE,
            BluetoothClass.Service.INFORMATION,
            BluetoothClass.Service.LIMITED_DISCOVERABILITY,
            BluetoothClass.Service.NETWORKING,
            BluetoothClass.Service.OBJECT_TRANSFER,
            BluetoothClass.Service.POSITIONING,
            BluetoothClass.Service.RENDER,
            BluetoothClass.Service.TELEPHONY
    };


    /**
     * A null class object gives a null result, not the text "null" that the Integer overload
     * returns for a null Integer, so callers must check for both.
     */
    public static String majorDeviceClassToString(BluetoothClass btClass) {
        if (btClass == null) {
            return null;
        }

        // getMajorDeviceClass returns an int, which is boxed to an Integer so the overload below
        // is chosen.
        return majorDeviceClassToString(btClass.getMajorDeviceClass());
    }

    /**
     * Gives the full constant name for a major device class, "null" for a null Integer, and null
     * for any value that matches no case.
     */
    public static String majorDeviceClassToString(Integer cls) {
        String out = null;

        // This check has to come before the switch, because switching on a null Integer unboxes it
        // and throws a NullPointerException.
        if (cls == null) {
            return "null";
        }

        // No default branch, so an unmatched value leaves out at null. For example, a code that
        // none of the eleven Major constants equals returns null rather than its number.
        switch (cls) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                out = "BluetoothClass.Device.Major.AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                out = "BluetoothClass.Device.Major.COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                out = "BluetoothClass.Device.Major.HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                out = "BluetoothClass.Device.Major.IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                out = "BluetoothClass.Device.Major.MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                out = "BluetoothClass.Device.Major.NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                out = "BluetoothClass.Device.Major.PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                out = "BluetoothClass.Device.Major.PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                out = "BluetoothClass.Device.Major.TOY";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                out = "BluetoothClass.Device.Major.UNCATEGORIZED";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                out = "BluetoothClass.Device.Major.WEARABLE";
                break;
        }

        return out;
    }

    /**
     * Same null rule as majorDeviceClassToString: a null object gives null, while a null Integer
     * in the overload gives "null".
     */
    public static String deviceClassToString(BluetoothClass btClass) {
        if (btClass == null) {
            return null;
        }

        // getDeviceClass returns the combined major and minor class bits, which the switch below
        // compares against the per-device constants.
        return deviceClassToString(btClass.getDeviceClass());
    }

    /**
     * Gives the full constant name for a device class, "null" for a null Integer, and null for any
     * code not listed, since out starts as null and there is no default.
     */
    public static String deviceClassToString(Integer cls) {
        String out = null;

        // Needed before the switch so that unboxing a null Integer cannot throw.
        if (cls == null){
            return "null";
        }

        // Only exact matches count: a code with extra bits set beyond one of these constants
        // matches no case and yields null.
        switch (cls) {
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                out = "BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                out = "BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                out = "BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                out = "BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                out = "BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                out = "BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                out = "BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                out = "BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                out = "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                out = "BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VCR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                out = "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                out = "BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                out = "BluetoothClass.Device.COMPUTER_DESKTOP";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                out = "BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                out = "BluetoothClass.Device.COMPUTER_LAPTOP";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                out = "BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                out = "BluetoothClass.Device.COMPUTER_SERVER";
                break;
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                out = "BluetoothClass.Device.COMPUTER_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                out = "BluetoothClass.Device.COMPUTER_WEARABLE";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                out = "BluetoothClass.Device.HEALTH_BLOOD_PRESSURE";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                out = "BluetoothClass.Device.HEALTH_DATA_DISPLAY";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                out = "BluetoothClass.Device.HEALTH_GLUCOSE";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                out = "BluetoothClass.Device.HEALTH_PULSE_OXIMETER";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                out = "BluetoothClass.Device.HEALTH_PULSE_RATE";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                out = "BluetoothClass.Device.HEALTH_THERMOMETER";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                out = "BluetoothClass.Device.HEALTH_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                out = "BluetoothClass.Device.HEALTH_WEIGHING";
                break;
            case BluetoothClass.Device.PHONE_CELLULAR:
                out = "BluetoothClass.Device.PHONE_CELLULAR";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                out = "BluetoothClass.Device.PHONE_CORDLESS";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                out = "BluetoothClass.Device.PHONE_ISDN";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                out = "BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                out = "BluetoothClass.Device.PHONE_SMART";
                break;
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                out = "BluetoothClass.Device.PHONE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                out = "BluetoothClass.Device.TOY_CONTROLLER";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                out = "BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE";
                break;
            case BluetoothClass.Device.TOY_GAME:
                out = "BluetoothClass.Device.TOY_GAME";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                out = "BluetoothClass.Device.TOY_ROBOT";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                out = "BluetoothClass.Device.TOY_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                out = "BluetoothClass.Device.TOY_VEHICLE";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                out = "BluetoothClass.Device.WEARABLE_GLASSES";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                out = "BluetoothClass.Device.WEARABLE_HELMET";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                out = "BluetoothClass.Device.WEARABLE_JACKET";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                out = "BluetoothClass.Device.WEARABLE_PAGER";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                out = "BluetoothClass.Device.WEARABLE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                out = "BluetoothClass.Device.WEARABLE_WRIST_WATCH";
                break;
        }

        return out;
    }

    /**
     * Lists every service from allServiceClasses that the class reports, joined with ", ". It
     * returns null for a null class and "none" when no listed service is set. For example, a class
     * with AUDIO and TELEPHONY set gives "BluetoothClass.Service.AUDIO,
     * BluetoothClass.Service.TELEPHONY".
     */
    public static String serviceClassesToString(BluetoothClass btClass) {
        if (btClass == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int cls : allServiceClasses) {
            if (btClass.hasService(cls)) {
                // The separator is added only when something is already in the builder, so the
                // first name has no leading comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                // Each cls comes from allServiceClasses, and every entry there has a case in
                // serviceClassToString, so this appends a name rather than "null".
                sb.append(serviceClassToString(cls));
            }
        }

        // An empty builder means no service matched, and a placeholder is used instead of an empty
        // string.
        if (sb.length() == 0) {
            sb.append("none");
        }

        return sb.toString();
    }

    /**
     * Gives the constant name for one service bit, "null" for a null Integer, and null for
     * anything else, including a value with two service bits set at once.
     */
    public static String serviceClassToString(Integer serviceClass) {
        String out = null;

        // Checked before the switch, because unboxing a null Integer there would throw.
        if (serviceClass == null){
            return "null";
        }

        switch (serviceClass) {
            case BluetoothClass.Service.AUDIO:
                out = "BluetoothClass.Service.AUDIO";
                break;
            case BluetoothClass.Service.CAPTURE:
                out = "BluetoothClass.Service.CAPTURE";
                break;
            case BluetoothClass.Service.INFORMATION:
                out = "BluetoothClass.Service.INFORMATION";
                break;
            case BluetoothClass.Service.LIMITED_DISCOVERABILITY:
                out = "BluetoothClass.Service.LIMITED_DISCOVERABILITY";
                break;
            case BluetoothClass.Service.NETWORKING:
                out = "BluetoothClass.Service.NETWORKING";
                break;
            case BluetoothClass.Service.OBJECT_TRANSFER:
                out = "BluetoothClass.Service.OBJECT_TRANSFER";
                break;
            case BluetoothClass.Service.POSITIONING:
                out = "BluetoothClass.Service.POSITIONING";
                break;
            case BluetoothClass.Service.RENDER:
                out = "BluetoothClass.Service.RENDER";
                break;
            case BluetoothClass.Service.TELEPHONY:
                out = "BluetoothClass.Service.TELEPHONY";
                break;
        }

        return out;
    }

    /**
     * Names each UUID through BtServiceUuids.getUuidName and joins the names with ", " in array
     * order. A null array gives null and an empty array gives "none".
     */
    public static String serviceUuidsToString(ParcelUuid[] serviceUuids) {
        if (serviceUuids == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (ParcelUuid uuid : serviceUuids) {
            // Whether to add the separator depends on what the builder already holds, not on the
            // loop position.
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(BtServiceUuids.getUuidName(uuid));
        }

        // Reached for an empty array, because the loop never appended anything.
        if (sb.length() == 0) {
            sb.append("none");
        }

        return sb.toString();
    }

    /**
     * Unlike the Integer switches above, the int switches from here on have a default branch, so
     * an unknown value comes back as its decimal text rather than null. For example, 7 gives "7".
     */
    public static String bondStateToString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                return "BluetoothDevice.BOND_BONDED";

            case BluetoothDevice.BOND_BONDING:
                return "BluetoothDevice.BOND_BONDING";

            case BluetoothDevice.BOND_NONE:
                return "BluetoothDevice.BOND_NONE";

            default:
                // Concatenating with "" turns the int into its decimal string.
                return "" + bondState;
        }
    }

    /**
     * Matches against the BluetoothAdapter connection-state constants. Any other int is returned
     * as its decimal text.
     */
    public static String connectionStateToString(int connectionState) {
        switch (connectionState) {
            case BluetoothAdapter.STATE_CONNECTING:
                return "BluetoothAdapter.STATE_CONNECTING";

            case BluetoothAdapter.STATE_CONNECTED:
                return "BluetoothAdapter.STATE_CONNECTED";

            case BluetoothAdapter.STATE_DISCONNECTING:
                return "BluetoothAdapter.STATE_DISCONNECTING";

            case BluetoothAdapter.STATE_DISCONNECTED:
                return "BluetoothAdapter.STATE_DISCONNECTED";

            default:
                return "" + connectionState;
        }
    }

    /**
     * Names the four BluetoothDevice device types. Any other int is returned as its decimal text.
     */
    public static String deviceTypeToString(int deviceType) {
        switch (deviceType) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "BluetoothDevice.DEVICE_TYPE_CLASSIC";

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "BluetoothDevice.DEVICE_TYPE_DUAL";

            case BluetoothDevice.DEVICE_TYPE_LE:
                return "BluetoothDevice.DEVICE_TYPE_LE";

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "BluetoothDevice.DEVICE_TYPE_UNKNOWN";

            default:
                return "" + deviceType;
        }
    }

    /**
     * Names the GATT status codes listed here. Any other status, such as a code sent by a remote
     * device that has no case, comes back as its decimal number.
     */
    public static String gattStatusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "BluetoothGatt.GATT_CONNECTION_CONGESTED";

            case BluetoothGatt.GATT_FAILURE:
                return "BluetoothGatt.GATT_FAILURE";

            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION";

            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION";

            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH";

            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "BluetoothGatt.GATT_INVALID_OFFSET";

            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "BluetoothGatt.GATT_READ_NOT_PERMITTED";

            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED";

            case BluetoothGatt.GATT_SUCCESS:
                return "BluetoothGatt.GATT_SUCCESS";

            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "BluetoothGatt.GATT_WRITE_NOT_PERMITTED";

            default:
                return "" + status;
        }
    }

    // The BluetoothDevice.ACCESS_* constants are hidden in the public SDK, so their values are used directly.
    public static String accessToString(int access) {
        // Any value other than these three is returned as its decimal text.
        switch (access) {
            case 1:
                return "BluetoothDevice.ACCESS_ALLOWED";

            case 2:
                return "BluetoothDevice.ACCESS_REJECTED";

            case 0:
                return "BluetoothDevice.ACCESS_UNKNOWN";

            default:
                return "" + access;
        }
    }

    /**
     * Tests the eight characteristic property bits in a fixed order and joins the labels of those
     * that are set. Because the order is fixed, the output does not follow the numeric order of
     * the bits: PROPERTY_READ | PROPERTY_NOTIFY gives "Notify, Read". Bits outside these eight are
     * ignored, and 0 gives "None".
     */
    public static String propertiesToString(int properties) {
        StringBuilder sb = new StringBuilder();

        // Masking with one constant and comparing to zero tests that single bit, whatever other
        // bits are set.
        boolean hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0;
        if (hasProperty) {
            // The separator goes in only when an earlier label was appended. The same check is
            // repeated before every label below, so the list never starts with a comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Broadcast");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Extended");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Indicate");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Notify");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Read");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            // The label text differs from the constant name, so searching logs for "SIGNED_WRITE"
            // will not find it.
            sb.append("Signed write");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append("Write");
        }

        hasProperty = (properties
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (hasProperty) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            // The label is plain text, not the constant name.
            sb.append("Write no response");
        }

        // Both zero and a mask whose only bits are outside the eight tested ones end up here.
        if (sb.length() == 0) {
            sb.append("None");
        }

        // Note "None" is capitalised here, while the service and UUID list methods use lowercase
        // "none".
        return sb.toString();
    }

    /**
     * Tests the eight characteristic permission bits in a fixed order and joins their short labels
     * with ", ". Each bit is tested on its own, so PERMISSION_READ | PERMISSION_READ_ENCRYPTED
     * gives "Read, Read E". Unlisted bits are ignored, and 0 gives "None".
     */
    public static String permissionsToString(int permissions) {
        StringBuilder sb = new StringBuilder();

        boolean hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_READ) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("Read");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // The label for PERMISSION_READ_ENCRYPTED. The labels that follow use the same short
            // style for their constants.
            sb.append("Read E");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Written for PERMISSION_READ_ENCRYPTED_MITM.
            sb.append("Read EM");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_WRITE) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("Write");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Written for PERMISSION_WRITE_ENCRYPTED.
            sb.append("Write E");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Written for PERMISSION_WRITE_ENCRYPTED_MITM.
            sb.append("Write EM");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Written for PERMISSION_WRITE_SIGNED.
            sb.append("Write S");
        }

        hasPermission = (permissions &
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0;
        if (hasPermission) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Written for PERMISSION_WRITE_SIGNED_MITM.
            sb.append("Write SM");
        }

        // Reached when none of the eight tested bits is set.
        if (sb.length() == 0) {
            sb.append("None");
        }

        return sb.toString();
    }

    /**
     * Reads the low 48 bits of the long as six bytes, most significant first, and prints each as
     * two uppercase hex digits separated by colons. For example, 0x0000AABBCCDDEEFFL gives
     * "AA:BB:CC:DD:EE:FF". The top 16 bits are dropped, so 0x1234AABBCCDDEEFFL gives the same
     * text. A negative long still works, because each byte is masked with 0xFF after the shift.
     */
    public static String longToMacAddress(long macAddressLong) {
        // A fixed Locale.US keeps the output from depending on the device's default locale. %02X
        // pads each byte to two digits, so 5 prints as "05".
        String macAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                (macAddressLong >> 40) & 0xFF,
                (macAddressLong >> 32) & 0xFF,
                (macAddressLong >> 24) & 0xFF,
                (macAddressLong >> 16) & 0xFF,
                (macAddressLong >> 8) & 0xFF,
                macAddressLong & 0xFF);

        // The result is always 17 characters: six pairs of hex digits and five colons.
        return macAddress;
    }
}
