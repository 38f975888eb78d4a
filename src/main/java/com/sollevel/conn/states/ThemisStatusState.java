/*
 * Decides how the connection goes on before login. A known Themis status moves on at once.
 * Otherwise the state subscribes for the result, broadcasts a request, and moves on when a result
 * for the same SSID arrives or the state times out. proceed posts one of three events: a
 * walled-garden event marked behind a captive portal when the network does not support
 * authentication, a captcha launch when a captcha URL is set, or a login event.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connectivity.bus.EventBus;
import app.core.connect.payload.ConnectPayload;
import app.events.EventSubscriber;
import app.util.StringUtils;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Before login: waits (up to the state's timeout) for the network's Themis status, then logs in, asks for a captcha first, or stays in the walled garden when the network turns out not to support login.
 */
public class ThemisStatusState extends BaseConnectionState
{
  public ThemisStatusState(ConnectionManager connectionManager)
  {
    super("ThemisStatusState", connectionManager);
  }

  /**
   * Set only while a status request is outstanding and cleared on exit; the subscriber compares
   * itself with it.
   */
  private ThemisResultSubscriber resultSubscriber;

  @Override
  public void onEnter()
  {
    super.onEnter();
    WifiNetwork network = (WifiNetwork) ((ConnectPayload) getPayload()).getNetwork();
    if (network.isThemisStatusKnown())
    {
      proceed();
      return;
    }
    // Subscribing before the broadcast means a result sent back during the broadcast itself is not
    // missed.
    resultSubscriber = new ThemisResultSubscriber();
    EventBus.getInstance().subscribe(OMFindThemisStatusResultEvent.class, resultSubscriber);
    EventBus.getInstance().broadcast(new OMFindThemisStatusEvent(network));
  }

  @Override
  public void onExit()
  {
    super.onExit();
    if (resultSubscriber != null)
    {
      EventBus.getInstance().unsubscribe(resultSubscriber);
      resultSubscriber = null;
    }
  }

  @Override
  public void onTimeout()
  {
    super.onTimeout();
    ConnectionLog.info(logTag, "Themis status not received in time, going on with login");
    // proceed then decides with whatever authentication support and captcha URL the network
    // currently reports.
    proceed();
  }

  private void proceed()
  {
    ConnectPayload payload = (ConnectPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    StateMachineEvent next;
    if (!network.supportsAuthentication())
    {
      WalledGardenEvent walledGarden = new WalledGardenEvent(payload.getConnectionMode(), network);
      walledGarden.setBehindCaptivePortal(true);
      next = walledGarden;
    }
    else if (!StringUtils.isNullOrEmpty(network.getCaptchaURL()))
    {
      next = new CaptchaLaunchEvent(payload.getConnectionMode(), network, payload.getAmIOnResult());
    }
    else
    {
      next = new LoginEvent(payload.getConnectionMode(), network, payload.getAmIOnResult());
    }
    next.setAccumulator(accumulator);
    postEvent(next);
  }

  private class ThemisResultSubscriber extends EventSubscriber<OMFindThemisStatusResultEvent>
  {
    @Override
    public void onEvent(OMFindThemisStatusResultEvent event)
    {
      WifiNetwork network = (WifiNetwork) ((ConnectPayload) getPayload()).getNetwork();
      // Results with no network or another SSID are ignored, and the identity check drops
      // deliveries to a subscriber already unsubscribed or replaced by a later entry.
      if (resultSubscriber == this && event.getNetwork() != null && event.getNetwork().isSsidSame(network))
      {
        proceed();
      }
    }
  }
}
