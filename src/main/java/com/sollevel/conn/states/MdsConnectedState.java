package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionState2;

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
    broadcastConnectionEvent(ConnectionState2.CONNECTED, payload.getNetwork());
  }
}
