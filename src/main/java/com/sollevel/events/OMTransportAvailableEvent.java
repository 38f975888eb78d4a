package com.sollevel.events;

import app.connect.TransportNetwork;

/** A requested network transport became available. */
public class OMTransportAvailableEvent extends OMEvent {
    private final TransportNetwork network;

    public OMTransportAvailableEvent(TransportNetwork network) {
        this.network = network;
    }

}
