package com.motorola.loop;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.plugin.Product;

/**
 * Gives access to the Bluetooth connection service and to the latest device location.
 */
public interface ILoopAppHack {
    /*Return the service that manages connections to bluetooth GATT devices*/
    IBluetoothService getBluetoothService();

    /*Return a class that allows clients to retrieve information about the latest location*/
    DeviceLocation getLocation();

    /**
     * Connection state of a device, looked up either by product or by class.
     */
    interface IBluetoothService {
        ConnectionState getConnectionState(BluetoothDeviceDelegate btDevice, Product product);
        ConnectionState getConnectionState(BluetoothDeviceDelegate btDevice, Class<?> theClass);
    }

}
