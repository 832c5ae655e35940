/*
 * Reads BLE advertisement scan records as a sequence of AD structures, each made of a length byte,
 * a type byte and a payload. It looks for the manufacturer-specific structure (type 0xFF) whose
 * first two payload bytes match MOTOROLA_ID stored low byte first, and reads an ownership flag
 * from it. It also formats whole records for debug logs. Separately, it derives owner bytes from
 * an MD5 hash of a device serial number.
 */
package com.motorola.loop;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class BleScanRecordHelper {

    private static final byte[] MOTOROLA_ID = {(byte)0x00, (byte)0x08};

    /**
     * Returns the offset of the matching structure's length byte, or -1 for a null record or no
     * match. The walk stops at a zero length byte, which marks padding.
     */
    static int getMotoRecordIndex(byte[] scanRecord) {
        if (scanRecord == null) { return -1; }

        int currentRecordStart = 0;

        while (currentRecordStart < scanRecord.length) {
            int currentRecordLen = scanRecord[currentRecordStart] & 0xFF;

            if (currentRecordLen == 0) { break; }
            // start + len is the index of the structure's last byte, so it must be less than the
            // array length. Example: in a 10-byte record, a structure at 7 with length 3 would end
            // at index 10 and stops the walk.
            if (currentRecordStart + currentRecordLen >= scanRecord.length) { break; }
            byte recType = scanRecord[currentRecordStart + 1];

            // A length of at least 3 ensures the type byte and both ID bytes lie inside the
            // structure. The ID bytes are compared in reverse order because they are stored low
            // byte first.
            if (recType == (byte) 0xFF
                    && currentRecordLen >= 3
                    && scanRecord[currentRecordStart + 2]  == MOTOROLA_ID[1]
                    && scanRecord[currentRecordStart + 3]  == MOTOROLA_ID[0]) {
                return currentRecordStart;
            }

            // Skips the length byte plus len bytes to reach the next structure.
            currentRecordStart += currentRecordLen + 1;
        }
        return -1;
    }

    public static String dumpScanRecord(BluetoothDeviceDelegate device, byte[] scanRecord) {
        StringBuilder sb = new StringBuilder();

        sb.append("[" + device.getAddress() + "] " + device.getName() + ": " + GattIdentifier.byteaToHexString(scanRecord) + "\n");

        int currentRecordStart = 0, currentRecordLen = 0;
        sb.append("Parsed record:\n");

        while (currentRecordStart < scanRecord.length) {
            // Here the index moves past the length byte, so the bounds check below uses > instead
            // of >=. The payload is len - 1 bytes because the type byte counts toward len.
            currentRecordLen = scanRecord[currentRecordStart++] & 0xFF;
            if (currentRecordLen == 0) { break; }
            if (currentRecordStart + currentRecordLen > scanRecord.length) { break; }

            byte recType = scanRecord[currentRecordStart++];
            byte[] tokPayload = Arrays.copyOfRange(scanRecord, currentRecordStart, currentRecordStart + currentRecordLen - 1);

            sb.append("  Record : "
                        + String.format("%02X ", recType) + ": "
                        + GattIdentifier.byteaToHexString(tokPayload) + "\n");

            currentRecordStart += currentRecordLen - 1;
        }

        return sb.toString();
    }

    public static boolean isMotoDevice(byte[] scanRecord) {
        return getMotoRecordIndex(scanRecord) != -1;
    }

    public static Boolean isOwned(byte[] scanRecord) {
        int recordIndex = getMotoRecordIndex(scanRecord);
        if (recordIndex == -1) { return null; }

        // null when the structure is too short to hold the two bytes after the ID, or when the
        // byte after the ID is not 0x00. Otherwise the result is whether the next byte is 0x01.
        if (scanRecord[recordIndex] <= 4) { return null; }
        if (scanRecord[recordIndex + 4] != (byte)0x00) {
            return null;
        }
        return scanRecord[recordIndex + 5] == (byte)0x01;
    }

    private static byte[] getHashFromSerial(String serial) {
        byte[] hash;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytesOfMessage = serial.getBytes();
            digester.update(bytesOfMessage);
            hash = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the raw serial bytes in the platform's default charset are
            // used in place of the 16-byte digest.
            hash = serial.getBytes();
        }
        return hash;
    }

    /**
     * Builds the owner value for a device: the first 6 bytes of the MD5 hash of
     * the serial number followed by an owner status byte of 1.
     */
    public static byte[] getOwnerValueFromDeviceSerialNum(String serialNum) {
        // copyOf keeps the first 7 bytes, padding with zeros if the input is shorter, and the last
        // byte is then overwritten with 0x01.
        byte[] retVal = Arrays.copyOf(getHashFromSerial(serialNum), 7);
        retVal[retVal.length - 1] = (byte) 0x01;
        return retVal;
    }

    /**
     * Returns the 7th byte of the hash of the serial number, or -1 if there is none.
     */
    public static byte getOwnerFromDeviceSerialNum(String serialNum) {
        byte[] bytes = Arrays.copyOf(getHashFromSerial(serialNum), 7);
        // copyOf always returns 7 bytes, so this is bytes[6]: the 7th digest byte, or zero padding
        // when the fallback serial bytes are shorter than seven.
        return  (bytes == null || bytes.length == 0) ? (byte) -1 : bytes[bytes.length - 1];
    }
}
