package com.sollevel.auth.gc.state;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.util.StringUtils;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

import app.core.accumulator.AccumulatorEntry;

public class GcAuthenticateState extends AuthenticateState
{
	public GcAuthenticateState(StateMachine parent)
	{
		super("GCAuthenticateState", parent);
	}

	/**
	 * Logs the user in to the venue network.
	 * This step represents the GIS login to the venue network.
	 */
	@Override
	public void onEnter()
	{
		// Cookies are set up before the base onEnter runs, so it starts from a cleared cookie
		// store.
		setupCookie();
		super.onEnter();
	}

	/**
	 * Launches the captcha screen, if the venue requires captcha to be completed.
	 */
	@Override
	protected void processGISInfo(GisInfo gisMessage)
	{	
		ConnectionLog.logDiagInfoEx(logTag, "processGISInfo started with GIS Message: " + gisMessage.toString());
		int messageType = gisMessage.getMessageType();
		int responseCode = gisMessage.getResponseCode();
		
		// Only this type and code pair leads to captcha handling. Every other message goes
		// straight to base processing.
		if(messageType == 120 && responseCode == 201)
		{
			// Honours the delay carried in the message before the captcha is launched.
			handleDelay(gisMessage.getDelay());
			super.addLeafAccumulator(new AccumulatorEntry("GISMessage",gisMessage.toString()));
			super.addLeafAccumulator(new AccumulatorEntry("CaptchaURL",gisMessage.getRedirectionURL()));
			/* If we have a parsable Redirect URL then launch captcha */
			if(!StringUtils.isNullOrEmpty(gisMessage.getRedirectionURL()))
			{
				GCCaptchaLaunchEvt captchaLaunchEvt = new GCCaptchaLaunchEvt(gisMessage);
				captchaLaunchEvt.setAccumulator(accumulator);
				super.postEvent(captchaLaunchEvt);
				// Returns so the base class does not also process this message. The launch event
				// takes over.
				return;
			}
			else
				notifyAuthFailure(17309, false);
		}
		
		// Also reached after notifyAuthFailure when the captcha URL is empty, so the message still
		// goes through base processing.
		super.processGISInfo(gisMessage);
	}
	
	protected void setupCookie()
	{        
		// The payload must be a LoginPayload. Its login URL selects the cookie to write back.
		LoginPayload payload = (LoginPayload)getPayload();
		String cookieURL = payload.getLoginURL();
	
	        //Set the cookie
	        CookieSyncManager.createInstance(context).sync();
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.setAcceptCookie(true);
	        // Clears every cookie, then writes back those of the login URL (when it has any).
	        String cookie = cookieManager.getCookie(cookieURL);
	        cookieManager.removeAllCookie();
	        if (cookie != null)
	       cookieManager.setCookie(cookieURL, cookie);
	}

}
