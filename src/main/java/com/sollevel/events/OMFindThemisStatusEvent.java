/*
 * Event carrying one WifiNetwork, fixed at construction in a final field and returned as is by
 * getNetwork.
 */
package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

public class OMFindThemisStatusEvent extends OMEvent{

    public OMFindThemisStatusEvent(WifiNetwork network) {
        this.network = network;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    final protected WifiNetwork network;
}
