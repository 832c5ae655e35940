/*
 * Combines the GAIA and GATT capabilities and defines TransferInfo, a Serializable pair of object
 * path and current progress.
 */
package com.motorola.loop.plugin.enablers;

import java.io.Serializable;

public interface OtaEnabled extends GaiaEnabled, GattEnabled {
    /**
     * Ota update info
     */
    class TransferInfo implements Serializable {
        public String objectPath;
        public int currentProgress;
    }
}
