/*
 * A state machine event named "LogoffEvt" that carries no data beyond its name.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LogoffEvt extends StateMachineEvent
{
	public LogoffEvt()
	{
		super("LogoffEvt");
	}
}
