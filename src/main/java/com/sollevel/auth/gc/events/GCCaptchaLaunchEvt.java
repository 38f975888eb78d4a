/*
 * Event carrying GIS info in a GisInfoPayload, and getCaptchaURL reads the captcha URL back from
 * that payload.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GisInfoPayload;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.statemachine.StateMachineEvent;

public class GCCaptchaLaunchEvt extends StateMachineEvent
{
	public GCCaptchaLaunchEvt(GisInfo gisInfo)
	{
		super("GCCaptchaLaunchEvt");
		payload = new GisInfoPayload(gisInfo);
	}

	public String getCaptchaURL()
	{
		return ((GisInfoPayload) payload).getCaptchaURL();
	}
}
