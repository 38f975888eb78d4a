/*
 * On entry, runs the parent's entry steps and then reads the GIS message from its GisInfoPayload.
 * It posts a captcha-poll event that carries that message and this state's accumulator, which
 * hands control on to captcha polling.
 */
package com.sollevel.auth.gc.state;

import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.payload.GisInfoPayload;
import com.sollevel.auth.gis.lookup.NamedState;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class GcCaptchaLaunchState extends NamedState
{		
    public GcCaptchaLaunchState(StateMachine parent)
    {
        super("GCCaptchaLaunchState: ", parent);
    }
	
    protected void initiateCaptchaPolling()
    {
    	// The payload must be a GisInfoPayload; any other type throws ClassCastException here.
    	GisInfoPayload gisInfoPayload = (GisInfoPayload)getPayload();	
    	GisInfo info = gisInfoPayload.getGisInfo();
        StateMachineEvent event = new GCCaptchaPollEvt(info);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }
	
    @Override
    public void onEnter()
    {
		super.onEnter();
		initiateCaptchaPolling();
    }
}
