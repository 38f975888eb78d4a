/*
 * Asks the state machine to connect to a network. ConnectingState starts association only for a
 * ConnectRequestPayload: it broadcasts CONNECTING, then connects with the credentials carried
 * here.
 */
package com.sollevel.conn.events;

import app.connect.Credentials;
import app.core.connect.payload.ConnectRequestPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Request to connect to a network with the given credentials.
 */
public class ConnectRequestEvent extends StateMachineEvent {
    public ConnectRequestEvent(ConnectionMode connectionMode, WifiNetwork network, Credentials credentials) {
        super("ConnectRequestEvent");
        payload = new ConnectRequestPayload(connectionMode, network, credentials);
    }
}
