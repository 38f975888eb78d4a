/*
 * Immutable event pairing the WifiNetwork about to be logged in to with the ConnectionMode of that
 * attempt; both are stored as passed, with no null check, and read back unchanged.
 */
package com.sollevel.events;

import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

/** A login to the network is about to start. */
public class OMPreLoginEvent extends OMEvent {
    private final WifiNetwork wifiNetwork;
    private final ConnectionMode connectionMode;

    public OMPreLoginEvent(WifiNetwork wifiNetwork, ConnectionMode connectionMode) {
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
