/*
 * Holds device fields kept as plain public values and serialized with the device. The two Integer
 * counters are boxed, so they stay null until set.
 */
package com.motorola.loop.plugin;

import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.device.EnableState;

import java.io.Serializable;

public class SlowBundle implements Serializable {
    public String softwareVersion;
    public DeviceLocation lastSeenLocation;
    public boolean ownerChanged;
    public boolean ringPhoneEnabled;
    public Integer connectAttempts;
    public Integer powerCycles;
    public EnableState alerting;
    public boolean isMocked = false;
    public boolean flippedUuids = false;
}
