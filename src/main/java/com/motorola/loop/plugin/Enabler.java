/*
 * Names two Bluetooth kinds, classic and low energy.
 */
package com.motorola.loop.plugin;

public enum Enabler {
    BLUETOOTH,
    BLUETOOTH_LE
}
