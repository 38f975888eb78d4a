/*
 * Event that wraps GIS info in a GcLoginPayload, used for captcha polling.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GcLoginPayload;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.statemachine.StateMachineEvent;

public class GCCaptchaPollEvt extends StateMachineEvent
{
	public GCCaptchaPollEvt(GisInfo gisInfo)
	{
		super("GCCaptchaPollEvt");
		payload = new GcLoginPayload(gisInfo);
	}
}
