/*
 * Event that exposes one WifiNetwork field through getNetwork.
 */
package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

public class OMIgnoreConnectEvent extends OMEvent {
	public WifiNetwork getNetwork() { return network; }
	
	private WifiNetwork network;
}
