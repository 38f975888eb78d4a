/*
 * Polls a captcha result URL until the gateway reports either the captcha outcome or the final
 * authentication message. Each fetched page goes through processHttpResponse: a parsable GC
 * message goes to processGcInfo, and otherwise a redirect is followed, up to a limit.
 * processGcInfo then either posts a success event, reports a captcha failure code, or polls again.
 * The next poll goes to pollURL, which is updated from login results URLs and redirect URLs along
 * the way. pollURL and captchaRetryCount are state shared between these methods; onEnter refreshes
 * pollURL from a PollPayload and always resets the retry count.
 */
package com.sollevel.auth.gc.state;

import app.connectivity.util.Branding;
import app.util.StringUtils;
import app.core.accumulator.AccumulatorEntry;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.lookup.GISPollingState;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.message.GcInfo;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class GcCaptchaPollingState extends GISPollingState
{
	protected String pollURL;				// used to post the target
	protected int captchaRetryCount;		// how many times have we tried and failed the captcha process
	
	public GcCaptchaPollingState(StateMachine parent)
	{
		super("GCCaptchaPollingState: ", parent);
	}
	
	@Override
	protected void continuePolling(String pollUrl){
		super.continuePolling(pollUrl);
	}
	
	private void processGcInfo(GcInfo gcInfo)
	{
		ConnectionLog.info(logTag, stateName, gcInfo.toString());
		super.addLeafAccumulator(new AccumulatorEntry("GISMessage",gcInfo.toString()));
		// The two flags pick which event is posted at the end; when both stay false, polling
		// continues.
		boolean authResultReceived = false;
		boolean startAuthentication = false;
		
		// Keep polling the captcha poll URL until the captcha is validated
		// or the final auth message arrives, then proceed with the authentication phase.
		int messageType = gcInfo.getMessageType();
		int responseCode = gcInfo.getResponseCode();
		int captchaMessageType = gcInfo.getCaptchaMessageType();
		int captchaResponseCode = gcInfo.getCaptchaResponseCode();

		// A final auth message (type 140, response 50 or 100) takes precedence over the captcha
		// fields; for example, type 140 with response 100 ends polling even if the captcha code
		// asks for a retry.
		if (messageType == 140 && (responseCode == 50
							|| responseCode == 100)) 
		{
			// final message; it is handed on with the success event
			if (gcInfo.getLoginResultsURL() != null)
				pollURL = gcInfo.getLoginResultsURL();
			
			authResultReceived = true;
		}
		else
		{
			// Captcha outcome codes: 50 moves on to authentication, 102 and 255 fail with their
			// own codes, 100 counts a retry, and any other code just keeps polling.
			if (captchaMessageType == 140)
			{
				if (captchaResponseCode == 50)
				{
					ConnectionLog.logDiagInfoEx(logTag, stateName, "Captcha validation successful, will proceed with authentication polling.");
					startAuthentication = true;
				}
				else if (captchaResponseCode == 102)
				{
					ConnectionLog.error(logTag, stateName, String.format("Capthca failed with response code: %d", captchaResponseCode));
					notifyCaptchaFailure(17102);
					return;
				}
				 else if (captchaResponseCode == 255)
				{
					ConnectionLog.error(logTag, stateName, String.format("Capthca failed with response code: %d", captchaResponseCode));
					notifyCaptchaFailure(17255);
					return;
				}
				else if (captchaResponseCode == 100)
				{
					captchaRetryCount++;
					ConnectionLog.logDiagInfoEx(logTag, stateName, "Captcha Failed. Retry Count = " + captchaRetryCount);
					// The count is checked after it is raised, so the sixteenth failed attempt
					// ends polling: at 15 failures the count equals 15, is not above 15, and
					// polling continues.
					if (captchaRetryCount > 15)
					{
						ConnectionLog.logDiagInfoEx(logTag, "Max number of captcha attempts exceeded");
						notifyCaptchaFailure(20003);
						return;
					}
				}
				else {
					ConnectionLog.info(logTag, stateName, String.format("captcha polling: got captchaResponseCode=%d", captchaResponseCode));
				}

			} 
			else {
				ConnectionLog.info(logTag, stateName, 
							String.format("captcha polling: got captchaMessageType=%d captchaResponseCode=%d", captchaMessageType, captchaResponseCode));
			}

			// Every non-final path, including a validated captcha, waits here for the message's
			// delay before the event is posted or the next poll is sent.
			handleDelay(gcInfo.getDelay(), 4);
			// the poll URL moves to the login results URL when one is given
			if (gcInfo.getLoginResultsURL() != null)
				pollURL = gcInfo.getLoginResultsURL();		
		}

		if (authResultReceived)
		{
			// This success event also carries the GC message itself, while the startAuthentication
			// branch below sends only the poll URL.
			StateMachineEvent event = new GCCaptchaSuccessEvt(pollURL);
			event.setAccumulator(accumulator);
			((GCCaptchaSuccessEvt)event).setGISMessage(gcInfo);
			super.postEvent(event);
		}
		else if (startAuthentication)
		{
			// the captcha has been approved, continue with authentication
			StateMachineEvent event = new GCCaptchaSuccessEvt(pollURL);
			event.setAccumulator(accumulator);
			super.postEvent(event);
		}
		else
		{
			// At this point pollURL is the URL taken in onEnter, a redirect target, or a login
			// results URL from an earlier message.
			continuePolling(pollURL);
		}
	}
	
	@Override
	public void onEnter()
	{
		// Only a PollPayload supplies the URL; otherwise pollURL keeps whatever value it held
		// before this entry.
		if((getPayload() != null) && (getPayload() instanceof PollPayload))
		{
			PollPayload poller = (PollPayload)getPayload();
			pollURL = poller.getPollURL();
		}

		super.onEnter();
		awaitingTimeout = true;
		
		captchaRetryCount = 0;	// start new with a clean count.
	}
	
	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(logTag, stateName, "Captcha timeout");
		notifyCaptchaFailure(20002);
	}
	
	/**
	 * Handles a page retrieved while polling for the captcha result:
	 * either a GC message or a redirect to follow.
	 */
	@Override
	protected void processHttpResponse(HttpResponse2 httpResponse)
	{
		String responseBody = httpResponse.getResponseBody();
		ConnectionLog.info(logTag, stateName, "AP/Gateway response: ", Branding.getLogFilteredString(responseBody, 1));
		GISMessageParser parser = new GISMessageParser(logTag);
		
		GcInfo gcInfo = parser.getGCInfo(responseBody);
		// A page without GC tags counts as a redirect hop. Because the count is raised before the
		// check, the check first passes when redirectCount reaches 7, and that hop fails with
		// 17502.
		if (gcInfo == null)
		{
			if (++redirectCount > 6)
			{
				ConnectionLog.logDiagInfo(logTag, stateName,
						"GIS failure, redirect count exceeded while polling for Captcha result!!!");
				notifyCaptchaFailure(17502);
				return;
			}
			ConnectionLog.info(logTag, stateName, "GIS/Captcha lookup tags not found, looking for redirect URL");
			String redirectUrl = parser.getRedirectURL(httpResponse);
			if (StringUtils.isNullOrEmpty(redirectUrl))
			{
				ConnectionLog.logDiagInfoEx(logTag, stateName,
						"Protocol error, no redirect or metarefresh URL found");
				notifyCaptchaFailure(17302);
				return;
			}
			
			// Storing the redirect as pollURL means later polls in processGcInfo go to this
			// address unless a login results URL replaces it.
			pollURL = redirectUrl;
			// send GET request to the redirect URL
			continuePolling(redirectUrl);
		} else {
			processGcInfo(gcInfo);
		}	
	}
}
