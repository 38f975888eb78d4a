/*
 * Asks the state machine to drop a network's link, carrying the mode and network in a
 * NetworkEventPayload.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Request to disconnect the given network.
 */
public class DisconnectRequestEvent extends StateMachineEvent {
    public DisconnectRequestEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("DisconnectRequestEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }

    /**
     * DisconnectingState checks this payload flag and, when it is set, disables the network before
     * it disconnects.
     */
    public void setDisableNetwork(boolean disableNetwork) {
        ((NetworkEventPayload) payload).setDisableNetwork(disableNetwork);
    }
}
