/*
 * Holds one captcha URL, fixed at construction, so it can be passed around as a State object.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.State;

public class CaptchaPayload extends State
{
	private final String captchaUrl;

	public CaptchaPayload(String captchaUrl)
	{
		this.captchaUrl = captchaUrl;
	}
	
	public String getCaptchaURL()
	{
		return captchaUrl;
	}

}
