package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.PayloadBase;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

/**
 * The AmIOn server could not be reached: the network's state is unknown until a retry.
 */
public class AmIOnFailedState extends BaseConnectionState
{
  public AmIOnFailedState(ConnectionManager connectionManager)
  {
    super("AmIOnFailedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    PayloadBase payload = (PayloadBase) getPayload();
    setConnectionStatus(0, 19112);
    broadcastConnectionEvent(ConnectionStatus.AMION_FAILED, (WifiNetwork) payload.getNetwork(), 19112);
  }
}
