package com.sollevel.auth.gis.message;

/**
 * A GIS message of a captcha (GC) gateway: the GIS tags plus the MessageType and ResponseCode of
 * its Captcha element.
 */
public class GcInfo extends GisInfo
{
	public int getCaptchaMessageType()
	{
		return number("Captcha.MessageType");
	}

	public int getCaptchaResponseCode()
	{
		return number("Captcha.ResponseCode");
	}
}
