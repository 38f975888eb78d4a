/*
 * On entry, reports CONNECTED for the payload's network. Unlike the disconnect states, it posts no
 * follow-up event, so the engine stays here until another event arrives.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionStatus;

/**
 * Mobile data is the connected network.
 */
public class MdsConnectedState extends BaseConnectionState
{
  public MdsConnectedState(ConnectionManager connectionManager)
  {
    super("MdsConnectedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    broadcastConnectionEvent(ConnectionStatus.CONNECTED, payload.getNetwork());
  }
}
