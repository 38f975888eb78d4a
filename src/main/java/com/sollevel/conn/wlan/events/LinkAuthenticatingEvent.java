/*
 * State-machine event that a Wi-Fi network is authenticating, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkAuthenticatingEvent extends WifiLinkEvent {
	public LinkAuthenticatingEvent(WifiNetwork network) {
		super("LinkAuthenticatingEvent", network);
	}
}
