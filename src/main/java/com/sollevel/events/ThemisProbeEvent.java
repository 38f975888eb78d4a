/*
 * Immutable event carrying a probe's ConnectionStatus, the WifiNetwork probed and the
 * ConnectionMode used; the three values are set once in the constructor and stay private to the
 * event.
 */
package com.sollevel.events;

import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

/** Progress of a Themis probe connection to the network. */
public class ThemisProbeEvent extends OMEvent {
    private final ConnectionStatus status;
    private final WifiNetwork network;
    private final ConnectionMode connectionMode;

    public ThemisProbeEvent(ConnectionStatus status, WifiNetwork network, ConnectionMode connectionMode) {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
    }
}
