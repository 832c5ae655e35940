package com.motorola.loop.plugin;

import com.motorola.loop.device.EnableState;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundle for BLE product
 */
public class BleProductBundle extends BtProductBundle {
    /**
     * The last connection success time
     */
    public Long lastSuccessfulConnectTime;

    /**
     * The last connect RSSI of the connection
     */
    public Short lastSuccessfulConnectRssi;

    /**
     * History of disconnect times
     */
    public List<Long> disconnectHistory = new ArrayList<Long>();

    /**
     * Tracks whether this device is throttled
     */
    public boolean throttled;

    /**
     * Link loss state
     */
    public EnableState linkLoss = EnableState.DISABLED;

    /**
     * Supports the owner framework. null = support not known or not applicable
     */
    public Boolean supportsOwner;
}
