/*
 * Reports that the device got an IP address. The connection mode, network, address string and DHCP
 * info are bundled into an IpAcquiredPayload for the state that handles the event.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.IpAcquiredPayload;
import app.core.model.ConnectionMode;
import app.wifi.connection.DhcpInfoData;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The network gave the device an IP address.
 */
public class IPAcquiredEvent extends StateMachineEvent {
    public IPAcquiredEvent(ConnectionMode connectionMode, WifiNetwork network, String ipAddress, DhcpInfoData dhcp) {
        super("IPAcquiredEvent");
        payload = new IpAcquiredPayload(connectionMode, network, ipAddress, dhcp);
    }
}
