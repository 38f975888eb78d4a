/*
 * Runs a GIS login as a state machine. login posts LookupEvt, and the lookup either succeeds at
 * once or moves on to the authenticate state, which ends in success or failure; logoff goes
 * through LogoffState back to idle. onEvent puts the credentials into the authenticate payload and
 * turns results into GisAuthNotifications. Between calls it keeps the settings from the setters,
 * the logoff URL from the last success and an accumulator for each login.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigManager;
import app.core.accumulator.Accumulator;
import app.core.util.AmIOnUrl;
import app.core.util.ClientConfig;
import client.core.net.http.HttpResponseCallback;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthParams;
import com.sollevel.auth.GisAuthController;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.lookup.GisState;
import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.auth.gis.lookup.NamedState;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

/**
 * Logs in through a GIS (WISPr style) gateway: the lookup finds the login URL, the authenticate
 * state posts the credentials and polls the result, and logoff calls the gateway's logoff URL.
 * Results go out as GisAuthNotification in an OMAuthenticatorEvent.
 */
public class GisAuthenticator extends StateMachine implements GisAuthController
{
	private static final String TAG = "OM.GisAuthenticator";

	protected GisState idleState;
	protected LookupState lookupState;
	protected AuthenticateState authenticateState;
	protected GisState authenticatedState;
	protected GisState logoffState;
	protected GisState exitingState;
	protected GisState exitState;
	/**
	 * Never assigned in this class; it goes into each login payload next to the credentials.
	 */
	protected boolean hasDynPassword;

	private String username;
	private String password;
	/**
	 * On unless setAuthRetryEnabled turns it off, and it is copied into each authenticate payload.
	 */
	private boolean authRetryEnabled = true;
	private boolean allowedInSecureLogin;
	private String[] tlsProtocols;
	/**
	 * Set by the last AuthSuccessEvt that had one, and LogoffState clears it on use, so each URL
	 * is called at most once.
	 */
	private String logoffUrl;
	/**
	 * Replaced on every login and merged into mainAccumulator on each notification when both
	 * exist.
	 */
	private Accumulator gisAccumulator;
	private Accumulator mainAccumulator;

	public GisAuthenticator(Context context)
	{
		this(context, "GisAuthenticator", "GisAuthenticator");
	}

	/**
	 * Subclasses pass their own instance and class names here.
	 */
	protected GisAuthenticator(Context context, String instanceName, String className)
	{
		super(context, instanceName, className);
	}

	@Override
	protected void createStates()
	{
		// Four of the seven states are plain NamedStates.
		idleState = new NamedState("IdleState: ", this);
		lookupState = new LookupState(this);
		authenticateState = new AuthenticateState(this);
		authenticatedState = new NamedState("AuthenticatedState: ", this);
		logoffState = new LogoffState(this);
		exitingState = new NamedState("ExitingState: ", this);
		exitState = new NamedState("ExitState: ", this);
	}

	@Override
	protected void initializeTransitionTable()
	{
		addTransition(LookupEvt.class, idleState, lookupState);
		// A lookup is also accepted from authenticated, so a logged-in machine can log in again
		// without logging off.
		addTransition(LookupEvt.class, authenticatedState, lookupState);
		addTransition(LookupFailedEvt.class, lookupState, idleState);
		addTransition(AuthenticateEvt.class, lookupState, authenticateState);
		// A lookup can end in success directly, without the authenticate state.
		addTransition(AuthSuccessEvt.class, lookupState, authenticatedState);
		addTransition(AuthSuccessEvt.class, authenticateState, authenticatedState);
		addTransition(AuthFailureEvt.class, authenticateState, idleState);
		addTransition(LogoffEvt.class, authenticatedState, logoffState);
		addTransition(LogoffDoneEvt.class, logoffState, idleState);
		addTransition(ExitEvt.class, exitingState, exitState);
		addTransition(AuthFailureEvt.class, exitingState, idleState);
		addTransition(LogoffEvt.class, exitingState, logoffState);
		// Default timeout for authenticate, in the same unit as setAuthTimeout's seconds;
		// setAuthTimeout replaces it.
		setStateTimeout(authenticateState, 50);
	}

	@Override
	public AbstractState getInitialState()
	{
		return idleState;
	}

	@Override
	public AbstractState getFinalState()
	{
		return exitState;
	}

	@Override
	public String getOwnerName()
	{
		return "GisAuthenticator";
	}

	@Override
	protected boolean onEvent(StateMachineEvent evt)
	{
		Class<?> eventClass = evt.getClass();
		// Events are matched by exact class, so a subclass of these events is not handled here.
		if (eventClass.equals(AuthenticateEvt.class))
		{
			LoginPayload payload = (LoginPayload) evt.getPayload();
			// Credentials enter only here, so setUserCreds must run before the AuthenticateEvt is
			// handled for them to count.
			payload.setUserCreds(username, password, hasDynPassword);
			payload.setAuthRetry(authRetryEnabled);
		}
		else if (eventClass.equals(AuthSuccessEvt.class))
		{
			AuthSuccessEvt success = (AuthSuccessEvt) evt;
			// A success without a logoff URL keeps the earlier one.
			if (success.getLogoffUrl() != null)
				logoffUrl = success.getLogoffUrl();
			// The code is passed unchanged, for example 17050, or 14407 for already logged in.
			GisAuthNotification notification = new GisAuthNotification(success.getCode());
			notification.setRedirectionUrl(success.getRedirectUrl());
			notifyConnectionManager(notification);
		}
		else if (eventClass.equals(AuthFailureEvt.class))
		{
			AuthFailureEvt failure = (AuthFailureEvt) evt;
			GisAuthNotification notification = new GisAuthNotification(failure.getErrorCode());
			notification.setPerformPostAuthAmIOn(failure.getPerformPostAuthAmIOn());
			notifyConnectionManager(notification);
		}
		else if (eventClass.equals(LookupFailedEvt.class))
		{
			notifyConnectionManager(new GisAuthNotification(((LookupFailedEvt) evt).getErrorCode()));
		}
		// Returns true for every event, including those not matched above.
		return true;
	}

	/** Sends the result to the connection manager; the login's records join the main accumulator. */
	public void notifyConnectionManager(AuthNotification authNotification)
	{
		ConnectionLog.i(TAG, "auth notification: ", authNotification.getResponseCode());
		// Skipped when no main accumulator was set or no login has run yet.
		if (mainAccumulator != null && gisAccumulator != null)
			mainAccumulator.addAccumulator(gisAccumulator);
		EventBus.getInstance().broadcast(new OMAuthenticatorEvent(authNotification));
	}

	@Override
	public void initialize()
	{
		super.start();
	}

	@Override
	public void uninitialize()
	{
		super.shutdown();
	}

	/** Starts at the walled-garden reply when the params carry one, else at the first AmIOn URL. */
	@Override
	public void login(AuthParams authParams)
	{
		ConnectionLog.i(TAG, "******** GIS LOGIN ********");
		ArrayList<AmIOnUrl> amIOnList = authParams == null ? null : authParams.getAmIOnList();
		AmIOnUrl amIOn = (amIOnList == null || amIOnList.isEmpty()) ? null : amIOnList.get(0);
		String amIOnResponse = amIOn == null ? null : amIOn.getResponse();
		// When the params carry a reply, the lookup starts from it and no AmIOn URL is passed.
		HttpResponse2 response = authParams == null ? null : authParams.getResponse();
		StateMachineEvent evt;
		if (response != null)
			evt = new LookupEvt(response, amIOnResponse, tlsProtocols, allowedInSecureLogin);
		else
			evt = new LookupEvt(amIOn != null ? amIOn.getUrl() : ConfigManager.getInstance(mContext).getAmIOnUrl(),
					amIOnResponse, tlsProtocols, allowedInSecureLogin);
		// A fresh accumulator for each login keeps each login's records apart until they are
		// merged.
		gisAccumulator = new Accumulator("GisLoginInfo");
		evt.setAccumulator(gisAccumulator);
		postEvent(evt);
	}

	@Override
	public void logoff(String reason)
	{
		ConnectionLog.i(TAG, "logoff: ", reason);
		// The reason is only logged, and the table has LogoffEvt transitions only from
		// authenticated and exiting.
		postEvent(new LogoffEvt());
	}

	@Override
	public void setUserCreds(String username, String password, boolean isSSOEnabled)
	{
		// isSSOEnabled is ignored.
		this.username = username;
		this.password = password;
	}

	@Override
	public void setSessionId(String sessionId)
	{
	}

	@Override
	public void setAuthTimeout(int secs)
	{
		setStateTimeout(authenticateState, secs);
	}

	@Override
	public void setAllowedInSecureLogin(boolean allowed)
	{
		allowedInSecureLogin = allowed;
	}

	@Override
	public void setAuthRetryEnabled(boolean enabled)
	{
		authRetryEnabled = enabled;
	}

	@Override
	public void setAccumulator(Accumulator accumulator)
	{
		mainAccumulator = accumulator;
	}

	@Override
	public void setConnectionFlowAccumulator(Accumulator connFlowAccumulator)
	{
	}

	@Override
	public void setTLSProtocols(String[] tlsProtocols)
	{
		this.tlsProtocols = tlsProtocols;
	}

	/** Calls the gateway's logoff URL (when the login gave one), then posts LogoffDoneEvt. */
	private class LogoffState extends GisState
	{
		LogoffState(StateMachine machine)
		{
			super("LogoffState: ", machine);
		}

		@Override
		public void onEnter()
		{
			super.onEnter();
			// With no logoff URL there is nothing to call, so the state returns to idle at once.
			if (logoffUrl == null)
			{
				postEvent(new LogoffDoneEvt());
				return;
			}
			String url = logoffUrl;
			// Cleared before the request, so a second logoff without a new login skips the call.
			logoffUrl = null;
			new ClientFactory().getApacheInstance(ClientConfig.RateSelector, tlsProtocols).sendHttpRequest(url, 0, null, new HttpResponseCallback()
			{
				@Override
				public void onSuccess(HttpResponse2 response)
				{
					ConnectionLog.i(TAG, "logoff reply: ", response.getResponseCode());
					// Both callbacks post LogoffDoneEvt, so the machine returns to idle whatever
					// the gateway replies.
					postEvent(new LogoffDoneEvt());
				}

				@Override
				public void onError(HttpResponse2 response)
				{
					ConnectionLog.e(TAG, "logoff failed: ", response.getResponseCode());
					postEvent(new LogoffDoneEvt());
				}
			});
		}
	}
}
