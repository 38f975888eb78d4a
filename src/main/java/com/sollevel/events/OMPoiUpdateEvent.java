package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

/** The network's point-of-interest marks changed. */
public class OMPoiUpdateEvent extends OMEvent {
    private final WifiNetwork network;

    public OMPoiUpdateEvent(WifiNetwork network) {
        this.network = network;
    }
}
