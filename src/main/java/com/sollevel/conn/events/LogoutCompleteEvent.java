/*
 * Signals that the authenticator has finished logging off. Only the connection mode and network
 * travel, in a NetworkEventPayload, for the next state to act on.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The authenticator finished logging off.
 */
public class LogoutCompleteEvent extends StateMachineEvent {
    public LogoutCompleteEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("LogoutCompleteEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
