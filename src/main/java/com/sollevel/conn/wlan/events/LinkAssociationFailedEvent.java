/*
 * State-machine event for a failed Wi-Fi association, carrying the affected network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class LinkAssociationFailedEvent extends WifiLinkEvent {
	public LinkAssociationFailedEvent(WifiNetwork network) {
		super("LinkAssociationFailedEvent", network);
	}
}
