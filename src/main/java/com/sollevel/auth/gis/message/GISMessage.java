package com.sollevel.auth.gis.message;

/**
 * A GIS message of a pre-login captcha (CG) gateway: message types 200 (pre-login) and 201
 * (pre-login poll reply), with the pre-login URLs and retry counters.
 */
public class GISMessage extends GisInfo
{
	public String getPreLoginUrl()
	{
		return text("PreLoginURL");
	}

	public String getPreLoginResultsURL()
	{
		return text("PreLoginResultsURL");
	}

	public int getPreLoginRetryLimit()
	{
		return Math.max(number("PreLoginRetryLimit"), 0);
	}

	public int getPreLoginRetryCount()
	{
		return Math.max(number("PreLoginRetryCount"), 0);
	}
}
