/*
 * Asks for a connection quality check after login. LoggedInState posts it instead of
 * WifiConnectedEvent whenever the speed test mode is not NONE, passing the login code along.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.QoePayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Logged in: check the quality of the connection.
 */
public class QoECheckEvent extends StateMachineEvent {
    public QoECheckEvent(int code, AccessType authMethod, ConnectionMode connectionMode, WifiNetwork network) {
        super("QoECheckEvent");
        payload = new QoePayload(code, authMethod, connectionMode, network);
    }
}
