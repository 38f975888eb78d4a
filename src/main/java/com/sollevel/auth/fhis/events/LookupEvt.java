/*
 * Event named LookupEvt carrying the hotspot's SSID and BSSID in a WifiPayload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payloads.WifiPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent
{

	public LookupEvt(String ssid, String bssid)
	{
		super("LookupEvt");
		payload = new WifiPayload(ssid, bssid);
	}
}
