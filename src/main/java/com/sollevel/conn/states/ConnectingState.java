package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.ConnectRequestPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

/**
 * Associating with a network. A connect request starts the association; link events while it runs re-enter the state and only update the network.
 */
public class ConnectingState extends BaseConnectionState
{
  public ConnectingState(ConnectionManager connectionManager)
  {
    super("ConnectingState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    if (getPayload() instanceof ConnectRequestPayload)
    {
      ConnectRequestPayload payload = (ConnectRequestPayload) getPayload();
      WifiNetwork network = (WifiNetwork) payload.getNetwork();
      broadcastConnectionEvent(ConnectionStatus.CONNECTING, network);
      getWifiSM().connect(network, payload.getCredentials());
    }
  }
}
