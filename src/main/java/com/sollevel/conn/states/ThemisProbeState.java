package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.PayloadBase;
import app.wifi.connection.WifiNetwork;

/**
 * Probes a network for its Themis status by connecting to it outside of any user or automatic connection. The network is dropped at the end unless the probe is taken over by a connection request.
 */
public class ThemisProbeState extends BaseConnectionState
{
  public ThemisProbeState(ConnectionManager connectionManager)
  {
    super("ThemisProbeState", connectionManager);
  }

  private WifiNetwork probingNetwork;
  private boolean disconnectOnExit = true;
  private boolean aborting;

  @Override
  public void onEnter()
  {
    super.onEnter();
    probingNetwork = (WifiNetwork) ((PayloadBase) getPayload()).getNetwork();
    disconnectOnExit = true;
    aborting = false;
    getWifiSM().connect(probingNetwork, null);
  }

  @Override
  public void onExit()
  {
    super.onExit();
    if (disconnectOnExit)
    {
      getWifiSM().disconnect();
    }
    probingNetwork = null;
  }

  public void shouldDisconnect(boolean disconnect)
  {
    disconnectOnExit = disconnect;
  }

  public WifiNetwork getProbingNetwork()
  {
    return probingNetwork;
  }

  public void setAbortingThemisProbe()
  {
    aborting = true;
  }

  /**
   * A link drop during the probe is part of probing, unless the probe is being aborted.
   */
  public boolean canProcessDisconnect()
  {
    return !aborting;
  }
}
