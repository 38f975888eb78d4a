/*
 * Reports that only a link-local address was given. The LinkLocalPayload holds just the connection
 * mode and network, with nothing about the address itself.
 */
package com.sollevel.conn.events;

import app.core.connect.wifi.payload.LinkLocalPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The network gave only a link-local address.
 */
public class LinkLocalEvent extends StateMachineEvent {
    public LinkLocalEvent(ConnectionMode connectionMode, WifiNetwork network) {
        super("LinkLocalEvent");
        payload = new LinkLocalPayload(connectionMode, network);
    }
}
