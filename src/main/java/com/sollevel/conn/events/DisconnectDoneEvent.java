/*
 * Marks a finished disconnect or failed attempt, and ConnectionFailedState posts it after a link
 * failure. Its network parameter is typed ConnectionState, not WifiNetwork.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.connect.ConnectionState;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * A disconnect (or a failed attempt) has finished.
 */
public class DisconnectDoneEvent extends StateMachineEvent {
    public DisconnectDoneEvent(ConnectionMode connectionMode, ConnectionState network) {
        super("DisconnectDoneEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
