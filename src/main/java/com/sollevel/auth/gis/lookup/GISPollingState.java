/*
 * On each entry the counters and flags are reset and polling starts from the PollPayload's poll
 * URL. Each reply arrives through an HttpResponseCallback and goes either to the subclass's
 * processHttpResponse or to retryOrFail, which may call continuePolling again. The exited flag is
 * shared by onExit, onTimeout and notifyCaptchaFailure, and it silences late callbacks and stops
 * further polls. Subclasses decide what a 200/302 reply means, and they set awaitingTimeout when
 * failed polls should keep retrying.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.core.accumulator.AccumulatorEntry;
import app.core.util.ClientConfig;
import client.core.net.http.HttpResponseCallback;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;

/**
 * Polls a captcha result URL (GET) and hands each 200/302 reply to processHttpResponse. Other
 * replies and transport errors are polled again after 4 s while awaitingTimeout is set (the
 * state timeout then ends it), else they fail the captcha with 17402.
 */
public abstract class GISPollingState extends GisState
{
	/**
	 * Both counters are reset to 0 on every entry. Only subclasses change them.
	 */
	protected int redirectCount;
	protected int pollRedirectCount;
	protected boolean awaitingTimeout;
	private int captchaPollCount;
	/**
	 * Once true, continuePolling and both callbacks return at once. This also covers replies that
	 * were in flight when the state was left.
	 */
	private boolean exited;

	public GISPollingState(String stateName, StateMachine machine)
	{
		super(stateName, machine);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		redirectCount = 0;
		pollRedirectCount = 0;
		awaitingTimeout = false;
		exited = false;
		// The cast assumes the entering event's payload is a PollPayload. Any other payload throws
		// ClassCastException.
		startPolling((PollPayload) getPayload());
	}

	@Override
	public void onExit()
	{
		super.onExit();
		exited = true;
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		exited = true;
	}

	protected void startPolling(PollPayload payload)
	{
		captchaPollCount = 0;
		continuePolling(payload.getPollURL());
	}

	/** Number of polls sent since polling started. */
	public int getCaptchaPollCount()
	{
		return captchaPollCount;
	}

	protected void continuePolling(final String url)
	{
		if (exited)
			return;
		// A missing or empty URL ends polling at once with 17301, and no request is sent.
		if (url == null || url.length() == 0)
		{
			ConnectionLog.logDiagInfoEx(logTag, stateName, "Error!!! No polling url.");
			notifyCaptchaFailure(17301);
			return;
		}
		// The count goes up before the request, so polls that later fail are counted too.
		captchaPollCount++;
		addLeafAccumulator(new AccumulatorEntry("CaptchaPollURL", url));
		new ClientFactory().getApacheInstance(ClientConfig.RateSelector).sendHttpRequest(url, 0, null, new HttpResponseCallback()
		{
			@Override
			public void onSuccess(HttpResponse2 response)
			{
				if (exited)
					return;
				addGisResponseDataToLoginInfoAccumulator("captchapoll", response);
				int code = response.getResponseCode();
				// A 302 is handed to the subclass like a 200, so following the redirect is the
				// subclass's job.
				if (code == 200 || code == 302)
					processHttpResponse(response);
				else
					retryOrFail(url, code);
			}

			@Override
			public void onError(HttpResponse2 response)
			{
				if (exited)
					return;
				addGisResponseDataToLoginInfoAccumulator("captchapoll", response);
				retryOrFail(url, response.getResponseCode());
			}
		});
	}

	private void retryOrFail(String url, int code)
	{
		ConnectionLog.e(logTag, stateName, String.format("captcha poll HTTP code = %d", code));
		if (awaitingTimeout)
		{
			// handleDelay calls Thread.sleep, so the thread that delivered the failed reply is
			// blocked for 4 s before the next poll.
			handleDelay(4);
			continuePolling(url);
		}
		else
		{
			// For example, code -4 gives 23420, and a 500 while awaitingTimeout is false gives
			// 17402.
			notifyCaptchaFailure(code == -4 ? 23420 : 17402);
		}
	}

	protected abstract void processHttpResponse(HttpResponse2 response);

	protected void notifyCaptchaFailure(int errorCode)
	{
		// exited is set before posting, so a callback still in flight cannot post a second result.
		exited = true;
		addAuthenticationResult(errorCode, "0");
		StateMachineEvent evt = new CaptchaFailureEvt(errorCode);
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}
}
