/*
 * On entry, reports DISCONNECTED for the payload's network and posts a DisconnectDoneEvent
 * carrying the connection mode, network and accumulator.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionStatus;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Mobile data went down: reports it and returns the engine to idle.
 */
public class MdsDisconnectedState extends BaseConnectionState
{
  public MdsDisconnectedState(ConnectionManager connectionManager)
  {
    super("MdsDisconnectedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    broadcastConnectionEvent(ConnectionStatus.DISCONNECTED, payload.getNetwork());
    // The network is passed on as the payload gives it, without the WifiNetwork cast the Wi-Fi
    // states use, since this is the mobile-data path.
    StateMachineEvent done = new DisconnectDoneEvent(payload.getConnectionMode(), payload.getNetwork());
    done.setAccumulator(accumulator);
    postEvent(done);
  }
}
