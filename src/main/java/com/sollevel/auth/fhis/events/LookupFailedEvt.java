/*
 * Event named LookupFailedEvt that holds the lookup's error code as a field, not as a payload.
 */
package com.sollevel.auth.fhis.events;


import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent
{
	private final int errorCode;

	public int getErrorCode()
	{
		return errorCode;
	}

	public LookupFailedEvt(int errorCode)
	{
		super("LookupFailedEvt");
		this.errorCode = errorCode;
	}
}
