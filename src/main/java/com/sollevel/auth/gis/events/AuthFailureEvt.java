/*
 * Event for a failed GIS login with its error code. The flag, false unless set, asks for an AmIOn
 * check afterwards, and GisAuthenticator copies both into its notification.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
	private final int errorCode;
	private boolean performPostAuthAmIOn;

	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean getPerformPostAuthAmIOn()
	{
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
	{
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}
}
