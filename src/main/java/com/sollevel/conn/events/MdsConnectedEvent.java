/*
 * Reports that mobile data came up. Unlike the Wi-Fi events it takes an MdsNetwork, which goes
 * with the connection mode into a NetworkEventPayload.
 */
package com.sollevel.conn.events;

import app.core.connect.mds.MdsNetwork;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Mobile data came up.
 */
public class MdsConnectedEvent extends StateMachineEvent {
    public MdsConnectedEvent(ConnectionMode connectionMode, MdsNetwork network) {
        super("MdsConnectedEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
