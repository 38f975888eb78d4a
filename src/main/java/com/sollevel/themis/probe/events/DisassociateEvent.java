/*
 * State machine event asking to disassociate from a WiFi network; its payload is a
 * DisassociateRequest that carries the network, access type, resource and close flag.
 */
package com.sollevel.themis.probe.events;

import app.core.themis.probe.requests.DisassociateRequest;
import app.wifi.connection.WifiNetwork;
import app.core.model.AccessType;

import com.sollevel.statemachine.StateMachineEvent;

public class DisassociateEvent extends StateMachineEvent
{
    public DisassociateEvent(WifiNetwork network, AccessType accessType, boolean closeConnection) {
        // Delegates to the four-argument form with an empty resource string.
        this(network, accessType, "", closeConnection);
    }

    public DisassociateEvent(WifiNetwork network, AccessType accessType, String resource, boolean closeConnection) {
        super("themis.probe.DisassociateEvent");
        // The request takes closeConnection before resource, the reverse of this constructor's
        // order.
        payload = new DisassociateRequest(network, accessType, closeConnection, resource);
    }
}
