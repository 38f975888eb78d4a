/*
 * Extends the GIS authenticator's state machine with a pre-login captcha loop. createStates swaps
 * in a CG lookup state and adds launch, poll and done states. initializeTransitionTable chains
 * lookup to launch to poll, then poll to idle on failure or to done on success, and done back to
 * lookup. onEvent reports each captcha step to the connection manager, and after success it
 * repeats login with the parameters saved by login.
 */
package com.sollevel.auth.cg;

import android.content.Context;

import com.sollevel.auth.AuthParams;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.cg.captcha.CGCaptchaLaunchState;
import com.sollevel.auth.cg.captcha.CGCaptchaPollingState;
import com.sollevel.auth.cg.captcha.CGLookupState;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.prelogin.CGPayload;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.lookup.CaptchaDoneState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * GIS login behind a pre-login captcha (CG): the lookup finds the gateway's pre-login captcha,
 * the captcha page is shown and its result polled; once solved, the lookup runs again and the
 * GIS login goes on as usual.
 */
public class CGAuthenticator extends GisAuthenticator
{
	private static final String TAG = "CGAuthenticator";

	protected CGCaptchaLaunchState captchaLaunchState;
	protected CGCaptchaPollingState captchaPollState;
	protected CaptchaDoneState captchaDoneState;
	private AuthParams loginParams;

	public CGAuthenticator(Context context)
	{
		super(context, "CGAuthenticator", "CGAuthenticator");
	}

	@Override
	protected void createStates()
	{
		// Runs first, so the CG lookup state below replaces the base one and is not overwritten by
		// it.
		super.createStates();
		lookupState = new CGLookupState(this);
		captchaLaunchState = new CGCaptchaLaunchState(this);
		captchaPollState = new CGCaptchaPollingState(this);
		captchaDoneState = new CaptchaDoneState(this);
	}

	@Override
	protected void initializeTransitionTable()
	{
		super.initializeTransitionTable();
		addTransition(CGCaptchaLaunchEvt.class, lookupState, captchaLaunchState);
		addTransition(CGCaptchaPollEvt.class, captchaLaunchState, captchaPollState);
		addTransition(CaptchaFailureEvt.class, captchaPollState, idleState);
		addTransition(CaptchaSuccessEvt.class, captchaPollState, captchaDoneState);
		addTransition(LookupEvt.class, captchaDoneState, lookupState);
		// Limits the time spent in the poll state to 300, in the units setStateTimeout takes.
		setStateTimeout(captchaPollState, 300);
	}

	@Override
	public void login(AuthParams authParams)
	{
		// Saved so that a solved captcha can repeat the same login.
		loginParams = authParams;
		super.login(authParams);
	}

	@Override
	protected boolean onEvent(StateMachineEvent evt)
	{
		Class<?> eventClass = evt.getClass();
		if (eventClass.equals(CGCaptchaLaunchEvt.class))
		{
			CaptchaNotification notification = new CaptchaNotification(CaptchaState.DisplayCaptcha);
			notification.setCaptchaUrl(((CGPayload) evt.getPayload()).getCaptchaURL());
			notifyConnectionManager(notification);
			// Returning true keeps the base class from also handling this event.
			return true;
		}
		if (eventClass.equals(CaptchaSuccessEvt.class))
		{
			ConnectionLog.i(TAG, "pre-login captcha solved, looking up the login URL again");
			notifyConnectionManager(new CaptchaNotification(CaptchaState.CaptchaSuccess));
			// Repeats the base login with the saved parameters.
			super.login(loginParams);
			return true;
		}
		if (eventClass.equals(CaptchaFailureEvt.class))
		{
			int errorCode = ((CaptchaFailureEvt) evt).getErrorCode();
			// Error code 20002 is reported as a captcha Timeout and any other code as
			// CloseCaptcha. The same code then goes out in a GisAuthNotification with the
			// post-auth AmIOn flag set.
			notifyConnectionManager(new CaptchaNotification(errorCode == 20002 ? CaptchaState.Timeout : CaptchaState.CloseCaptcha));
			GisAuthNotification notification = new GisAuthNotification(errorCode);
			notification.setPerformPostAuthAmIOn(true);
			notifyConnectionManager(notification);
			return true;
		}
		// All other events go to the GIS handling.
		return super.onEvent(evt);
	}

	@Override
	public String getOwnerName()
	{
		return "CGAuthenticator";
	}
}
