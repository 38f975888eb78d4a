/*
 * State machine event that starts AMI-on handling for a network and access type, carried as an
 * AmiOnRequest payload.
 */
package com.sollevel.themis.probe.events;

import app.core.themis.probe.requests.AmiOnRequest;
import app.wifi.connection.WifiNetwork;
import app.core.model.AccessType;

import com.sollevel.statemachine.StateMachineEvent;

public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WifiNetwork network, AccessType accessType)
    {
        super("StartAmiOnEvent");
        payload = new AmiOnRequest(network, accessType);
    }
}
