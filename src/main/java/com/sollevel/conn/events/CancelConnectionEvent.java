/*
 * Wraps a cancel request for the state machine under the name CancelConnectionEvent, putting the
 * connection mode and network into a NetworkEventPayload.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Request to cancel the connection attempt in progress.
 */
public class CancelConnectionEvent extends StateMachineEvent {
    public CancelConnectionEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("CancelConnectionEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }

    /**
     * The flag is stored on the payload, not on the event, so whichever state receives the event
     * reads it through the payload.
     */
    public void setDisableNetwork(boolean disableNetwork) {
        ((NetworkEventPayload) payload).setDisableNetwork(disableNetwork);
    }
}
