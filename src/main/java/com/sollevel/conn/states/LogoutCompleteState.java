/*
 * On entry, reports LOGOUT_COMPLETED for the payload's Wi-Fi network. It then posts a
 * WifiDisconnectingEvent with the same connection mode and network, so the sequence moves from
 * log-off to dropping the link.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Logged off: reports it and goes on to drop the Wi-Fi link.
 */
public class LogoutCompleteState extends BaseConnectionState
{
  public LogoutCompleteState(ConnectionManager connectionManager)
  {
    super("LogoutCompleteState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    broadcastConnectionEvent(ConnectionStatus.LOGOUT_COMPLETED, network);
    StateMachineEvent next = new WifiDisconnectingEvent(payload.getConnectionMode(), network);
    // Hands the same accumulator on to the disconnect step.
    next.setAccumulator(accumulator);
    postEvent(next);
  }
}
