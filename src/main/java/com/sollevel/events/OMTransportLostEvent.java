package com.sollevel.events;

import app.connect.TransportNetwork;

/** A requested network transport was lost. */
public class OMTransportLostEvent extends OMEvent {
    private final TransportNetwork network;

    public OMTransportLostEvent(TransportNetwork network) {
        this.network = network;
    }

}
