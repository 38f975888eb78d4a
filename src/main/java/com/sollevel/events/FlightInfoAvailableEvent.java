/*
 * Event carrying an AuthenticatedFlightInfo set once in the constructor and returned unchanged by
 * getFlightInfo; no setter replaces it.
 */
package com.sollevel.events;

import com.sollevel.conn.util.inflight.AuthenticatedFlightInfo;

public class FlightInfoAvailableEvent extends OMEvent {

    private AuthenticatedFlightInfo flightInfo;

    public FlightInfoAvailableEvent(AuthenticatedFlightInfo flightInfo){
        this.flightInfo = flightInfo;
    }

    public AuthenticatedFlightInfo getFlightInfo(){
        return flightInfo;
    }
}
