/*
 * State-machine event for failed Wi-Fi authentication, carrying the network it concerns.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkAuthenticationFailed extends WifiLinkEvent {
	public LinkAuthenticationFailed(WifiNetwork network) {
		super("LinkAuthenticationFailed", network);
	}
}
