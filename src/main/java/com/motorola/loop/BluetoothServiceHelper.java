/*
 * Turns each request for the Bluetooth service into an explicit Intent aimed at
 * BluetoothServiceActions.SERVICE_COMPONENT and hands it to Context.startService. Every method
 * names the target with a BluetoothDeviceDelegate under the same DEVICE extra key, built from the
 * device's productSpecificId unless the caller passes a delegate. Each then adds the extras for
 * its action: GATT service, characteristic and value for direct writes, an enabler class for
 * connect and disconnect, and a GAIA command with either a payload or an event and level.
 * startService returns without waiting for the work, so none of these methods reports a result.
 */
package com.motorola.loop;

import android.content.Context;
import android.content.Intent;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.plugin.Device;

import java.util.UUID;

/**
 * Helper for sending commands to the Bluetooth service.
 */
public final class BluetoothServiceHelper {

    /**
     * Needs a non-null device, since productSpecificId is read from it. The two UUIDs travel as
     * Serializable extras, and data goes into the intent as a byte array.
     */
    public static void writeCharacteristic(Context context, Device<?> device, UUID service,
            UUID characteristic, byte[] data) {
        Intent intent = new Intent("com.motorola.loop.bluetoothservice.action.GATT_DIRECT_WRITE");
        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        intent.putExtra("com.motorola.device.delegate.extra.DEVICE",
                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GATT_SERVICE_UUID", service);
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_UUID", characteristic);
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE", data);
        context.startService(intent);
    }

    /**
     * Sends the enabler class with the connect request. disconnect below sends the same extras
     * under the DISCONNECT_DEVICE action, so the two differ only in the action string.
     */
    public static void connect(Context context, Device<?> device, Class<?> enabler) {
        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        intent.putExtra("com.motorola.device.delegate.extra.DEVICE",
                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", enabler);
        context.startService(intent);
    }

    public static void disconnect(Context context, Device<?> device, Class<?> enabler) {
        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.bluetoothservice.action.DISCONNECT_DEVICE");
        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        intent.putExtra("com.motorola.device.delegate.extra.DEVICE",
                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", enabler);
        context.startService(intent);
    }

    /**
     * Converts the Device to a delegate and defers to the overload below, so both paths build the
     * same GAIA_SEND intent.
     */
    public static void sendGaiaCommand(Context context, Device<?> device, KnownCommand command, byte[] payload) {
        sendGaiaCommand(context, BluetoothDeviceDelegate.fromAddress(device.productSpecificId),
                command, payload);
    }

    /**
     * Takes a ready delegate, for callers that have no Device object.
     */
    public static void sendGaiaCommand(Context context, BluetoothDeviceDelegate device,
                                       KnownCommand command, byte[] payload) {
        Intent intent = new Intent("com.motorola.loop.bluetoothservice.action.GAIA_SEND");
        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        intent.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND", command);
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_PAYLOAD", payload);
        context.startService(intent);
    }

    /**
     * Sends a GAIA event to the device through the Bluetooth service.
     * @param context used to start the Bluetooth service
     * @param device to send the event to
     * @param command GAIA command to send
     * @param event event to send
     * @param level event level
     */
    public static void sendGaiaEvent(Context context, Device<?> device, KnownCommand command,
                                     EventId event, int level) {
        Intent intent = new Intent("com.motorola.loop.bluetoothservice.action.GAIA_SEND");
        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        intent.putExtra("com.motorola.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND", command);
        // Uses the same GAIA_SEND action as sendGaiaCommand, but the event and its level take the
        // place of the GAIA_PAYLOAD extra, so this intent carries no payload.
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.EVENT", event);
        intent.putExtra("com.motorola.loop.bluetoothservice.extra.EVENT_LEVEL", level);
        context.startService(intent);
    }
}
