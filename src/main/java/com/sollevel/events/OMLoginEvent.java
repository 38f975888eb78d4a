/*
 * Event that exposes one WifiNetwork field through getWifiNetwork.
 */
package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

public class OMLoginEvent extends OMEvent {

	public WifiNetwork getWifiNetwork() { return wifiNetwork; }
	
	private WifiNetwork wifiNetwork;
}
