/*
 * Event named AuthenticationFailedEvt that carries an error code in a final field rather than in a
 * payload.
 */
package com.sollevel.auth.fhis.events;


import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticationFailedEvt extends StateMachineEvent
{
	private final int errorCode;

	public int getErrorCode()
	{
		return errorCode;
	}

	public AuthenticationFailedEvt(int errorCode)
	{
		super("AuthenticationFailedEvt");
		this.errorCode = errorCode;
	}
}
