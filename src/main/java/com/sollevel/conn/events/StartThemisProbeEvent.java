/*
 * Starts a Themis probe on a network. The caller supplies no mode: ConnectionMode.THEMIS_PROBE is
 * always used, in a plain PayloadBase.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.PayloadBase;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Start probing a network for its Themis status.
 */
public class StartThemisProbeEvent extends StateMachineEvent {
    public StartThemisProbeEvent(WifiNetwork network) {
        super("StartThemisProbeEvent");
        payload = new PayloadBase(ConnectionMode.THEMIS_PROBE, network);
    }
}
