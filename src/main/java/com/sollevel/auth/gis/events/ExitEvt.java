/*
 * A state machine event named "ExitEvt" that carries no data beyond its name.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent
{
	public ExitEvt()
	{
		super("ExitEvt");
	}
}
