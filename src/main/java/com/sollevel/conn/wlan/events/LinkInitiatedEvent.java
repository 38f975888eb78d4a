/*
 * State-machine event that a Wi-Fi link was initiated, carrying the network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkInitiatedEvent extends WifiLinkEvent {
	public LinkInitiatedEvent(WifiNetwork network) {
		super("LinkInitiatedEvent", network);
	}
}
