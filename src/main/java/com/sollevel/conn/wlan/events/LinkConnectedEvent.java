/*
 * State-machine event that a Wi-Fi network is connected, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkConnectedEvent extends WifiLinkEvent {
	public LinkConnectedEvent(WifiNetwork network) {
		super("LinkConnectedEvent", network);
	}
}
