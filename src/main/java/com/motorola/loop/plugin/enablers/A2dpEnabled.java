/*
 * Adds no members to BluetoothEnabled; it only tags a product type.
 */
package com.motorola.loop.plugin.enablers;

public interface A2dpEnabled extends BluetoothEnabled {
}
