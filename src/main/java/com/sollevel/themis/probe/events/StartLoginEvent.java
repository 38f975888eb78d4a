/*
 * State machine event that starts a login, with the network, access type, HTTP response and
 * listener packed into a LoginRequest payload.
 */
package com.sollevel.themis.probe.events;

import app.core.themis.probe.requests.LoginRequest;
import app.core.connection.login.LoginListener;
import app.wifi.connection.WifiNetwork;
import app.core.model.AccessType;
import net.jalvovia.HttpResponse2;

import com.sollevel.statemachine.StateMachineEvent;

public class StartLoginEvent extends StateMachineEvent
{
    public StartLoginEvent(WifiNetwork network, AccessType accessType, HttpResponse2 response, LoginListener listener)
    {
        // TransitionTable looks events up by class name, not by this name string.
        super( "LoginEvent" );
        payload = new LoginRequest(network, accessType, response, listener);
    }
}
