/*
 * Serializable device status holder; boxed fields can be null, and battery notifications default
 * on.
 */
package com.motorola.loop.plugin;

import java.io.Serializable;

public class FastBundle implements Serializable {
    public Float batteryLevel;

    public Short rssi;

    public Boolean seen;

    public boolean isBatteryNotifEnabled = true;
}
