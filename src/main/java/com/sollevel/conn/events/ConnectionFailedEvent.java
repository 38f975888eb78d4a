/*
 * Reports a failed attempt under one event name, with one of three payloads chosen by the
 * constructor. A RejectPayload carries link failures, a LoginPayload login failures and a
 * ProbePayload a failed probe. ConnectionFailedState branches on that payload type: a LoginPayload
 * leads to the walled garden, and any other payload leads to a disconnect.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.LoginPayload;
import app.core.connect.payload.ProbePayload;
import app.core.connect.payload.RejectPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.FailureReason;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * A connection attempt failed: at link level (RejectPayload), at login (LoginPayload) or while probing (ProbePayload).
 */
public class ConnectionFailedEvent extends StateMachineEvent {
    /**
     * Both credential flags default to false.
     */
    public ConnectionFailedEvent(FailureReason reason, ConnectionMode connectionMode, WifiNetwork network) {
        this(reason, connectionMode, network, false, false);
    }

    public ConnectionFailedEvent(FailureReason reason, ConnectionMode connectionMode, WifiNetwork network,
                                 boolean hasSmcCredentials, boolean autoAssignedCredentials) {
        super("ConnectionFailedEvent");
        payload = new RejectPayload(reason, connectionMode, network, hasSmcCredentials, autoAssignedCredentials);
    }

    /**
     * LoggingInState uses this with code -1 when no authenticator exists for the access type. The
     * credentials-from-API flag is always false here.
     */
    public ConnectionFailedEvent(int loginResult, AccessType authMethod, ConnectionMode connectionMode, WifiNetwork network) {
        super("ConnectionFailedEvent");
        payload = new LoginPayload(loginResult, authMethod, connectionMode, network, false);
    }

    public ConnectionFailedEvent(WifiNetwork probingNetwork) {
        super("ConnectionFailedEvent");
        payload = new ProbePayload(probingNetwork);
    }
}
