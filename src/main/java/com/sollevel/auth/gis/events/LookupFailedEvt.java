/*
 * A state machine event named "LookupFailedEvt" that holds the integer error code given at
 * construction.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent
{
	private final int errorCode;

	public LookupFailedEvt(int errorCode)
	{
		super("LookupFailedEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
