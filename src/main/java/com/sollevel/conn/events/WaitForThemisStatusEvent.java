package com.sollevel.conn.events;

import app.core.connect.payload.ConnectPayload;
import app.core.connect.payload.PreAuthInfo;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Credentials are in place: wait for the network's Themis status before login.
 */
public class WaitForThemisStatusEvent extends StateMachineEvent {
    public WaitForThemisStatusEvent(ConnectionMode connectionMode, WifiNetwork network, PreAuthInfo amIOnResult) {
        super("WaitForThemisStatusEvent");
        payload = new ConnectPayload(connectionMode, network, amIOnResult);
    }
}
