/*
 * Reports the network online. The code, mode, access type, network, login result and QoE info go
 * into a WifiConnectedPayload. LoggedInState posts it with LOGIN_SUCCESS and a newly built QoeInfo
 * when the speed test mode is NONE.
 */
package com.sollevel.conn.events;

import app.connect.status.QoeInfo;
import app.core.connect.payload.WifiConnectedPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.LoginResult;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The network is online, proven by a login or by the AmIOn test.
 */
public class WifiConnectedEvent extends StateMachineEvent {
    public WifiConnectedEvent(int code, ConnectionMode connectionMode, AccessType accessType, WifiNetwork network,
                              LoginResult result, QoeInfo qoeInfo) {
        super("WifiConnectedEvent");
        payload = new WifiConnectedPayload(code, connectionMode, accessType, network, result, qoeInfo);
    }
}
