/*
 * Runs the lookup step of a login state machine: on entry it takes a response already carried in
 * the start payload, or requests the start URL, and parses each response body for GIS information.
 * An INITIAL_REDIRECT message with code 0 posts an AuthenticateEvt, and a PROXY_DETECTED message
 * with code 200 fetches the next URL. Pages without GIS tags are followed through a meta-refresh
 * URL or a 302 Location header. Any other outcome records an error trace and posts a
 * LookupFailedEvt with a numeric cause. The fields lastUrl, proxyUrl, amIOnUrl and redirectCount
 * carry state between HTTP callbacks and are reset in onEnter. Handling of 503 responses is a hook
 * that this class always declines.
 */
package com.sollevel.auth.gis.lookup;

import app.connectivity.util.Branding;
import app.core.util.ClientConfig;
import app.util.StringUtils;
import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connectivity.profile.ConfigManager;
import net.jalvovia.ClientFactory;
import client.core.net.http.HttpResponseCallback;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Lookup state looks up the GIS record, following any redirects or meta-refresh
 * URLs as necessary.
 *
 */

public class LookupState extends GisState
{
	
	// Set to 2 when a retry falls back to the am-I-on URL.
	protected static int lookupMode = 5;
	/**
	 * Next URL from the last PROXY_DETECTED message; resolveRetryUrl retries it when a response
	 * came back from that same URL.
	 */
	protected String proxyUrl;
	/**
	 * URL most recently passed to continueLookup. It is empty right after onEnter, and
	 * followProxyUrl reuses it when the proxy gives no next URL.
	 */
	private String lastUrl;
	private String amIOnUrl;
	/**
	 * Number of 302 hops followed since onEnter; meta-refresh and proxy hops do not increase it.
	 */
	protected int redirectCount;
	/**
	 * Taken from the start payload, then passed to every HTTP client and forwarded in the
	 * AuthenticateEvt.
	 */
	private String[] tlsProtocols;
	
    public LookupState(StateMachine owner)
    {
        this("LookupState: ", owner);
    }

	/**
	 * Creates a new LookupState object.
	 * 
	 * @param tag
	 * @param owner
	 */
	public LookupState(String tag, StateMachine owner)
	{
		super(tag, owner);
	}

	/**
	 * Shared by the response carried in the start payload and by 200/302 callbacks, so both are
	 * recorded in the same way before parsing.
	 */
	private void processLookupResponse(HttpResponse2 hresp)
	{
        addGisResponseDataToLoginInfoAccumulator("lookup", hresp);
        processHttpResponse(hresp);
	}
	
	
	/**
	 * Lookup URL.
	 */
	protected void continueLookup(String lookupUrl)
	{
		ConnectionLog.i(logTag, stateName, String.format("lookup URL: %s", lookupUrl));
		// Records the redirect count as it stands at each hop, so the accumulator shows how many
		// 302s led to this URL.
		super.getAccumulator().updateLeafAccumulator(new AccumulatorEntry("GISRedirectCount", String.valueOf(redirectCount)));
		super.addLeafAccumulator(new AccumulatorEntry("LookupURL", lookupUrl));
		ClientFactory cf = new ClientFactory();
		
		// The request completes through the callback below; the method itself returns without
		// waiting for a result.
		cf.getApacheInstance(ClientConfig.RateSelector, tlsProtocols).sendHttpRequest(lookupUrl, 0, null, new HttpResponseCallback() {
			/**
			 * A callback method for http failures.
			 * 
			 * @param hresp
			 */
			@Override
			public void onError(HttpResponse2 hresp)
			{
				int httpErrorCode = hresp.getResponseCode();
				ConnectionLog.e(logTag, stateName, String.format("Http error. Code = %d", httpErrorCode));
                addGisResponseDataToLoginInfoAccumulator("lookup", hresp);
				addErrorTrace(String.valueOf(httpErrorCode), hresp.getThrowable().getMessage());
				// Code -4 maps to cause 23420 and every other code to 17402, the same mapping
				// handleUnexpectedStatus uses.
				if (httpErrorCode != -4)
				{
					notifyLookupFailure(17402);
				}
				else
				{
					notifyLookupFailure(23420);
				}
			}

			/**
			 * A callback method for each http response.
			 * 
			 * @param hresp
			 */
			@Override
			public void onSuccess(HttpResponse2 hresp)
			{
				int responseCode = hresp.getResponseCode();

				// Only 200 and 302 are parsed. Any other status goes first to the 503 hook, and if
				// that declines, to a generic 17402 failure.
				if (responseCode == 200 || responseCode == 302)
				{
					processLookupResponse(hresp);
				}
				else if (!handle503Error(hresp))
				{
					handleGisFailure(hresp);
				}
			}
		});

		lastUrl = lookupUrl;
	}

	
	/**
	 * Reached only when canHandle503Errors returns true, which the base version never does, so a
	 * subclass that enables 503 handling overrides this as well.
	 */
	protected void handle503Retry(HttpResponse2 hresp, String resolvedRetryUrl)
	{
		// Should never come here!
		ConnectionLog.e(logTag, "Should never come here. Something is wrong!!");
		
	}

	/**
	 * Logs the failed response and signals lookup failure with the given cause.
	 * 
	 * @param hresp
	 * @param cause
	 */
	protected void handleLookupFailed(HttpResponse2 hresp, int cause)
	{
		ConnectionLog.e(logTag, stateName, String.format("GIS failure: HTTP code = %d", hresp.getResponseCode()));
		addErrorTrace(String.valueOf(hresp.getResponseCode()), hresp.getResponseBody());
		addGisResponseDataToLoginInfoAccumulator("lookup", hresp);
		notifyLookupFailure(cause);
	}


	/**
	 * Handles failures detected in an http response.
	 * 
	 * @param hresp
	 */
	private void handleGisFailure(HttpResponse2 hresp)
	{
		
		int code = hresp.getResponseCode();
		
		ConnectionLog.e(logTag, stateName, String.format("GIS failure: HTTP code = %d", code));
		addErrorTrace(String.valueOf(hresp.getResponseCode()), hresp.getResponseBody());
        addGisResponseDataToLoginInfoAccumulator("lookup", hresp);
		// Always cause 17402, without the -4 distinction made in onError.
		notifyLookupFailure(17402);
	}

	/**
	 * Called just after this state has been entered.
	 */
	private void startLookup(StartPayload payload)
	{
		HttpResponse2 lookupResponse = payload.getHttpResonseData();
		tlsProtocols = payload.getTLSProtocols();
		// A response already present in the payload is parsed without a new request, and its URL
		// becomes the am-I-on URL.
		if (lookupResponse != null)
		{
			amIOnUrl = lookupResponse.getURL();
			processLookupResponse(lookupResponse);
		}
		else
		{
			// Replaces the configured URL read in onEnter; both branches assign amIOnUrl, so the
			// config value never survives past startup.
			amIOnUrl = payload.getStartUrl();
			continueLookup(amIOnUrl);
		}

	}

	/**
	 * Returns true when the hook takes responsibility for the response, and every caller then
	 * skips its own failure notification. The retry URL is resolved before the hook is called.
	 */
	private boolean handle503Error(HttpResponse2 hresp)
	{
		if ( canHandle503Errors() && responseContains503(hresp) )
		{
			ConnectionLog.i(logTag, stateName, "Handling 503 error for response : ", 
					hresp.getResponseBody());
			
			String resolvedUrl = resolveRetryUrl(hresp);
			
			handle503Retry(hresp, resolvedUrl);
			
			return true;
		}
		else
		{
			ConnectionLog.i(logTag, stateName, "Will not handle 503");
			return false;
		}
  }
	
	/**
	 * Both this and responseContains503 must return true for the 503 hook to run.
	 */
	protected boolean canHandle503Errors()
	{
   //Implemented by subclasses. 
      return false;
	}
	
	protected boolean responseContains503(HttpResponse2 resp)
	{
	  //Implemented by subclasses. 
      return false;
	}

	
	/**
	 * Use this to signal failure of the lookup operation.
	 * 
	 * @param cause
	 */
	protected void notifyLookupFailure(int cause)
	{
		// Records the cause as the authentication result, then posts the failure event carrying
		// the shared accumulator so the next state sees the trace.
		addAuthenticationResult(cause, "0");
		
		// Cause indicates why lookup failed.
		StateMachineEvent smEvent = new LookupFailedEvt(cause);
		smEvent.setAccumulator(accumulator);
		super.postEvent(smEvent);
	}

	/**
	 * Called just before this state is entered. The base class implementation of
	 * onEnter() is called just before this one is called.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();
		// Reset on every entry so counts and URLs from an earlier pass cannot leak into this one.
		redirectCount = 0;
		lastUrl = "";
		amIOnUrl = ConfigManager.getInstance(context).getAmIOnUrl();
		// Empty rather than null, so the non-null check in resolveRetryUrl passes and only the
		// equality test decides.
		proxyUrl = "";
		startLookup((StartPayload) getPayload());
	}

	/**
	 * This method is called once the final gis info for logging in has been obtained.
	 * 
	 * @param info
	 * @param hresp
	 */
	protected void processFinalResponse(GisInfo info, HttpResponse2 hresp)
	{
		super.addLeafAccumulator(new AccumulatorEntry("loginUrl", info.getLoginURL()));
		super.addLeafAccumulator(new AccumulatorEntry("locationId", info.getAccessLocation()));
		super.addLeafAccumulator(new AccumulatorEntry("locationDescription", info.getLocationName()));

		StartPayload startPayload = (StartPayload) getPayload();
    
		// Carries the am-I-on URL, the login and abort URLs, the TLS protocols and the payload's
		// secure-login flag to the authentication step.
		StateMachineEvent smEvent = new AuthenticateEvt(amIOnUrl, info.getLoginURL(), info.getAbortLoginURL(), tlsProtocols, startPayload.getAllowedInSecureLogin());
		smEvent.setAccumulator(accumulator);
		super.postEvent(smEvent);
	}

	protected void processHttpResponse(HttpResponse2 hresp)
	{
		String gisResponse = hresp.getResponseBody();
		
		ConnectionLog.i(logTag, stateName, "AP/Gateway response: ",
				Branding.getLogFilteredString(gisResponse, 1));
		
		GISMessageParser parser = new GISMessageParser(logTag);
		// A null result means the page had no GIS tags, which sends it to the redirect and
		// meta-refresh handling below.
		GisInfo info = parser.getGISInfo(gisResponse);
		if (info != null)
		{
			ConnectionLog.i(logTag, stateName, String.format("Parsed info: %s", info
					.toString()));
			handleGisInfo(info, hresp);
		}
		else
		{
			// Could not find gis information in this page. This could be a page
			// with a meta refresh or a 302 with a location header.
			onNoGisInfo(hresp.getURL(), gisResponse);
			
			handleNoGisTags(hresp);
		}
	}

	private void handleGisInfo(GisInfo info, HttpResponse2 hresp)
	{
		super.addLeafAccumulator(new AccumulatorEntry("GISMessage", info
				.toString()));

		int messageType = info.getMessageType();
		int messageResponseCode = info.getResponseCode();
		
		ConnectionLog.i(logTag, stateName, String.format("message type:%s, responseCode %s", messageType, messageResponseCode));
		
		// For example, type 100 with code 0 finishes the lookup, and type 110 with code 200
		// follows the proxy. Code 255 under either type fails with 17255, and anything else fails
		// with 17001.
		switch (messageType)
		{
		case 100:
			switch (messageResponseCode)
			{
			case 0:
			{	
				processFinalResponse(info, hresp);
				break;
			}
			case 105:
			{
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("message type: INITIAL_REDIRECT, response code: %d", messageResponseCode));
				notifyLookupFailure(17105);
				break;
			}
			case 255:
			{
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("message type: INITIAL_REDIRECT, response code: %d", messageResponseCode));
				notifyLookupFailure(17255);
				break;
			}
			default:
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("unhandled GIS response code during INITIAL_REDIRECT: %d", messageResponseCode));
				notifyLookupFailure(17001);
			}
		
			break;
		case 110:
			switch (messageResponseCode)
			{
			case 200:
			{
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("message type: PROXY_DETECTED, response code: %d", messageResponseCode));
				followProxyUrl(info);
				break;
			}
			case 255:
			{
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("message type: PROXY_DETECTED, response code: %d", messageResponseCode));
				notifyLookupFailure(17255);
				break;
			}
			default:
				ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("unhandled GIS response code for message PROXY_DETECTED: %d", messageResponseCode));
				notifyLookupFailure(17001);
			}
			break;
		default:
		{

			ConnectionLog.logDiagInfoEx(logTag, stateName, String.format(
					"unhandled message type: %s", messageType));
			notifyLookupFailure(17001);
			break;
		}
		}
	}

	private void followProxyUrl(GisInfo info)
	{
		// Waits the delay the message asks for before the next request.
		super.handleDelay(info.getDelay());
		String proxyUrl = info.getNextURL();
		ConnectionLog.logDiagInfoEx(logTag, stateName, "processing next url from proxy: ", StringUtils.isNullOrEmpty(proxyUrl) ? "empty next url" : proxyUrl);
		// An empty next URL repeats the request to the last looked-up URL.
		if (StringUtils.isNullOrEmpty(proxyUrl))
			proxyUrl = lastUrl;
	
		// Each proxy hop adds its own trace accumulator, so repeated hops show up as separate
		// entries.
		Accumulator acc = new Accumulator("AuthLoginURLTrace");
		acc.addLeafAccumulator(new AccumulatorEntry("URL", proxyUrl));
		super.addAccumulator(acc);
		
		// The local variable shadows the field, so this line is what stores the URL for
		// resolveRetryUrl.
		this.proxyUrl = proxyUrl;
		ConnectionLog.i(logTag, String.format("Proxy URL = %s", proxyUrl));
		continueLookup(proxyUrl);
	}

	private void handleUnexpectedStatus(HttpResponse2 hresp, int httpResponseHttp)
	{
		int alarmCode = (httpResponseHttp == -4) ? 23420 : 17402;
		ConnectionLog.logDiagInfoEx(logTag, stateName, String.format("unhandled Http status" + " code: %d",
						httpResponseHttp));
    super.addErrorTrace(String.valueOf(httpResponseHttp), hresp.getResponseBody());
		notifyLookupFailure(alarmCode);
	}

	/**
	 * This method should only be called for responses that don't have gis tags!!!
	 * @param resp
	 */
	protected void handleNoGisTags(HttpResponse2 resp)
	{
		int responseCode = resp.getResponseCode();
		
		String resolvedRetryUrl;
		
		// Successful branches break out to continueLookup with the resolved URL, and every failure
		// path returns early.
		switch (responseCode)
		{
			case 200:
				String responseBody = resp.getResponseBody();
				// A page containing the am-I-on response means we are
				// already logged in.
				
				StartPayload payload = (StartPayload) getPayload();
				String hotspotLoginPage = payload.getAmIOnresponse();
				// This is a substring match: if the body contains the payload's am-I-on response,
				// the user counts as already logged in and AuthSuccessEvt with 14407 is posted.
				if (!StringUtils.isNullOrEmpty(hotspotLoginPage) && (responseBody != null)
						&& (responseBody.contains(hotspotLoginPage)))
				{
					ConnectionLog.logDiagInfoEx(logTag, stateName, "GIS already logged in");
					
					StateMachineEvent smEvent = new AuthSuccessEvt(null, 14407, null);
					smEvent.setAccumulator(accumulator);
					super.postEvent(smEvent);
					return;
				}
				GISMessageParser parser = new GISMessageParser(logTag);
				resolvedRetryUrl = parser.getMetarefreshURL(responseBody);
				if (StringUtils.isNullOrEmpty(resolvedRetryUrl))
				{
					// An empty body fails with 17508. Otherwise the 503 hook gets a chance before
					// the 17103 failure.
					if (StringUtils.isNullOrEmpty(resp.getResponseBody()))
					{
						ConnectionLog.logDiagInfoEx(logTag, stateName, "Error: Empty page.");
						notifyLookupFailure(17508);
					}
					else if (!handle503Error(resp))
					{
						ConnectionLog.logDiagInfoEx(logTag, stateName, "Error: no gis tags found");
						notifyLookupFailure(17103);
					}
					
					return;
				} else
				{
				  ConnectionLog.i(logTag, stateName, "got metarefresh URL: " + resolvedRetryUrl);
				}
				break;
			case 302:
				// The counter is raised before the check, so six redirects are followed and the
				// seventh fails: a count of 6 becomes 7, which is greater than 6, giving 17502.
				redirectCount++;
				if (redirectCount > 6)
				{
					ConnectionLog.logDiagInfoEx(logTag, stateName, "GIS failure, redirect count exceeded!!!");
					notifyLookupFailure(17502);
					return;
				}
				parser = new GISMessageParser(logTag);
				resolvedRetryUrl = parser.getRedirectURL(resp);
				if (StringUtils.isNullOrEmpty(resolvedRetryUrl))
				{
					if (!handle503Error(resp))
					{
						ConnectionLog.logDiagInfoEx(logTag, stateName, "Error: 302 Location header not found");
						notifyLookupFailure(17302);
          }
					return;
				}
				else
				{
					ConnectionLog.i(logTag, stateName, "got redirect URL: " + resolvedRetryUrl);
				}
				break;
			// A bare 503 reaches this case only through the payload response in startLookup,
			// because continueLookup sends only 200 and 302 responses here.
			case 503:
				if (!handle503Error(resp))
				{
					handleUnexpectedStatus(resp, responseCode);
				}
				return;
			default:
				handleUnexpectedStatus(resp, responseCode);
				return;
		}
		
		continueLookup(resolvedRetryUrl);
	}
	
	
	/*
	 * This uses the following rules to figure out the proper URL to retry
	 * 1.The proxy URL, if the response came from it
	 * 2.The last looked-up URL
	 * 3.The am-I-on URL.
	 */
	private String resolveRetryUrl(HttpResponse2 resp)
	{
		String retryUrl = null;
		
		if(proxyUrl != null && resp.getURL().equals(proxyUrl))
		{
			retryUrl = proxyUrl;
		}
		else if(!StringUtils.isNullOrEmpty(lastUrl))
		{
			retryUrl = lastUrl;
		}
		else
		{
			// Reached only when no lookup URL has been recorded yet.
			lookupMode = 2;
			retryUrl = amIOnUrl;
		}
		
		return retryUrl;
	}
}
