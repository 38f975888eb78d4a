/*
 * Event carrying a poll URL in a GcPollPayload. The two setters add the GC message and the
 * dynamic-password flag to that same payload after construction.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GcPollPayload;
import com.sollevel.auth.gis.message.GcInfo;
import com.sollevel.statemachine.StateMachineEvent;

public class GCCaptchaSuccessEvt extends StateMachineEvent
{
	public GCCaptchaSuccessEvt(String pollUrl)
	{
		super("GCCaptchaSuccessEvt");
		payload = new GcPollPayload(pollUrl);
	}

	public void setGISMessage(GcInfo gcInfo)
	{
		((GcPollPayload) payload).setGISMessage(gcInfo);
	}

	public void setHasDynPassword(boolean hasDynPassword)
	{
		((GcPollPayload) payload).setHasDynPassword(hasDynPassword);
	}
}
