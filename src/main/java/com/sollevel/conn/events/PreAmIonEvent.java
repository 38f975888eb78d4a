/*
 * Starts the service check that precedes the AmIOn test. The mode, network and a retry flag go
 * into a ServiceCheckPayload, and the AmIOn URL list can be added to that payload later.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.ServiceCheckPayload;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import app.wifi.connection.WifiNetwork;
import java.util.ArrayList;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Start the pre-AmIOn service check; retry is set when the connection is re-tested.
 */
public class PreAmIonEvent extends StateMachineEvent {
    /**
     * For a first check, retry defaults to false.
     */
    public PreAmIonEvent(ConnectionMode connectionMode, WifiNetwork network) {
        this(connectionMode, network, false);
    }

    public PreAmIonEvent(ConnectionMode connectionMode, WifiNetwork network, boolean retry) {
        super("PreAmIonEvent");
        payload = new ServiceCheckPayload(connectionMode, network, retry);
    }

    /**
     * Writes the list into the payload, so it must be called before the event is posted.
     */
    public void setAmIOnConfig(ArrayList<AmIOnUrl> amIOnList) {
        ((ServiceCheckPayload) payload).setAmIOnEntries(amIOnList);
    }
}
