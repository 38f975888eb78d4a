/*
 * State-machine event that getting an IP address failed, carrying the network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkIPFailedEvent extends WifiLinkEvent {
	public LinkIPFailedEvent(WifiNetwork network) {
		super("LinkIPFailedEvent", network);
	}
}
