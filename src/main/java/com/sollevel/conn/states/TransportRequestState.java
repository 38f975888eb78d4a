/*
 * Requests the Wi-Fi transport on entry. With status REQUESTED it waits for
 * OMTransportAvailableEvent, binds the process to that network and posts a PreAmIonEvent. Any
 * other status posts PreAmIonEvent at once without binding. The subscriber is released on exit and
 * acts only while it is still the current one, so an availability event after exit is ignored.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connect.NetworkTransportHelper;
import app.connectivity.bus.EventBus;
import app.connectivity.model.TransportType;
import app.core.connect.payload.NetworkEventPayload;
import app.events.EventSubscriber;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * IP acquired: asks the system for the Wi-Fi transport so that the AmIOn test runs over Wi-Fi, and moves on to the service check once it is granted (or cannot be requested).
 */
public class TransportRequestState extends BaseConnectionState
{
  public TransportRequestState(ConnectionManager connectionManager)
  {
    super("TransportRequestState", connectionManager);
  }

  private TransportSubscriber transportSubscriber;

  @Override
  public void onEnter()
  {
    super.onEnter();
    NetworkTransportHelper.RequestStatus status =
            getNetworkTransportHelper().requestNetwork(TransportType.TRANSPORT_NETWORK_WIFI);
    ConnectionLog.info(logTag, "Wi-Fi transport request: ", status);
    // Only REQUESTED means the answer will come later as an event. Every other status goes on
    // straight away, with the process left unbound.
    if (status == NetworkTransportHelper.RequestStatus.REQUESTED)
    {
      transportSubscriber = new TransportSubscriber();
      EventBus.getInstance().subscribe(OMTransportAvailableEvent.class, transportSubscriber);
    }
    else
    {
      postPreAmIon();
    }
  }

  @Override
  public void onExit()
  {
    super.onExit();
    if (transportSubscriber != null)
    {
      EventBus.getInstance().unsubscribe(transportSubscriber);
      transportSubscriber = null;
    }
  }

  private void postPreAmIon()
  {
    NetworkEventPayload payload = (NetworkEventPayload) getPayload();
    StateMachineEvent event = new PreAmIonEvent(payload.getConnectionMode(), (WifiNetwork) payload.getNetwork());
    event.setAccumulator(accumulator);
    postEvent(event);
  }

  private class TransportSubscriber extends EventSubscriber<OMTransportAvailableEvent>
  {
    @Override
    public void onEvent(OMTransportAvailableEvent event)
    {
      // The identity check ignores an event reaching a subscriber that onExit has already cleared.
      if (transportSubscriber == this)
      {
        // Binding before posting makes the process's following AmIOn traffic go over the Wi-Fi
        // network.
        getNetworkTransportHelper().bindProcessToNetwork();
        postPreAmIon();
      }
    }
  }
}
