package com.sollevel.auth.gc.state;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gc.payload.GcPollPayload;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

/**
 * This state is for polling for captcha authentication results.
 * 
 * If the payload carries a GIS message from the captcha poll, it is processed directly;
 * otherwise the poll URL of the payload is polled.
 * 
 *
 */
public class GcAuthPollState extends AuthenticateState 
{

	public GcAuthPollState(StateMachine parent) 
	{
		super("GCAuthPollState: ", parent);
	}	
	
	private void continuePollingFromPayload()
	{
		// Assumes a GcPollPayload that carries a poll URL.
		GcPollPayload pollPayload = (GcPollPayload)getPayload();
		pollUrl = pollPayload.getPollURL();			
		super.continuePolling(pollUrl);
	}
	
	/**
	 * Lets browser know that the GC login attempt failed, before handling
	 * the failure
	 * @param error error code
	 */
	@Override
	protected void handleAuthFailure(int error)
	{
		super.postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));
		super.handleAuthFailure(error);
	}

	@Override
	public void onEnter()
	{
		// Resets inherited state before either path is chosen.
		super.reset();
		GisInfo gisMessage = null;
		if((getPayload() != null) && (getPayload() instanceof GcPollPayload))
			gisMessage = ((GcPollPayload)getPayload()).getGISMessage();

		// A GIS message from the captcha poll already holds the result, so the GIS poll is
		// skipped.
		if(gisMessage!= null)
		{
			// Captcha polling completed with the gisMessage.
			ConnectionLog.info(
					logTag, stateName, "Processing GISMessage from CaptchaPoll state");
			super.processGISInfo(gisMessage);
		}
		else
		{
			continuePollingFromPayload();
		}
	}
	
	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.error(logTag, stateName,
				"GIS authentication timeout occurred!");
		// super.onTimeout() has already reported the failure; only the captcha view is closed here.
		super.postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));
	}
}
