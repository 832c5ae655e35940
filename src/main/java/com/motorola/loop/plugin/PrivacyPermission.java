/*
 * Lists the eight permission kinds a product reports through getPermissions.
 */
package com.motorola.loop.plugin;

public enum PrivacyPermission {
    ACCOUNTS,
    BIOMETRICS,
    BLUETOOTH,
    LOCATION,
    NETWORK,
    PHONE,
    SMS,
    WIFI
}
