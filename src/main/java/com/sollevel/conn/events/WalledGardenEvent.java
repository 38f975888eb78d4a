/*
 * Reports a network that is up but has no internet access. A WalledGardenPayload holds a recheck
 * flag, the mode and the network, and the captive-portal flag can be set after construction.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.WalledGardenPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The network is up but gives no internet access (walled garden).
 */
public class WalledGardenEvent extends StateMachineEvent {
    /**
     * For a first report, recheck is false.
     */
    public WalledGardenEvent(ConnectionMode connectionMode, WifiNetwork network) {
        this(false, connectionMode, network);
    }

    public WalledGardenEvent(boolean recheck, ConnectionMode connectionMode, WifiNetwork network) {
        super("WalledGardenEvent");
        payload = new WalledGardenPayload(recheck, connectionMode, network);
    }

    /**
     * ConnectionFailedState sets this to true after a failed login, when the network stays
     * associated.
     */
    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
        ((WalledGardenPayload) payload).setBehindCaptivePortal(behindCaptivePortal);
    }
}
