/*
 * Immutable event naming the WifiNetwork and ConnectionMode of a connection request that may go
 * on; it holds the same pair as OMPreConnectEvent, stored as passed without null checks.
 */
package com.sollevel.events;

import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

/** A held connection request may go on. */
public class OMProceedConnectEvent extends OMEvent {
    private final WifiNetwork wifiNetwork;
    private final ConnectionMode connectionMode;

    public OMProceedConnectEvent(WifiNetwork wifiNetwork, ConnectionMode connectionMode) {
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
