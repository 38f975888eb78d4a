/*
 * State-machine event that a Wi-Fi network's key is invalid, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class WifiKeyInvalidEvent extends WifiLinkEvent {
	public WifiKeyInvalidEvent(WifiNetwork network) {
		super("WifiKeyInvalidEvent", network);
	}
}
