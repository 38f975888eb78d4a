/*
 * Picks what follows a failed attempt from the payload type of the event that entered the state. A
 * LoginPayload is broadcast as LOGIN_FAILED with its code and leads to a WalledGardenEvent. Any
 * other payload is mapped to a status, broadcast, and followed by a link disconnect and a
 * DisconnectDoneEvent. Either way the next event takes this state's accumulator before it is
 * posted.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.LoginPayload;
import app.core.connect.payload.PayloadBase;
import app.core.connect.payload.RejectPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * A connection attempt failed. A link failure drops the link and ends the attempt; a login failure leaves the network associated, i.e. in the walled garden.
 */
public class ConnectionFailedState extends BaseConnectionState
{
  public ConnectionFailedState(ConnectionManager connectionManager)
  {
    super("ConnectionFailedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    PayloadBase payload = (PayloadBase) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    StateMachineEvent next;
    // Both ConnectionFailedEvent's login constructor and LoginFailedEvent build a LoginPayload.
    if (payload instanceof LoginPayload)
    {
      int code = ((LoginPayload) payload).getLoginResult();
      // Status 0 goes with the failure code, while LoggedInState passes 1 on success.
      setConnectionStatus(0, code);
      broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED, network, code);
      broadcastConnectionResultEvent(ConnectionStatus.LOGIN_FAILED, network, code);
      WalledGardenEvent walledGarden = new WalledGardenEvent(payload.getConnectionMode(), network);
      walledGarden.setBehindCaptivePortal(true);
      next = walledGarden;
    }
    else
    {
      // This is the default for a ProbePayload or for a reject reason the switch does not list.
      // For example, WIFI_KEY_INVALID keeps its own status, while EAP_AUTHENTICATION_FAILURE
      // becomes LOGIN_FAILED.
      ConnectionStatus status = ConnectionStatus.CONNECTION_FAILED;
      if (payload instanceof RejectPayload)
      {
        switch (((RejectPayload) payload).getReason())
        {
          case FAILED_TO_OBTAIN_IP: status = ConnectionStatus.IP_CONFIG_FAILED; break;
          case ASSOCIATION_FAILED: status = ConnectionStatus.ASSOCIATION_FAILED; break;
          case WIFI_KEY_INVALID: status = ConnectionStatus.WIFI_KEY_INVALID; break;
          case EAP_AUTHENTICATION_FAILURE: status = ConnectionStatus.LOGIN_FAILED; break;
        }
      }
      broadcastConnectionEvent(status, network);
      // Link failures carry no result code, so 0 is passed.
      broadcastConnectionResultEvent(status, network, 0);
      // The link is dropped before DisconnectDoneEvent is posted, so the next state starts without
      // an association.
      getWifiSM().disconnect();
      next = new DisconnectDoneEvent(payload.getConnectionMode(), network);
    }
    next.setAccumulator(accumulator);
    postEvent(next);
  }
}
