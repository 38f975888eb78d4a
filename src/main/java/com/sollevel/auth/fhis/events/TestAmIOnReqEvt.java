/*
 * Event named TestAmIOnReqEvt whose ErrorCodePayload carries an error code along with the request.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payloads.ErrorCodePayload;
import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnReqEvt extends StateMachineEvent
{

	public TestAmIOnReqEvt(int errorCode)
	{
		super("TestAmIOnReqEvt");
		payload = new ErrorCodePayload(errorCode);
	}
}
