package com.sollevel.auth.cg.captcha;

import app.connectivity.util.Branding;
import app.util.StringUtils;
import app.core.accumulator.AccumulatorEntry;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CGLookupState extends LookupState {
	
	public CGLookupState(StateMachine sm) {
		
		super("CGLookupState", sm);
		
	}

	protected void processCGMessage(GISMessage gismessage) {
		
		ConnectionLog.info(tag, String.format("Parsed info: %s", gismessage.toString()));
		super.addLeafAccumulator(new AccumulatorEntry("GISMessage", gismessage.toString()));
		
		super.addLeafAccumulator(new AccumulatorEntry("CaptchaURL", gismessage.getPreLoginUrl()));
		
		int messageType = gismessage.getMessageType();
		int responseCode = gismessage.getResponseCode();
		
		// Lookup only acts on message type 200; other types fail with internal code 20001.
		if (messageType != 200) {

			ConnectionLog.error(tag, "encountered unhandled messageType= ", messageType,
					" and responseCode=", responseCode);

			notifyLookupFailure(20001);

		} else {
			// switch statement to handle responseCode
			switch (responseCode) {

			// 201 is the only handled response code. Any other code falls to default and posts no
			// event.
			case 201:

				// A missing or empty pre-login URL fails with 17309, because the captcha launch
				// needs it.
				if (StringUtils.isNullOrEmpty(gismessage.getPreLoginUrl())) {
					
					// preLoginUrl parsed from Captcha URL is an essential piece of
					// information for CG captcha authentication.
					
					notifyLookupFailure(17309);
					
				} else{
					// If captcha URL is present, post the CG pre-login event.
					// Captcha information will be stored in the event
					StateMachineEvent captchaLaunchEvent = new CGCaptchaLaunchEvt(gismessage);
					captchaLaunchEvent.setAccumulator(accumulator);
					super.postEvent(captchaLaunchEvent);
				}

				break;
				
			default: {
				break;
			}

			}

		}

	}
	
	
	@Override
	protected void processHttpResponse(HttpResponse2 res) {
		
		// Parse CG tags from the response here first; otherwise
		// the parent class handles the response.
		
		String responseBody = res.getResponseBody();
		ConnectionLog.info(tag, "AP/Gateway response: ", Branding.getLogFilteredString(responseBody, 1));

		// map the response data to the accumulator to help analyze initial AP/gateway responses.
		super.addGisResponseDataToLoginInfoAccumulator("lookup", res);
		
		GISMessageParser parser = new GISMessageParser(tag);
		
		GISMessage cgInfo = parser.getCGInfo(responseBody);
		
		// Without CG tags the parent handles the response, e.g. a redirect or meta refresh.
		if(cgInfo != null){
			
			processCGMessage(cgInfo);
			
		}else{
			
			// Maybe we got redirected or metarefreshed
			super.processHttpResponse(res);
		
		}
	
	}
	
	
	

}
