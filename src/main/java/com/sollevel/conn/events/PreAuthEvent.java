/*
 * Reports that the AmIOn test found no internet on a network that supports login. A PreAuthPayload
 * carries the mode, network and AmIOn result. Note that the constructor takes the network before
 * the mode.
 */
package com.sollevel.conn.events;

import app.connect.Credentials;
import app.core.connect.payload.PreAuthInfo;
import app.core.connect.payload.PreAuthPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The AmIOn test found no internet on a network that supports login.
 */
public class PreAuthEvent extends StateMachineEvent {
    public PreAuthEvent(WifiNetwork network, ConnectionMode connectionMode, PreAuthInfo amIOnResult) {
        super("PreAuthEvent");
        payload = new PreAuthPayload(connectionMode, network, amIOnResult);
    }

    /**
     * Credentials are attached to the payload after construction and are read from there.
     */
    public void setCredentials(Credentials credentials) {
        ((PreAuthPayload) payload).setCredentials(credentials);
    }
}
