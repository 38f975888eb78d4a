/*
 * Asks for a log-off through the network's authenticator. It reuses LoginPayload, filling the
 * result code with 0 and the credentials-from-API flag with false, since no login result exists
 * here.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.LoginPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Request to log off the connected network with its authenticator.
 */
public class LogoutEvent extends StateMachineEvent {
    public LogoutEvent(AccessType authMethod, ConnectionMode connectionMode, WifiNetwork network) {
        super("LogoutEvent");
        payload = new LoginPayload(0, authMethod, connectionMode, network, false);
    }
}
