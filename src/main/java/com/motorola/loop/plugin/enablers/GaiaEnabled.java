package com.motorola.loop.plugin.enablers;

import com.motorola.loop.bluetooth.gaia.GaiaTransport;
import com.motorola.loop.bluetooth.gaia.KnownCommand;

import java.util.List;

/**
 * GAIA command capable devices should implement this enabler.
 */
public interface GaiaEnabled {
    /**
     * Commands to send once the GAIA link is connected.
     */
    public List<KnownCommand> getConnectCommands();
    public GaiaTransport getTransport();
}
