/*
 * A state machine event named "CaptchaFailureEvt" that carries the integer error code it was built
 * with.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaFailureEvt extends StateMachineEvent
{
	/**
	 * Fixed at construction. GISPollingState passes the same code it records as the authentication
	 * result.
	 */
	private final int errorCode;

	public CaptchaFailureEvt(int errorCode)
	{
		super("CaptchaFailureEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
