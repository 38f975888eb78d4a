/*
 * State-machine event that a Wi-Fi network is disconnecting, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkDisconnectingEvent extends WifiLinkEvent {
	public LinkDisconnectingEvent(WifiNetwork network) {
		super("LinkDisconnectingEvent", network);
	}
}
