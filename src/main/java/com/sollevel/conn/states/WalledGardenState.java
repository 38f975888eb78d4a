package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.PayloadBase;
import app.core.connect.payload.WalledGardenPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

/**
 * The network is associated but gives no internet access and no login is made: connected behind its walled garden.
 */
public class WalledGardenState extends BaseConnectionState
{
  public WalledGardenState(ConnectionManager connectionManager)
  {
    super("WalledGardenState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    PayloadBase payload = (PayloadBase) getPayload();
    boolean captivePortal = (payload instanceof WalledGardenPayload)
            && ((WalledGardenPayload) payload).isBehindCaptivePortal();
    broadcastConnectionEvent(ConnectionStatus.CONNECTED_WALLED, payload.getNetwork(), 19113,
            buildCaptivePortalCapability(captivePortal));
  }
}
