package com.sollevel.events;

import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

/** A connection to the network is about to start; policies may still hold it. */
public class OMPreConnectEvent extends OMEvent {
    private final WifiNetwork wifiNetwork;
    private final ConnectionMode connectionMode;

    public OMPreConnectEvent(WifiNetwork wifiNetwork, ConnectionMode connectionMode) {
        this.wifiNetwork = wifiNetwork;
        this.connectionMode = connectionMode;
    }

    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }
}
