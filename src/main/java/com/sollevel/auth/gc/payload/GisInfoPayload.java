/*
 * Captcha payload built from a GIS message: the message's redirection URL goes to the parent
 * constructor, and the whole message is kept so a later state can read it back.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class GisInfoPayload extends CaptchaPayload
{
	final GisInfo gisInfo;
	
	public GisInfoPayload(GisInfo gisInfo)
	{
		super(gisInfo.getRedirectionURL());
		this.gisInfo = gisInfo;
	}
	
	public GisInfo getGisInfo()
	{
		return gisInfo;
	}
}
