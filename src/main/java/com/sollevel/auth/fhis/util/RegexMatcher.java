package com.sollevel.auth.fhis.util;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.gis.message.GISMessageParser;

import net.jalvovia.HttpResponse2;

import java.util.regex.Pattern;

/**
 * Regex helpers of the FHIS login: which action a landing page calls for, and where a redirect
 * leads.
 */
public class RegexMatcher
{
	public static class RegexMatch
	{
		private final String regex;
		private final String actionId;

		RegexMatch(String regex, String actionId)
		{
			this.regex = regex;
			this.actionId = actionId;
		}

		public String getRegex()
		{
			return regex;
		}

		public String getActionId()
		{
			return actionId;
		}
	}

	/** The first of the data's page regexes found in the page, or null. */
	public RegexMatch getRegexActionMatch(FhisData data, String page)
	{
		for (String[] regexAction : data.getRegexActions())
		{
			if (foundRegexMatch(page, regexAction[0]))
				return new RegexMatch(regexAction[0], regexAction[1]);
		}
		return null;
	}

	/** The Location header, else the page's meta-refresh URL. */
	public String getHeaderORMetaRefreshURL(HttpResponse2 response)
	{
		GISMessageParser parser = new GISMessageParser("OM.RegexMatcher");
		return parser.getRedirectURL(response);
	}

	public boolean foundRegexMatch(String text, String regex)
	{
		if (text == null || regex == null || regex.length() == 0)
			return false;
		return Pattern.compile(regex).matcher(text).find();
	}
}
