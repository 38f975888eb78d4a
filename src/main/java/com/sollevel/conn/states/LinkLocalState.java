/*
 * Broadcasts LINK_LOCAL for the Wi-Fi network in a LinkLocalPayload each time the state is
 * entered, and posts no follow-up event.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.core.connect.wifi.payload.LinkLocalPayload;
import app.core.model.ConnectionStatus;

public class LinkLocalState extends BaseConnectionState
{

  public LinkLocalState(ConnectionManager connectionManager)
  {
    super( "LinkLocalState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    WifiNetwork network = ((LinkLocalPayload)getPayload()).getWifiNetwork();
    broadcastConnectionEvent(ConnectionStatus.LINK_LOCAL, network);
  }
}
