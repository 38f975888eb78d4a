/*
 * Reports a failed login under its own event name. The code, access type, mode, network and the
 * credentials-from-API flag go into a LoginPayload. LoggingInState posts it with code 17504 when
 * its policy timeout fires.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.LoginPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The login failed with the given code.
 */
public class LoginFailedEvent extends StateMachineEvent {
    public LoginFailedEvent(int code, AccessType authMethod, ConnectionMode connectionMode, WifiNetwork network,
                            Object extra, boolean credentialsFromApi) {
        super("LoginFailedEvent");
        payload = new LoginPayload(code, authMethod, connectionMode, network, credentialsFromApi);
    }
}
