/*
 * Reports that mobile data went down. The MdsNetwork and connection mode go into a
 * NetworkEventPayload, just as in the matching connected event.
 */
package com.sollevel.conn.events;

import app.core.connect.mds.MdsNetwork;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionMode;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Mobile data went down.
 */
public class MdsDisconnectedEvent extends StateMachineEvent {
    public MdsDisconnectedEvent(ConnectionMode connectionMode, MdsNetwork network) {
        super("MdsDisconnectedEvent");
        payload = new NetworkEventPayload(connectionMode, network);
    }
}
