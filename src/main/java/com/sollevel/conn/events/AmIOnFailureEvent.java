/*
 * A state machine event named "AmIOnFailureEvent" with a timedOut flag and a PayloadBase built
 * from the connection mode and network.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.PayloadBase;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The AmIOn test could not reach its server.
 */
public class AmIOnFailureEvent extends StateMachineEvent {
    /**
     * Not final, so it can be changed after construction through setIsTimedOut.
     */
    private boolean timedOut;

    public AmIOnFailureEvent(boolean timedOut, ConnectionMode connectionMode, WifiNetwork network) {
        super("AmIOnFailureEvent");
        this.timedOut = timedOut;
        // payload is a field inherited from StateMachineEvent.
        payload = new PayloadBase(connectionMode, network);
    }

    public void setIsTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean isTimedOut() {
        return timedOut;
    }
}
