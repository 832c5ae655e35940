package com.motorola.loop.plugin.enablers;

import java.util.Set;

/**
 * Implemented by classic Bluetooth products; the connection code uses it to choose profiles and
 * pairing behaviour.
 */
public interface BluetoothEnabled {

    /**
     * @return The set of profile proxies that should be pulled up for this product type.
     * For example { BluetoothProfile.A2DP } would pull the A2DP profile.
     */
    public Set<Integer> getBluetoothProfileProxies();

    /**
     * Whether the product should be contacted for pairing.
     *
     * @return true if this product should be paired with
     */
    public boolean shouldPair();

    /**
     * Returns the pairing PIN number for this product.
     */
    public String getPairingPin();
}
