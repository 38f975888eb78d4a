package com.sollevel.auth.cg.prelogin;

import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class CGPayload extends CaptchaPayload {

	/*
	 * Reference to the CG message instance
	 * 
	 * @see GISMessage
	 */
	private final GISMessage cgMessage;

	/*
	 * Constructor CGPayload
	 * 
	 * @param cg_message GISMessage
	 * 
	 * @see GISMessage
	 */
	public CGPayload(GISMessage cg_message){
		
		// The captcha URL handed to the parent is the message's pre-login URL. A null message
		// throws here, before the field is set.
		super(cg_message.getPreLoginUrl());
		this.cgMessage = cg_message;
		
	}

	/*
	 * CG message getter
	 * 
	 * @return GISMessage
	 * 
	 * @see GISMessage
	 */
	public final GISMessage getCGMessage(){
		
		return cgMessage;
	
	}
	
}
