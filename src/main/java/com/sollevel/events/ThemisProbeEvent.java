package com.sollevel.events;

import app.core.model.ConnectionMode;
import app.core.model.ConnectionState2;
import app.wifi.connection.WifiNetwork;

/** Progress of a Themis probe connection to the network. */
public class ThemisProbeEvent extends OMEvent {
    private final ConnectionState2 status;
    private final WifiNetwork network;
    private final ConnectionMode connectionMode;

    public ThemisProbeEvent(ConnectionState2 status, WifiNetwork network, ConnectionMode connectionMode) {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
    }
}
