package com.sollevel.events;

import app.connectivity.model.TransportType;

/**
 * OM event to be sent once new active network internet validated
 */
public class OMInternetValidatedEvent extends OMEvent {

    public OMInternetValidatedEvent(TransportType transportType) {
        this.transportType = transportType;
    }

    public TransportType getTransportType() { return transportType; }

    /**
     * Final; names the transport of the network whose internet access was validated.
     */
    private final TransportType transportType;
}
