/*
 * Lookup state that retries on 503 errors and follows 302 redirects when a response carries no GIS
 * tags. A 503 is detected either in the response body or in the login URL of the final GIS
 * message. Both paths share retry503Count, which onEnter resets. Both allow a retry only while the
 * count is below LookupState.lookupMode, waiting before each retry.
 */
package com.sollevel.auth.gc.state;

import java.net.HttpURLConnection;

import app.util.StringUtils;
import net.jalvovia.HttpResponse2;

import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

public class GcLookupState extends LookupState
{
	protected int retry503Count = 0;
	
	public GcLookupState(StateMachine parent)
	{
		super("GCLookupState", parent);
	}

	public GcLookupState(String stateName, StateMachine parent)
	{
		super(stateName, parent);
	}
	
	@Override
	protected boolean canHandle503Errors()
	{
		return true;
	}
	
	@Override
	protected boolean responseContains503(HttpResponse2 httpResponse)
	{
		// Matches the literal text in the body; a null body counts as no 503.
		return ((httpResponse.getResponseBody() != null) && (httpResponse.getResponseBody().contains("Error 503")));
	}
	
	@Override
	protected void handle503Retry(HttpResponse2 httpResponse, String payload)
	{
		// If lookupMode were 3, the first three 503 responses would each retry, and the fourth
		// would fail the lookup with 26011.
		if (retry503Count < LookupState.lookupMode)
		{
			retry503Count++;
			ConnectionLog.info(logTag, stateName,
					String.format("Attempt %d, URL : %s", retry503Count, payload));
			handleDelay(4);
			continueLookup(payload);
		} else
		{
			ConnectionLog.info(logTag, stateName,
					"Max retry attempts exceeded");
			handleLookupFailed(httpResponse, 26011);
		}
	}
	
	
	/**
	 * Resets the 503 retry count at the start of the lookup process.
	 */
	@Override
	public void onEnter()
	{
		retry503Count = 0;
		super.onEnter();
	}
	
	@Override
	protected void handleNoGisTags(HttpResponse2 httpResponse)
	{
		// Only a 302 is followed here; any other status goes to the parent's handling. A 302
		// without a usable Location header fails with 17302.
		if(httpResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
		{
			redirectCount++;
			GISMessageParser parser = new GISMessageParser(logTag);
			String redirect = parser.getRedirectURL(httpResponse);
			
			if (StringUtils.isNullOrEmpty(redirect))
	        {
	        	ConnectionLog.logDiagInfoEx(logTag, "Error: 302 Location header not found");
	            notifyLookupFailure(17302);
	            return;
	        }
			
			super.continueLookup(redirect);
		}
		else
		{
			super.handleNoGisTags(httpResponse);
		}		
	}

	@Override
	protected void processFinalResponse(GisInfo gisInfo, HttpResponse2 httpResponse)
	{
		String loginURL = gisInfo.getLoginURL();
    	ConnectionLog.info(logTag, stateName, "loginURL = ", loginURL);
		
		// Once the limit is reached, the error is only logged, and the message still goes to the
		// parent's final processing instead of failing here.
		if ((loginURL != null) && loginURL.contains("Error 503"))
		{
			if (retry503Count < LookupState.lookupMode)
			{
				retry503Count++;
				handleDelay(4);
				// The retry repeats the lookup against proxyUrl, not against the login URL that
				// held the error text.
				continueLookup(proxyUrl);
				return;
			}
			ConnectionLog.error(logTag, "Max 503 attempts exceeded");
		}
		super.processFinalResponse(gisInfo, httpResponse);
	}
}
