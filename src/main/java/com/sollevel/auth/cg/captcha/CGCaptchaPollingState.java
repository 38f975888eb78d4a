package com.sollevel.auth.cg.captcha;

import app.connectivity.util.Branding;
import app.util.StringUtils;
import app.core.accumulator.AccumulatorEntry;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.cg.prelogin.CGPollPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.message.GISMessage;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.lookup.GISPollingState;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaPollingState extends GISPollingState {
	
	// How many times to allow the gateway to redirect us.
	// After this count has been exceeded, we will go into error handling.
	private static final int MAX_GATEWAY_REDIRECTS = 3;
	
	// counter to track how many redirect were done by gateway
	int redirectCount;
	        
	// resultsUrl and retryLimit are taken from our payload in startPolling.
	int retryLimit;
	String resultsUrl;
	
	
	public CGCaptchaPollingState(StateMachine sm){
		super("CGCaptchaPollingState: ", sm);
		// Set only here. startPolling does not reset it, so the redirect limit spans every polling
		// run of this state object.
		redirectCount = 0;
		
	}
	
	void processCaptchaInfo(GISMessage gisMessage){
		
		// Message contains info on how we should handle the response.
		//
		// Handled response codes:
		//  50  - proceed to the next phase
		//  100 - login failed
		//  102 - server timeout
		//  105 - server disabled
		//  201 - pending
		//
		ConnectionLog.logDiagInfoEx(tag, logPrefix, "processCaptchaInfo: " + gisMessage.toString());
		super.addLeafAccumulator(new AccumulatorEntry("GISMessage", gisMessage.toString()));
		
		int messageType = gisMessage.getMessageType();
		int responseCode = gisMessage.getResponseCode();
		// Only message type 201 carries a captcha status; any other type fails with internal code
		// 20001.
		if(messageType != 201){
			ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha Failed: unhandled messageType= ", messageType, " reponseCode=", responseCode);
			notifyCaptchaFailure(20001);
			
		}else{
			switch(responseCode) {
				// Server timeout (102) maps to failure code 17102.
				case 102: // we know we got a captcha status msg, but
				
					// something is wrong with the
					// response code within the message
					ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
					notifyCaptchaFailure(17102);
					break;
			
				case 105:
					ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha Failed: Server Disabled response code (105)");
					notifyCaptchaFailure(17105);
					break;
			
				// Login failed (100) maps to failure code 17100.
				case 100:
					// Server thinks we've failed the captcha...
					ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha!!! Login Failed");
					notifyCaptchaFailure(17100);
					break;

				case 50: {
					// Proceed to the next phase right now.
					
					redirectCount++;
					// Each code 50 response counts. The fourth one (4 > 3) fails with 20001
					// instead of posting success.
					if(redirectCount > MAX_GATEWAY_REDIRECTS){
						
						ConnectionLog.logDiagInfoEx(tag, logPrefix, "Exceeded captcha redirects");
						
						super.addLeafAccumulator(new AccumulatorEntry("DiagMessage", "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
						notifyCaptchaFailure(20001); // INTERNAL error code
					
					}else{
						
						StateMachineEvent captchaSuccessEvent = new CaptchaSuccessEvt();
						captchaSuccessEvent.setAccumulator(accumulator);
						super.postEvent(captchaSuccessEvent);
					
					}
					
					break;
				
				}
			
				case 201:
					// received pending response code
					// the retry count logic below handles APs reporting pending captcha forever
					handleDelay(gisMessage.getDelay(), 4);
					ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha Authentication: Pending");
					ConnectionLog.logDiagInfoEx(tag, logPrefix, "Retry Count = " + gisMessage.getPreLoginRetryCount());
					// stop polling
					if(gisMessage.getPreLoginRetryCount() >= this.retryLimit){
						
						ConnectionLog.logDiagInfoEx(tag, logPrefix, "Exceeded captcha max retry limit");
						if(super.getCaptchaPollCount() == 1) {
							// on the first captcha poll, the gateway has rejected the login attempt
							ConnectionLog.logDiagInfoEx(tag, logPrefix, "gateway has rejected the login attempt");
						}
						super.addLeafAccumulator(new AccumulatorEntry("DiagMessage", "Exceeded captcha max retry limit"));
						
						notifyCaptchaFailure(20003); // retry limit exceeded error code
					
					}else if(super.getCaptchaPollCount() >= 60){ // poll count reached to the limit
						
						ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha timed-out");
						super.addLeafAccumulator(new AccumulatorEntry("DiagMessage", "Captcha timed-out"));
						
						notifyCaptchaFailure(20002);
						
					}else if(super.getCaptchaPollCount() != 0){
						
						super.continuePolling(resultsUrl);
					}
						
					break;
				
					// Any other response code inside a type 201 message fails with 20001.
					default:
						ConnectionLog.logDiagInfoEx(tag, logPrefix, "Captcha Failed: unhandled reponseCode", responseCode);
						notifyCaptchaFailure(20001);
				
			}
			
		}
	
	}
	
	@Override
	public void onTimeout(){
		
		// The parent's timeout handling runs first, then captcha failure 20002 is reported.
		super.onTimeout();
		ConnectionLog.info(tag, logPrefix, "Timeout during captcha polling state");
		notifyCaptchaFailure(20002);
	
	}
	
	@Override
	protected void processHttpResponse(HttpResponse2 res){
		
		// Look for CG tags in the response; if they aren't found,
		// pick the redirect URL and continue polling.
		String responseBody = res.getResponseBody();
		ConnectionLog.info(tag, logPrefix, "AP/Gateway response: ", Branding.getLogFilteredString(responseBody, 1));

		GISMessageParser parser = new GISMessageParser(tag);
		
		GISMessage cgInfo = parser.getCGInfo(responseBody);
		
		if(cgInfo == null){
			
			// We didn't see any CaptchaTags.
			
			// After several unsuccessful polls and redirects, suspect a
			// problem with the gateway response, e.g. a redirect loop.
			pollRedirectCount++;
			// pollRedirectCount is inherited. The seventh response without captcha tags fails with
			// 17502 instead of following another redirect.
			if(pollRedirectCount > 6) {
				
				ConnectionLog.logDiagInfo(tag, logPrefix, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
				
				notifyCaptchaFailure(17502);
				
				return;
			
			}
			
			ConnectionLog.info(tag, logPrefix, "Captcha tags not found, looking for redirect/metarefresh URL");
			
			String redirectUrl = parser.getRedirectURL(res);
			
			// A response with neither captcha tags nor a redirect URL ends polling with 17302.
			if(StringUtils.isNullOrEmpty(redirectUrl)){
				
				ConnectionLog.info(tag, logPrefix, "Protocol error, no redirect or metarefresh URL found");
				
				notifyCaptchaFailure(17302);
				
				return;
			
			}else{
				
				// Continue polling
				super.continuePolling(redirectUrl);
			
			}
		
		}else{
			
			processCaptchaInfo(cgInfo);

		}
		
	}
	
	// we override startPolling to pull more information from the payload
	// the parent class handles it's polling payload.
	@Override
	protected void startPolling(PollPayload pl){
		
		// The payload must be a CGPollPayload. The limit and results URL are read before the
		// parent starts polling, so they already hold this run's values when responses are
		// processed.
		CGPollPayload payload = (CGPollPayload) pl;
		retryLimit = payload.getPreLoginRetryLimit();
		resultsUrl = payload.getPreLoginResultsURL();
		
		super.startPolling(payload);
	
	}

}
