/*
 * State-machine event that a Wi-Fi network is connecting, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkConnectingEvent extends WifiLinkEvent {
	public LinkConnectingEvent(WifiNetwork network) {
		super("LinkConnectingEvent", network);
	}
}
