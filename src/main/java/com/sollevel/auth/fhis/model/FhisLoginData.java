package com.sollevel.auth.fhis.model;

/**
 * The hotspot an FHIS login is for.
 */
public class FhisLoginData
{
	private String ssid;
	private String bssid;

	public String getSsid()
	{
		return ssid;
	}

	public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}

	public String getBssid()
	{
		return bssid;
	}

	public void setBssid(String bssid)
	{
		this.bssid = bssid;
	}
}
