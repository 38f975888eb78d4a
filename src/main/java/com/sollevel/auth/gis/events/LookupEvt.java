package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.statemachine.StateMachineEvent;

import net.jalvovia.HttpResponse2;

/**
 * Starts the GIS lookup, from a start URL or from the walled-garden reply already fetched.
 */
public class LookupEvt extends StateMachineEvent
{
	public LookupEvt(String startUrl, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		payload = new StartPayload(startUrl, amIOnResponse, tlsProtocols, allowedInSecureLogin);
	}

	public LookupEvt(HttpResponse2 response, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		payload = new StartPayload(response, amIOnResponse, tlsProtocols, allowedInSecureLogin);
	}
}
