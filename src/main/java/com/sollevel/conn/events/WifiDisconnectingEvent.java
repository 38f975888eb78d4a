package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Logout is done and the Wi-Fi link is to be disconnected.
 */
public class WifiDisconnectingEvent extends StateMachineEvent {
    public WifiDisconnectingEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("WifiDisconnectingEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
