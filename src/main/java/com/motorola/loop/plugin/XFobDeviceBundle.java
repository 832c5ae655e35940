package com.motorola.loop.plugin;

import java.io.Serializable;

/**
 * Per-device state for XFobProduct, on top of the shared BLE bundle fields.
 */
public class XFobDeviceBundle extends BleProductBundle implements Serializable {

    //Tracks whether the fob has Motorola proprietary GATT data
    private boolean hasProprietaryFobData = false;

}
