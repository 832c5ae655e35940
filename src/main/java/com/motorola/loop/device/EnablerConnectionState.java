/*
 * Groups the A2DP, HFP, GAIA and GATT link states; the constructor starts each at DISCONNECTED, so
 * a new instance holds no null state.
 */
package com.motorola.loop.device;

import java.io.Serializable;

public class EnablerConnectionState implements Serializable {
    public ConnectionState a2dpState;
    public ConnectionState hfpState;
    public ConnectionState gaiaState;
    public ConnectionState gattState;

    public EnablerConnectionState() {
        a2dpState = ConnectionState.DISCONNECTED;
        hfpState = ConnectionState.DISCONNECTED;
        gaiaState = ConnectionState.DISCONNECTED;
        gattState = ConnectionState.DISCONNECTED;
    }
}
