/*
 * Event named TestAmIOnResultEvt carrying the test's result code as a final field.
 */
package com.sollevel.auth.fhis.events;


import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnResultEvt extends StateMachineEvent
{
	private final int code;

	public int getCode()
	{
		return code;
	}

	public TestAmIOnResultEvt(int code)
	{
		super("TestAmIOnResultEvt");
		this.code = code;
	}
}
