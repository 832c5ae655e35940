package com.motorola.loop.plugin;

import java.io.Serializable;

/**
 * Per-device state for XQuartz devices, on top of the shared BLE bundle fields.
 */
public class XQuartzDeviceBundle extends BleProductBundle implements Serializable {

    //Tracks whether the XQuartz has Motorola proprietary GATT data
    private boolean hasProprietaryQuartzData = false;

}
