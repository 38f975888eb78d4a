/*
 * State-machine event that an IP address is being obtained, carrying the network.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;

public class ObtainIPAddrEvent extends WifiLinkEvent {
	public ObtainIPAddrEvent(WifiNetwork network) {
		super("ObtainIPAddrEvent", network);
	}
}
