/*
 * Event named CGCaptchaPollEvt wrapping the GIS message in a CGPollPayload; in CGAuthenticator it
 * moves captcha launch to polling.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.prelogin.CGPollPayload;
import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaPollEvt extends StateMachineEvent
{
	public CGCaptchaPollEvt(GISMessage message)
	{
		super("CGCaptchaPollEvt");
		payload = new CGPollPayload(message);
	}
}
