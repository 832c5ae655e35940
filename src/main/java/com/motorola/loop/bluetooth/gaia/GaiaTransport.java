/*
 * Names three Bluetooth transport choices: SPP, GAIA and MOTP.
 */
package com.motorola.loop.bluetooth.gaia;

public enum GaiaTransport {
    BT_SPP,
    BT_GAIA,
    BT_MOTP

}
