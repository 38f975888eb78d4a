/*
 * Carries the starting input for a GIS lookup in one of two forms: a start URL, or an HTTP
 * response already received. Both forms also hold the AmIOn response text, the TLS protocols and
 * the insecure-login permission.
 */
package com.sollevel.auth.gis.payload;

import net.jalvovia.HttpResponse2;

import com.sollevel.statemachine.State;

public class StartPayload extends State
{
	private final String amIOnResponse;
	private final boolean allowedInSecureLogin;
	private String startUrl;
	private String[] tlsProtocols;
	private HttpResponse2 httpResponseData;

	/**
	 * URL form: httpResponseData stays null.
	 */
	public StartPayload(String startUrl, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		this.startUrl = startUrl;
		this.amIOnResponse = amIOnResponse;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}
	
	public boolean getAllowedInSecureLogin(){
		return this.allowedInSecureLogin;
	}

	public String getAmIOnresponse()
	{
		return amIOnResponse;
	}
	
	public HttpResponse2 getHttpResonseData()
	{
		return httpResponseData;
	}

	public String getStartUrl()
	{
		return startUrl;
	}

	public String[] getTLSProtocols()
	{
		return tlsProtocols;
	}

	/**
	 * Response form: startUrl stays null, so callers must use the getter that matches how the
	 * payload was built.
	 */
	public StartPayload(HttpResponse2 httpResponseData, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		this.httpResponseData = httpResponseData;
		this.amIOnResponse = amIOnResponse;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}
}
