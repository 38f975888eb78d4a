/*
 * State-machine event named ExitEvt, with no payload or data.
 */
package com.sollevel.auth.fhis.events;


import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent
{

	public ExitEvt()
	{
		super("ExitEvt");

	}
}
