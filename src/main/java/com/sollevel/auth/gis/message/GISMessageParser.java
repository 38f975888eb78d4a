/*
 * A gateway page is scanned for its first WISPAccessGatewayParam block. The tags inside its
 * Captcha child are stored under the prefix "Captcha.", that child is then cut out of the block,
 * and the remaining flat tags are stored under their own names. Any result without a numeric
 * MessageType is rejected as null. The three public getters differ only in which GisInfo subclass
 * receives the tags, and getCGInfo also filters by message type. Redirect lookup tries the
 * Location header first, then the meta-refresh tag, and then resolves the result against the
 * reply's URL.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;

import net.jalvovia.HttpResponse2;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the WISPAccessGatewayParam block of a gateway page (it is often inside an HTML comment)
 * and reads its tags; also finds the Location header and meta-refresh URLs of pages without one.
 */
public class GISMessageParser
{
	private static final Pattern BLOCK = Pattern.compile(
			"<WISPAccessGatewayParam[^>]*>(.*?)</WISPAccessGatewayParam>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Matches only leaf elements whose text holds no '<', with the closing name equal to the
	 * opening one. Elements with nested children are skipped.
	 */
	private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>", Pattern.DOTALL);
	/**
	 * The match is non-greedy, so only the first Captcha element of the block is read.
	 */
	private static final Pattern CAPTCHA = Pattern.compile("<Captcha>(.*?)</Captcha>", Pattern.DOTALL);
	/**
	 * Requires http-equiv to come before content inside the same meta tag. The URL ends at a
	 * quote, '>' or whitespace.
	 */
	private static final Pattern META_REFRESH = Pattern.compile(
			"<meta[^>]+http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"'][^\"']*?url\\s*=\\s*([^\"'>\\s]+)",
			Pattern.CASE_INSENSITIVE);

	private final String logTag;

	public GISMessageParser(String tag)
	{
		this.logTag = tag;
	}

	public GisInfo getGISInfo(String page)
	{
		return parse(page, new GisInfo());
	}

	public GcInfo getGCInfo(String page)
	{
		return parse(page, new GcInfo());
	}

	/** Returns null unless the page holds a CG message (type 200 or 201). */
	public GISMessage getCGInfo(String page)
	{
		GISMessage msg = parse(page, new GISMessage());
		// A page with GIS tags of any other message type, such as 120, yields null here, even
		// though getGISInfo would accept it.
		if (msg == null || (msg.getMessageType() != 200 && msg.getMessageType() != 201))
			return null;
		return msg;
	}

	private <T extends GisInfo> T parse(String page, T info)
	{
		if (page == null)
			return null;
		Matcher block = BLOCK.matcher(page);
		if (!block.find())
			return null;
		String body = block.group(1);
		Matcher captcha = CAPTCHA.matcher(body);
		if (captcha.find())
		{
			Matcher tag = TAG.matcher(captcha.group(1));
			while (tag.find())
				info.put("Captcha." + tag.group(1), unescape(tag.group(2)));
			// Cutting the Captcha element out keeps its inner tags from overwriting the top-level
			// ones. For example, outer MessageType 120 with Captcha MessageType 140 keeps
			// MessageType=120 and Captcha.MessageType=140.
			body = body.substring(0, captcha.start()) + body.substring(captcha.end());
		}
		Matcher tag = TAG.matcher(body);
		while (tag.find())
			info.put(tag.group(1), unescape(tag.group(2)));
		// The value is -1 both when MessageType is absent and when it is not an integer.
		if (info.getMessageType() < 0)
		{
			ConnectionLog.i(logTag, "GIS block without MessageType");
			return null;
		}
		return info;
	}

	/** The Location header of a redirect, else the page's meta-refresh URL; resolved against the page URL. */
	public String getRedirectURL(HttpResponse2 resp)
	{
		String location = null;
		Map<String, List<String>> headers = resp.getHeaderFields();
		if (headers != null)
		{
			for (Map.Entry<String, List<String>> e : headers.entrySet())
			{
				// Header names are compared ignoring case, and only the first value of a matching
				// header is taken. If several keys match, the last one seen wins.
				if ("location".equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty())
					location = e.getValue().get(0);
			}
		}
		if (location == null)
			location = getMetarefreshURL(resp.getResponseBody());
		// If the reply has no URL, a relative location is returned unresolved.
		if (location == null || resp.getURL() == null)
			return location;
		try
		{
			// Relative paths resolve against the page's path. For example, "next" from
			// ".../login/start" becomes ".../login/next".
			return new URI(resp.getURL()).resolve(location.trim()).toString();
		}
		catch (Exception e)
		{
			// If the URI is malformed, the raw location is returned instead of failing.
			return location;
		}
	}

	public String getMetarefreshURL(String page)
	{
		if (page == null)
			return null;
		Matcher m = META_REFRESH.matcher(page);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String s)
	{
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
