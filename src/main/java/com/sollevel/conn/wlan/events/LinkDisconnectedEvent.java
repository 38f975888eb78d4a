/*
 * State-machine event that a Wi-Fi network is disconnected, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkDisconnectedEvent extends WifiLinkEvent {
	public LinkDisconnectedEvent(WifiNetwork network) {
		super("LinkDisconnectedEvent", network);
	}
}
