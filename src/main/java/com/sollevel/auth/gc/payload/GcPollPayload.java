package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.message.GisInfo;
import com.sollevel.statemachine.State;

/**
 * Payload class to move data to GCAuthPollState
 * It will have the CAPTCHA Poll URL.
 * It will optionally have the GCInfo parsed from the captcha poll
 * If all captcha polling results are included in the gisMessage, the GIS polling is skipped 
 *
 */
public class GcPollPayload extends State
{
	/**
	 * Stays false unless setHasDynPassword is called.
	 */
	private boolean	dynPassword;
	private final String	pollURL; 
	/**
	 * Optional. When set, GcAuthPollState processes it directly instead of polling pollURL.
	 */
	private GisInfo gisMessage;
	
	public GcPollPayload(String pollURL)
	{
		this.pollURL = pollURL;
	}

	public GisInfo getGISMessage() {
		return gisMessage;
	}

	public String getPollURL() {
		return pollURL;
	}

	public boolean hasDynPassword() {
		return dynPassword;
	}

	public void setGISMessage(GisInfo gisMessage) {
		this.gisMessage = gisMessage;
	}

	public void setHasDynPassword(boolean dynPassword) {
		this.dynPassword = dynPassword;
	}
}
