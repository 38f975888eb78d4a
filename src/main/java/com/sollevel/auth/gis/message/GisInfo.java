/*
 * Each tag is stored once under its name, with later values replacing earlier ones, in a
 * LinkedHashMap that keeps first-seen order for toString. put is package-private, so only code in
 * this package, such as GISMessageParser, fills it. Readers go through text, which gives null when
 * a tag is absent, or number, which gives -1 when a tag is absent or not an integer. Subclasses
 * add getters for their own tags.
 */
package com.sollevel.auth.gis.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One GIS (WISPr style) gateway message: the tags of the WISPAccessGatewayParam block, by name.
 */
public class GisInfo
{
	protected final Map<String, String> tags = new LinkedHashMap<String, String>();

	/**
	 * A repeated name replaces the earlier value but keeps its original position.
	 */
	void put(String name, String value)
	{
		tags.put(name, value);
	}

	protected String text(String name)
	{
		return tags.get(name);
	}

	/**
	 * Surrounding spaces are trimmed first. For example, " 5 " gives 5, while "abc" or a missing
	 * tag gives -1.
	 */
	protected int number(String name)
	{
		String value = tags.get(name);
		if (value == null)
			return -1;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public int getMessageType()
	{
		return number("MessageType");
	}

	public int getResponseCode()
	{
		return number("ResponseCode");
	}

	/** Seconds to wait before the next request; 0 when the gateway gives none. */
	public int getDelay()
	{
		// Negative values, including the -1 for a missing or bad tag, are clamped to 0.
		return Math.max(number("Delay"), 0);
	}

	public String getLoginURL()
	{
		return text("LoginURL");
	}

	public String getLoginResultsURL()
	{
		return text("LoginResultsURL");
	}

	public String getRedirectionURL()
	{
		return text("RedirectionURL");
	}

	public String getAbortLoginURL()
	{
		return text("AbortLoginURL");
	}

	public String getNextURL()
	{
		return text("NextURL");
	}

	public String getLogoffURL()
	{
		return text("LogoffURL");
	}

	public String getAccessLocation()
	{
		return text("AccessLocation");
	}

	public String getLocationName()
	{
		return text("LocationName");
	}

	@Override
	public String toString()
	{
		return tags.toString();
	}
}
