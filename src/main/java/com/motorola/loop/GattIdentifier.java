/*
 * Identifies a GATT service, a characteristic and an optional descriptor by their UUIDs, with
 * value equality, so it can serve as a hash key. It resolves against a BluetoothGattDelegate one
 * level at a time, service then characteristic then descriptor, and returns null at the first
 * level that is missing. It also has two hex-dump helpers for logging byte values.
 */
package com.motorola.loop;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.common.base.Objects;
import com.motorola.loop.bluetooth.BluetoothGattDelegate;

import java.util.UUID;

public class GattIdentifier {
    public final UUID mCharacteristicUuid;
    public final UUID mDescriptorUuid;
    public final UUID mServiceUuid;

    /**
     * Identifies a characteristic together with its service; the descriptor UUID is null.
     */
    public GattIdentifier(BluetoothGattCharacteristic ch) {
        this(ch.getService().getUuid(), ch.getUuid());
    }

    public GattIdentifier(BluetoothGattDescriptor des) {
        this(des.getCharacteristic().getService().getUuid(), des.getCharacteristic().getUuid(), des.getUuid());
    }

    public GattIdentifier(UUID serviceUuid, UUID characteristicUuid) {
        this(serviceUuid, characteristicUuid, null);
    }

    public GattIdentifier(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        this.mServiceUuid = serviceUuid;
        this.mCharacteristicUuid = characteristicUuid;
        this.mDescriptorUuid = descriptorUuid;
    }

    /**
     * All three UUIDs must match; two nulls count as equal. The classes must be exactly the same,
     * so a subclass instance never equals a GattIdentifier.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GattIdentifier other = (GattIdentifier) obj;
        if (Objects.equal(this.mServiceUuid, other.mServiceUuid) && Objects.equal(this.mCharacteristicUuid, other.mCharacteristicUuid) && Objects.equal(this.mDescriptorUuid, other.mDescriptorUuid)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(this.mServiceUuid, this.mCharacteristicUuid, this.mDescriptorUuid);
    }

    /**
     * Joins readable UUID names with "|", leaving out the characteristic or descriptor parts that
     * are null, so an identifier with only a service gives just the service name.
     */
    public String toString() {
        String s = "";
        return BleServiceUuids.getUuidName(this.mServiceUuid) + (this.mCharacteristicUuid == null ? s : "|" + BleCharacteristicUuids.getUuidName(this.mCharacteristicUuid)) + (this.mDescriptorUuid == null ? s : "|" + BleDescriptorUuids.getUuidName(this.mDescriptorUuid));
    }

    public BluetoothGattService getService(BluetoothGattDelegate gatt) {
        if (gatt == null) {
            return null;
        }
        return gatt.getService(this.mServiceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattDelegate gatt) {
        BluetoothGattService service = getService(gatt);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(this.mCharacteristicUuid);
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGattDelegate gatt) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
        if (characteristic == null) {
            return null;
        }
        return characteristic.getDescriptor(this.mDescriptorUuid);
    }

    /**
     * Null gives "null" and an empty array gives "[]". Each byte is followed by a space, so {0x01,
     * 0xAB} gives "[01 AB ]".
     */
    public static String byteaToHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder(data.length);
        for (byte byteChar : data) {
            hex.append(String.format("%02X ", new Object[]{Byte.valueOf(byteChar)}));
        }
        return "[" + hex + "]";
    }

    /**
     * Shows the hex dump followed by the printable characters. Bytes are signed, so values from
     * 0x80 up are negative and fail the range check. For example, {0x48, 0x69, 0x00} gives "[48 69
     * 00 ]  Hi", with two spaces because chars starts with one.
     */
    public static String prettyValue(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder(data.length);
        StringBuilder chars = new StringBuilder(data.length);
        chars.append(" ");
        for (byte byteChar : data) {
            hex.append(String.format("%02X ", new Object[]{Byte.valueOf(byteChar)}));
            // keep only printable ASCII characters
            if (32 <= byteChar && byteChar <= 126) {
                chars.append((char) byteChar);
            }
        }
        return "[" + hex + "] " + chars.toString();
    }
}
