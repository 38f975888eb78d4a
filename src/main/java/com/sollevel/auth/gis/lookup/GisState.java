package com.sollevel.auth.gis.lookup;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.core.util.TimeUtils;
import net.jalvovia.HttpResponse2;

/**
 * Base of the GIS login states: the accumulator records of a login (results, error traces,
 * gateway replies) and the waits the gateway asks for.
 */
public class GisState extends AbstractState
{
	/** The state's name, also used as the second log tag. */
	protected final String stateName;
	protected final String logPrefix;

	public GisState(String stateName, StateMachine machine)
	{
		super(stateName, machine);
		this.stateName = stateName;
		this.logPrefix = stateName;
	}

	protected void addErrorTrace(String code, String description)
	{
		Accumulator errorTrace = new Accumulator("ErrorTrace");
		errorTrace.addLeafAccumulator(new AccumulatorEntry("Code", code));
		errorTrace.addLeafAccumulator(new AccumulatorEntry("Detail", description));
		addAccumulator(errorTrace);
	}

	protected void addAuthenticationResult(int connectionStatusCode, String connectionStatus)
	{
		addLeafAccumulator(new AccumulatorEntry("connectionStatusCode", String.valueOf(connectionStatusCode)));
		addLeafAccumulator(new AccumulatorEntry("connectionStatus", connectionStatus));
		addLeafAccumulator(new AccumulatorEntry("ConnectionEndTime", TimeUtils.getCurrentTime()));
		ConnectionLog.i(logTag, "SQM_CODE: ", connectionStatusCode);
	}

	/** Records one gateway reply of the given login phase (lookup, auth, authpoll...). */
	protected void addGisResponseDataToLoginInfoAccumulator(String phase, HttpResponse2 response)
	{
		Accumulator reply = new Accumulator("GisResponse");
		reply.addLeafAccumulator(new AccumulatorEntry("Phase", phase));
		reply.addLeafAccumulator(new AccumulatorEntry("URL", response.getURL()));
		reply.addLeafAccumulator(new AccumulatorEntry("HttpStatusCode", String.valueOf(response.getResponseCode())));
		addAccumulator(reply);
	}

	/** A page without GIS tags: noted before the redirect or meta-refresh on it is looked for. */
	protected void onNoGisInfo(String url, String body)
	{
		ConnectionLog.i(logTag, stateName, "no GIS tags in page ", url);
		addLeafAccumulator(new AccumulatorEntry("NoGisInfoURL", url));
	}

	/** A reply without GIS tags after the credentials were posted; count is the replies before it. */
	protected void handleNonGisResponse(HttpResponse2 response, String body, int count)
	{
		ConnectionLog.i(logTag, stateName, "non-GIS reply ", count + 1, " from ", response.getURL());
		addLeafAccumulator(new AccumulatorEntry("NonGisResponse" + (count + 1), response.getURL()));
	}

	/** Waits the seconds the gateway asked for. */
	protected void handleDelay(int seconds)
	{
		if (seconds <= 0)
			return;
		try
		{
			Thread.sleep(seconds * 1000L);
		}
		catch (InterruptedException e)
		{
			ConnectionLog.i(logTag, stateName, "delay interrupted");
		}
	}

	/** Waits the seconds the gateway asked for, or defaultSeconds when it gave none. */
	protected void handleDelay(int seconds, int defaultSeconds)
	{
		handleDelay(seconds > 0 ? seconds : defaultSeconds);
	}
}
