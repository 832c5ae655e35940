package com.motorola.loop.plugin.enablers;

/**
 * Marker interface for BLE capable products.
 */
public interface BleEnabled {
}
