/*
 * State-machine event that a Wi-Fi network needs a key, carrying that network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class WifiKeyRequiredEvent extends WifiLinkEvent {
	public WifiKeyRequiredEvent(WifiNetwork network) {
		super("WifiKeyRequiredEvent", network);
	}
}
