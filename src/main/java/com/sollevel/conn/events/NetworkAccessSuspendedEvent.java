/*
 * Reports that network access is blocked while the device dozes or stands by. It reuses a
 * ConnectionPayload holding the AmIOn URLs, mode and network, and passes false as the fourth
 * argument, as TestAmIOnEvent does.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.ConnectionPayload;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import app.wifi.connection.WifiNetwork;
import java.util.List;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The device dozes or stands by: network access is blocked.
 */
public class NetworkAccessSuspendedEvent extends StateMachineEvent {
    public NetworkAccessSuspendedEvent(List<AmIOnUrl> urls, ConnectionMode connectionMode, WifiNetwork network) {
        super("NetworkAccessSuspendedEvent");
        payload = new ConnectionPayload(urls, connectionMode, network, false);
    }
}
