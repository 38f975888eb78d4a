package com.sollevel.auth.gc;

import android.content.Context;

import app.connectivity.profile.ConfigManager;

import app.core.util.AmIOnUrl;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.GisAuthController;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gc.payload.GcLoginPayload;
import com.sollevel.auth.gc.state.GcAuthPollState;
import com.sollevel.auth.gc.state.GcAuthenticateState;
import com.sollevel.auth.gc.state.GcCaptchaLaunchState;
import com.sollevel.auth.gc.state.GcCaptchaPollingState;
import com.sollevel.auth.gc.state.GcLookupState;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.lookup.CaptchaDoneState;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

/**
 * <br>
 * 		This class extends {@code GisAuthenticator} class and implements behavior
 *      specific to the GC captcha based authentication sequence.
 *      
 * @see GisAuthenticator
 */
public class GCAuthenticator extends GisAuthenticator implements GisAuthController {

	/**
	 * application context.<br>
	 */
	private static Context appContext;
	
	/**
	 * captcha initial launch state.<br>
	 */
	protected GcCaptchaLaunchState captchaLaunchState;
	
	/**
	 * captcha related polling state.<br>
	 */
	protected GcCaptchaPollingState captchaPollState;
	
	/**
	 * authentication poll state entered after captcha success.<br>
	 */
	protected GcAuthPollState captchaSuccessState;
	
	/**
	 * class constructor.<br> 
	 * @param context application context.
	 */
	public GCAuthenticator(Context context) {
		// appContext is static, so constructing another instance replaces the context that
		// onCaptchaPoll uses for every instance.
		super(context, "GCAuthenticator", "GCAuthenticator");
		appContext = context;
	}

	/**
	 * notifies the connection manager to display the captcha landing page as part of login 
	 * flow.<br>
	 * @param evt {@code GCCaptchaLaunchEvt} instance.
	 * @return {@code true} always.
	 * @see GCCaptchaLaunchEvt
	 */
	private boolean onCaptchaLaunch(GCCaptchaLaunchEvt evt) {
		ConnectionLog.logDiagInfoEx("GCAuthenticator", String.format("Captcha landing page: %s", evt.getCaptchaURL()));
		CaptchaNotification captchaNotifyEvt = new CaptchaNotification(
				CaptchaState.DisplayCaptcha);
		captchaNotifyEvt.setCaptchaUrl(evt.getCaptchaURL());
		notifyConnectionManager(captchaNotifyEvt);
		return true;
	}

/**
 * handles captcha/login failures.<br>
 * @param evt {@code CaptchaFailureEvt} instance.
 * @return {@code true} always.
 * @see CaptchaFailureEvt
 */
	private boolean onCaptchaFailure(CaptchaFailureEvt evt) {
		// by default, we close the captcha browser in case failure notifications
		// and setup a GIS authentication failure.
		CaptchaState eventState = CaptchaState.CloseCaptcha;
		
		// Only 20002 maps to Timeout; every other error code closes the captcha.
		if (evt.getErrorCode() == 20002) {
			// captcha timeout is reported as its own state
			eventState = CaptchaState.Timeout;
		}
		
		CaptchaNotification captchaNotifyEvt = new CaptchaNotification(eventState);
		
		notifyConnectionManager(captchaNotifyEvt);
		
		// The GIS failure always follows the captcha notification. It carries the original error
		// code and asks for a post-auth AmIOn check.
		GisAuthNotification gisNotifyEvt = new GisAuthNotification(evt.getErrorCode());
		gisNotifyEvt.setPerformPostAuthAmIOn(true);
		notifyConnectionManager(gisNotifyEvt);
		
		return true;
	}	

	/* (non-Javadoc)
	 * @see com.sollevel.auth.gis.GisAuthenticator#createStates()
	 * @see GcLookupState
	 * @see GcAuthenticateState
	 * @see GcCaptchaLaunchState
	 * @see GcCaptchaPollingState
	 * @see GcAuthPollState
	 * @see com.sollevel.auth.gis.lookup.CaptchaDoneState
	 */
	@Override
	protected void createStates() {
		// Parent states are built first. The lookup and authenticate states are then replaced with
		// GC versions before the transition table uses them.
		super.createStates();
		lookupState = new GcLookupState(this);
		authenticateState = new GcAuthenticateState(this);
		
		//captcha based login flow states
		captchaLaunchState = new GcCaptchaLaunchState(this);
		captchaPollState = new GcCaptchaPollingState(this);
		new CaptchaDoneState(this);

		captchaSuccessState = new GcAuthPollState(this);

	}

	/* (non-Javadoc)
	 * @see com.sollevel.auth.gis.GisAuthenticator#initializeTransitionTable()
	 * @see com.sollevel.auth.gis.events.LookupEvt
	 * @see com.sollevel.auth.gis.events.AuthenticateEvt
	 * @see com.sollevel.auth.gis.events.AuthFailureEvt
	 * @see com.sollevel.auth.gis.events.AuthSuccessEvt
	 * @see com.sollevel.auth.gis.events.ExitEvt
	 * @see com.sollevel.auth.gis.events.LogoffEvt
	 * @see com.sollevel.auth.gis.events.LogoffDoneEvt
	 * @see com.sollevel.auth.gis.events.LookupFailedEvt
	 * @see com.sollevel.auth.gis.events.CaptchaFailureEvt
	 */
	@Override
	protected void initializeTransitionTable() {
		addTransition(LookupEvt.class, idleState, lookupState);
		addTransition(LookupFailedEvt.class, lookupState, idleState);
		addTransition(AuthenticateEvt.class, lookupState, authenticateState);
		addTransition(AuthSuccessEvt.class, lookupState, authenticatedState);
		
		//captcha based login transitions
		addTransition(GCCaptchaLaunchEvt.class, authenticateState, captchaLaunchState);
		addTransition(GCCaptchaPollEvt.class, captchaLaunchState, captchaPollState);
		// Captcha failure is wired only from the poll state. A failure posted from any other state
		// has no transition in this table.
		addTransition(CaptchaFailureEvt.class, captchaPollState, idleState);
		addTransition(GCCaptchaSuccessEvt.class, captchaPollState, captchaSuccessState);
		
		//captcha authentication success transitions
		addTransition(AuthSuccessEvt.class, captchaSuccessState, authenticatedState);
		addTransition(AuthFailureEvt.class, captchaSuccessState, idleState);
		
		addTransition(LogoffEvt.class, authenticatedState, logoffState);
		addTransition(LogoffDoneEvt.class, logoffState, idleState);
		addTransition(ExitEvt.class, exitingState, exitState);
		addTransition(AuthFailureEvt.class, exitingState, idleState);
		addTransition(LogoffEvt.class, exitingState, logoffState);
		
		// An AuthSuccessEvt while polling goes to idle, not to authenticated. Captcha success
		// reaches the auth poll state through GCCaptchaSuccessEvt instead.
		addTransition(AuthSuccessEvt.class, captchaPollState, idleState);
		
		//we need to time-out captcha related browser popups.
		setStateTimeout(authenticateState, 50);
		setStateTimeout(captchaSuccessState, 50);
		setStateTimeout(captchaPollState, 300);
	}

	/**
	 * overridden this method to add captcha based login related processing snippets.<br>
	 */
	@Override
	protected boolean onEvent(StateMachineEvent evt) {
		// Matching uses the exact class, so subclasses of these events skip the handlers below and
		// go to the parent.
		Class eventClass = evt.getClass();
		
		if (eventClass.equals(GCCaptchaLaunchEvt.class)) {
			return onCaptchaLaunch((GCCaptchaLaunchEvt) evt);
		}else if (eventClass.equals(GCCaptchaPollEvt.class)) {
			return onCaptchaPoll((GCCaptchaPollEvt) evt);
		}else if (eventClass.equals(GCCaptchaSuccessEvt.class)) {
			return onCaptchaSuccess((GCCaptchaSuccessEvt) evt);
		}else if (eventClass.equals(CaptchaFailureEvt.class)) {
			return onCaptchaFailure((CaptchaFailureEvt) evt);
		}else if (eventClass.equals(CloseCaptchaEvent.class)) {
			return onCloseCaptcha((CloseCaptchaEvent) evt);
		}else {
			return super.onEvent(evt);
		}
	}
	
	/**
	 * retrieves the AmIOn url list and populates its first entry in the
	 * poll payload.<br>
	 * @param evt {@code GCCaptchaPollEvt} instance.
	 * @return {@code true} always.
	 */
	private boolean onCaptchaPoll(GCCaptchaPollEvt evt) {
		// The payload must be a GcLoginPayload. Only the first AmIOn URL is used; with an empty
		// list the payload's entry is left unchanged.
		PollPayload payload = (GcLoginPayload) evt.getPayload();

		ArrayList<AmIOnUrl> urls = ConfigManager.getInstance(appContext).getAmIOnList();
		//use only the first url.
		if (urls.size() > 0) {
			payload.setAmIOnEntry(urls.get(0));
		}
		ConnectionLog.logDiagInfoEx("GCAuthenticator", "Starting Captcha poll");
		return true;
	}
	
	/**
	 * handles captcha validation success and notifies the connection manager.<br>
	 * @param evt {@code GCCaptchaSuccessEvt} instance.
	 * @return {@code true} always.
	 */
	private boolean onCaptchaSuccess(GCCaptchaSuccessEvt evt) {
		ConnectionLog.logDiagInfoEx("GCAuthenticator", "Captcha page validation success");
		GCCaptchaSuccessEvt captchaEvt = (GCCaptchaSuccessEvt) evt;
		// The inherited hasDynPassword flag is copied onto the success event before the connection
		// manager is notified.
		captchaEvt.setHasDynPassword(hasDynPassword);
		CaptchaNotification captchaNotifyEvt = new CaptchaNotification(
				CaptchaState.CaptchaSuccess);
		notifyConnectionManager(captchaNotifyEvt);
		return true;
		
	}
	
	/**
	 * handle captcha window close flow.<br>
	 * @param evt {@code CloseCaptchaEvent} instance.
	 * @return {@code true} always.
	 */
	private boolean onCloseCaptcha(CloseCaptchaEvent evt) {
		// The captcha state carried by the event is passed through unchanged.
		CaptchaNotification captchaNotifyEvt = new CaptchaNotification(evt.getCaptchaState());
		notifyConnectionManager(captchaNotifyEvt);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.sollevel.auth.gis.GisAuthenticator#getOwnerName()
	 */
	@Override
	public String getOwnerName() {
		return "GCAuthenticator";
	}

}
