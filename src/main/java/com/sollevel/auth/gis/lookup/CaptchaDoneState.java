/*
 * A GIS state named "CaptchaDoneState: " that adds nothing to GisState.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

public class CaptchaDoneState extends GisState
{
	public CaptchaDoneState(StateMachine machine)
	{
		super("CaptchaDoneState: ",machine);
	}
}
