/*
 * Immutable event holding a network, the ConnectionManager.SwitchAction taken on it and one extra
 * value; all three are stored as passed and returned unchanged by their getters.
 */
package com.sollevel.events;

import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;

/** A connection outcome to record against the network (switch action and its reason). */
public class OMRecordConnectionEvent extends OMEvent {
    private final WifiNetwork network;
    private final ConnectionManager.SwitchAction action;
    /**
     * Typed as Object, so each subscriber must check and cast it for the action it handles;
     * nothing here rejects null.
     */
    private final Object extra;

    public OMRecordConnectionEvent(WifiNetwork network, ConnectionManager.SwitchAction action, Object extra) {
        this.network = network;
        this.action = action;
        this.extra = extra;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public ConnectionManager.SwitchAction getAction() {
        return action;
    }

    public Object getExtra() {
        return extra;
    }
}
