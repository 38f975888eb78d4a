/*
 * Carries a poll URL fixed at construction, plus an AmIOnUrl entry that stays null until
 * setAmIOnEntry is called.
 */
package com.sollevel.auth.gis.payload;

import app.core.util.AmIOnUrl;
import com.sollevel.statemachine.State;

public class PollPayload extends State
{
	private final String pollUrl;
	private AmIOnUrl amIOnEntry;

	public PollPayload(String pollUrl)
	{
		this.pollUrl = pollUrl;
	}
	
	public AmIOnUrl getAmIOnEntry()
	{
		return amIOnEntry;
	}

	public String getPollURL()
	{
		return pollUrl;
	}
	
	public void setAmIOnEntry(AmIOnUrl amIOnEntry)
	{
		this.amIOnEntry = amIOnEntry;
	}
}
