/*
 * State-machine event named AuthenticateEvt whose FhisActionPayload pairs the id of the FHIS
 * action to run with the hotspot's FHIS data.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.data.FhisDataSource;
import com.sollevel.auth.fhis.payloads.FhisActionPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent
{

	public AuthenticateEvt(String actionId, FhisDataSource fhisData)
	{
		super("AuthenticateEvt");
		payload = new FhisActionPayload(actionId, fhisData);
	}
}
