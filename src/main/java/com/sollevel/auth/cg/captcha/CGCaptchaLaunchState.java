/*
 * On entry, pulls the CG message out of this state's payload and posts a captcha poll event built
 * from it, carrying this state's accumulator along.
 */
package com.sollevel.auth.cg.captcha;

import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.prelogin.CGPayload;
import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.auth.gis.lookup.NamedState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaLaunchState extends NamedState {
	
	public CGCaptchaLaunchState(StateMachine sm){
		super("CGCaptchaLaunchState: ", sm);
		
	}
	
	protected void initiateCaptchaPolling(){
		
		// The payload must be a CGPayload; any other payload type throws ClassCastException here.
		CGPayload payload = (CGPayload) this.getPayload();
		GISMessage msg = payload.getCGMessage();
		StateMachineEvent captchaEvent = new CGCaptchaPollEvt(msg);
		captchaEvent.setAccumulator(accumulator);
		super.postEvent(captchaEvent);
		
	}
	
	
	@Override
	public void onEnter(){
		
		super.onEnter();
		this.initiateCaptchaPolling();
	
	}

}
