package com.sollevel.conn.wlan.events;

import app.wifi.connection.WifiNetwork;
import app.wifi.connection.payload.WifiPayload;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * A change of the Wi-Fi link (association, IP, disconnect, key problems) for one network. The
 * payload is a WifiPayload holding that network.
 */
public abstract class WifiLinkEvent extends StateMachineEvent {
	protected WifiLinkEvent(String name, WifiNetwork network) {
		super(name);
		payload = new WifiPayload(network);
	}
}
