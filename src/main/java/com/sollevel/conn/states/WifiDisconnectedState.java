/*
 * On entry, reports DISCONNECTED for the payload's Wi-Fi network and posts a DisconnectDoneEvent
 * with the connection mode, network and accumulator. This mirrors the mobile-data disconnect, but
 * the network is cast to WifiNetwork.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The Wi-Fi link is down: reports the disconnect and returns the engine to idle.
 */
public class WifiDisconnectedState extends BaseConnectionState
{
  public WifiDisconnectedState(ConnectionManager connectionManager)
  {
    super("WifiDisconnectedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    broadcastConnectionEvent(ConnectionStatus.DISCONNECTED, network);
    StateMachineEvent done = new DisconnectDoneEvent(payload.getConnectionMode(), network);
    // The accumulator goes along, so the done event stays tied to the same attempt's record.
    done.setAccumulator(accumulator);
    postEvent(done);
  }
}
