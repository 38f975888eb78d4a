package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.NetworkEventPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Dropping the Wi-Fi link (disabling the network first when asked). If the link-down report does not come within the state's timeout, the disconnect is taken as done.
 */
public class DisconnectingState extends BaseConnectionState
{
  public DisconnectingState(ConnectionManager connectionManager)
  {
    super("DisconnectingState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    broadcastConnectionEvent(ConnectionStatus.DISCONNECTING, network);
    if (payload.isDisableNetwork())
    {
      getWifiSM().disableNetwork(network);
    }
    getWifiSM().disconnect();
  }

  @Override
  public void onTimeout()
  {
    super.onTimeout();
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    StateMachineEvent event = new WifiDisconnectedEvent((WifiNetwork) payload.getNetwork(), payload.getConnectionMode());
    event.setAccumulator(accumulator);
    postEvent(event);
  }
}
