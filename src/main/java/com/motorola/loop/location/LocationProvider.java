/*
 * Contract for a source of the device's last known location, with an explicit connect step.
 */
package com.motorola.loop.location;

import com.motorola.loop.device.DeviceLocation;

public interface LocationProvider {

    void connect();
    boolean isConnected();
    DeviceLocation getLastLocation();
}
