/*
 * A state machine event named "CaptchaSuccessEvt" that carries no data beyond its name.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaSuccessEvt extends StateMachineEvent
{
	public CaptchaSuccessEvt()
	{
		super("CaptchaSuccessEvt");
	}
}
