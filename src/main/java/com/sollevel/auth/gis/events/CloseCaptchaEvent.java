/*
 * A state machine event named "CloseCaptchaEvent" that carries one
 * CaptchaNotification.CaptchaState. The state is fixed at construction and read back through
 * getCaptchaState.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.statemachine.StateMachineEvent;

public class CloseCaptchaEvent extends StateMachineEvent
{
	private final CaptchaNotification.CaptchaState captchaState;

	public CloseCaptchaEvent(CaptchaNotification.CaptchaState captchaState)
	{
		super("CloseCaptchaEvent");
		this.captchaState = captchaState;
	}

	public CaptchaNotification.CaptchaState getCaptchaState()
	{
		return captchaState;
	}
}
