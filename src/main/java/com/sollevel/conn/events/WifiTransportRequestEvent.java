/*
 * Asks, once an IP is acquired, for traffic to go over the Wi-Fi transport. Only the connection
 * mode and network travel, in a NetworkEventPayload.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * IP acquired: request traffic over the Wi-Fi transport.
 */
public class WifiTransportRequestEvent extends StateMachineEvent {
    public WifiTransportRequestEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("WifiTransportRequestEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
