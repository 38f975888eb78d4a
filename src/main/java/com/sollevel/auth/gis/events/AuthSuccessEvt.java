/*
 * Event for a successful GIS login: the result code, the redirect URL and the logoff URL.
 * GisAuthenticator keeps the logoff URL only when it is not null.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
	private final String logoffUrl;
	private final int code;
	private final String redirectUrl;

	public AuthSuccessEvt(String logoffUrl, int code, String redirectUrl)
	{
		super("AuthSuccessEvt");
		this.logoffUrl = logoffUrl;
		this.code = code;
		this.redirectUrl = redirectUrl;
	}

	public String getLogoffUrl()
	{
		return logoffUrl;
	}

	public int getCode()
	{
		return code;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}
}
