/*
 * State-machine event that a Wi-Fi disconnect has finished, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkDisconnectDoneEvent extends WifiLinkEvent {
	public LinkDisconnectDoneEvent(WifiNetwork network) {
		super("LinkDisconnectDoneEvent", network);
	}
}
