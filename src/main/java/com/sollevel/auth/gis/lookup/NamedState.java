/*
 * A GIS state whose name comes from the caller, with no added behavior.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

public class NamedState extends GisState
{
	public NamedState(String stateName, StateMachine machine)
	{
		super(stateName, machine);
	}
}
