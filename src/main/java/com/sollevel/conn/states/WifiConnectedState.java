/*
 * On entry, records the connection status with the payload's login result code and checks the
 * network for a possible false positive. It reports CONNECTED twice, once with QoE info and once
 * as the connection result. It then broadcasts an ONLINE "wifi" connectivity event and a POI
 * update for the network. No follow-up state event is posted, so the engine stays here.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connectivity.bus.EventBus;
import app.connectivity.model.ConnectionState;
import app.core.connect.payload.WifiConnectedPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;

/**
 * The network is online; the connection is reported with its status code and QoE information.
 */
public class WifiConnectedState extends BaseConnectionState
{
  public WifiConnectedState(ConnectionManager connectionManager)
  {
    super("WifiConnectedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    WifiConnectedPayload payload = (WifiConnectedPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    int code = payload.getLoginResult();
    setConnectionStatus(1, code);
    evaluatePossibleFalsePositive(network);
    broadcastConnectionEvent(ConnectionStatus.CONNECTED, network, code, payload.getQoeInfo());
    broadcastConnectionResultEvent(ConnectionStatus.CONNECTED, network, code);
    EventBus.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "wifi"));
    connectionMachine.broadcastPoiUpdateEvent(network);
  }
}
