package com.sollevel.auth.cg.prelogin;

import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.auth.gis.payload.PollPayload;

public class CGPollPayload extends PollPayload {
	/**
	 * Reference to cg_message instance
	 * 
	 * @see GISMessage
	 */
	private final GISMessage cgMessage;
	/**
	 * CGPollPayload
	 * 
	 * @param cg_message GISMessage
	 * 
	 * @see GISMessage
	 */
	public CGPollPayload(GISMessage cg_message){
		
		// Polling starts at the message's pre-login results URL. The message is kept so its retry
		// limit can be read later.
		super(cg_message.getPreLoginResultsURL());
		this.cgMessage = cg_message;
		
	}
	
	/**
	 * PreLoginResultsURL accessor
	 * 
	 * @return String
	 */
	public String getPreLoginResultsURL(){
		
		if(cgMessage == null){
			
			return null;
		
		}
		
		return this.cgMessage.getPreLoginResultsURL();
	
	}
	
	/**
	 * PreLoginRetryLimit accessor
	 * 
	 * @return int
	 */
	public int getPreLoginRetryLimit(){
		
		// Zero is returned when no message is held.
		if(cgMessage == null){
			return 0;
		
		}
		
		return this.cgMessage.getPreLoginRetryLimit();
	
	}
	
}
