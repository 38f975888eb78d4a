/*
 * Reports that the Wi-Fi link went down. DisconnectingState also posts it on its timeout, so the
 * disconnect counts as done without a link report. The constructor takes the network first, then
 * the mode.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The Wi-Fi link went down.
 */
public class WifiDisconnectedEvent extends StateMachineEvent {
    public WifiDisconnectedEvent(WifiNetwork network, ConnectionMode connectionMode) {
        super("WifiDisconnectedEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
