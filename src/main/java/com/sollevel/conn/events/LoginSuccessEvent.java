/*
 * Reports a successful login. LoggingInState posts it for code 14407 or any code ending in 050,
 * and LoggedInState reads the code, access type and network from its LoginPayload.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.LoginPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The authenticator logged in.
 */
public class LoginSuccessEvent extends StateMachineEvent {
    public LoginSuccessEvent(int code, AccessType authMethod, ConnectionMode connectionMode, WifiNetwork network) {
        super("LoginSuccessEvent");
        payload = new LoginPayload(code, authMethod, connectionMode, network, false);
    }
}
