package com.sollevel.auth.flt2.payload;

import com.sollevel.statemachine.State;

/**
 * Login payload of an FLT2 (in-flight) login; says whether the password is a dynamic one.
 */
public class Flt2Payload extends State
{
	private final boolean dynPassword;

	public Flt2Payload(boolean dynPassword)
	{
		this.dynPassword = dynPassword;
	}

	public boolean hasDynPassword()
	{
		return dynPassword;
	}
}
