/*
 * State-machine event named CGCaptchaLaunchEvt carrying a CGPayload built from the GIS message;
 * CGAuthenticator reads its captcha URL.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.prelogin.CGPayload;
import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaLaunchEvt extends StateMachineEvent
{
	public CGCaptchaLaunchEvt(GISMessage message)
	{
		super("CGCaptchaLaunchEvt");
		payload = new CGPayload(message);
	}
}
