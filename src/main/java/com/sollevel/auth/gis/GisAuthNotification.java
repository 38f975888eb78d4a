package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a GIS login: the login code (17050 logged in, 14407 already logged in, else the
 * failure), the gateway's redirection URL, and whether an AmIOn check should follow.
 */
public class GisAuthNotification extends AuthNotification
{
	private String redirectionUrl;
	private boolean performPostAuthAmIOn;

	public GisAuthNotification(int responseCode)
	{
		super(responseCode);
	}

	public String getRedirectionUrl()
	{
		return redirectionUrl;
	}

	public void setRedirectionUrl(String redirectionUrl)
	{
		this.redirectionUrl = redirectionUrl;
	}

	public boolean getPerformPostAuthAmIOn()
	{
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
	{
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}
}
