/*
 * Exposes a map of pending transfer records keyed by integer.
 */
package com.motorola.loop.plugin;

import com.motorola.loop.plugin.enablers.OtaEnabled;

import java.util.HashMap;

public interface OtaBundle {
    public HashMap<Integer, OtaEnabled.TransferInfo> getPendingTransfers();
}
