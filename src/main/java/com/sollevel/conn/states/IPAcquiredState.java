/*
 * Handles a Wi-Fi network that has just got an IP address. On entry it records DHCP details,
 * broadcasts RECEIVED_IP, asks for the network's status when it is unknown, resets the auth record
 * iteration, may increment the base session id and adds the session id to the connection flow. It
 * then runs one step fixed at construction by SDK level: below 21 it posts a PreAmIonEvent with
 * the configured or default AmIOn URL list, otherwise it posts a WifiTransportRequestEvent. Each
 * step reads the payload again and stops with an error log if it is null.
 */
package com.sollevel.conn.states;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connectivity.bus.EventBus;
import app.connect.ConnectionManager;
import app.core.connect.payload.IpAcquiredPayload;
import app.wifi.connection.DhcpInfoData;
import app.wifi.connection.WifiNetwork;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.connectivity.profile.ConfigManager;
import app.core.util.AmIOnDefaults;
import app.core.util.AmIOnUrl;
import app.core.util.AndroidUtils;
import app.core.util.ClientConfig;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.util.AuthMethodUpdater;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

/**
 * DHCP Ip acquired
 *
 */
public class IPAcquiredState extends BaseConnectionState
{
  /**
   * Chosen once per instance in the constructor and run at the end of every onEnter.
   */
  private EnterStep enterStep;

  public IPAcquiredState(ConnectionManager connectionManager)
  {
    super("IPAcquiredState", connectionManager);

    // The SDK level is read once, so a state object always uses the same step.
    if (AndroidUtils.getAndroidSdkVersion() < 21)
    {
      enterStep = new InternetCheckStep();
    }
    else
    {
      enterStep = new WifiTransportStep();
    }
  }

  private interface EnterStep
  {
    void onEnter();
  }

  private class InternetCheckStep implements EnterStep
  {
    @Override
    public void onEnter()
    {
      startInternetCheck();
    }
  }

  private class WifiTransportStep implements EnterStep
  {
    @Override
    public void onEnter()
    {
      requestWifiTraffic();
    }
  }

  /**
   * A single entry built from the configured AmIOn URL, the default response and
   * ClientConfig.RateSelector.
   */
  private ArrayList<AmIOnUrl> createDefaultAmIOnList()
  {
    ArrayList<AmIOnUrl> amIOnList = new ArrayList<AmIOnUrl>();

    amIOnList.add(new AmIOnUrl(ConfigManager.getInstance(context).getAmIOnUrl(), AmIOnDefaults.getAmIOnResponse(), ClientConfig.RateSelector));

    return amIOnList;
  }

  private void requestWifiTraffic()
  {
    ConnectionLog.info(logTag, "request traffic over Wi-Fi network");
    // The payload must be an IpAcquiredPayload; any other type throws ClassCastException.
    IpAcquiredPayload ipAcquiredPayload = (IpAcquiredPayload) getPayload();
    if (ipAcquiredPayload == null)
    {
      ConnectionLog.error(logTag, "received null payload - failure to start internet check");
      return;
    }
    WifiNetwork wifiNetwork = (WifiNetwork) ipAcquiredPayload.getNetwork();
    ConnectionMode connectionMode = ipAcquiredPayload.getConnectionMode();
    StateMachineEvent wifiTrafficEvent = new WifiTransportRequestEvent(connectionMode, wifiNetwork);
    wifiTrafficEvent.setAccumulator(getAccumulator());
    super.postEvent(wifiTrafficEvent);
  }

  private void startInternetCheck()
  {
    IpAcquiredPayload ipAcquiredPayload = (IpAcquiredPayload) getPayload();
    if (ipAcquiredPayload == null)
    {
      ConnectionLog.error(logTag, "received null payload - failure to start internet check");
      return;
    }
    WifiNetwork wifiNetwork = (WifiNetwork) ipAcquiredPayload.getNetwork();
    ConnectionMode connectionMode = ipAcquiredPayload.getConnectionMode();
    postPreAmIonEvent(connectionMode, wifiNetwork);
  }

  private void postPreAmIonEvent(ConnectionMode connectionMode, WifiNetwork wifiNetwork)
  {
    PreAmIonEvent preAmIonEvent = new PreAmIonEvent(connectionMode, wifiNetwork);
    // When no list is configured, the one-entry default list is used instead.
    ArrayList<AmIOnUrl> amIonList = ConfigManager.getInstance(context).getAmIOnList();
    if (amIonList == null)
    {
      // getting the default configuration
      ConnectionLog.error(logTag, "no AmIOn entry configured, getting default config");
      amIonList = createDefaultAmIOnList();
    }
    if (amIonList != null)
    {
      preAmIonEvent.setAmIOnConfig(amIonList);
    }
    // The event carries this state's accumulator, including the DHCP data and session id added in
    // onEnter.
    preAmIonEvent.setAccumulator(super.getAccumulator());
    super.postEvent(preAmIonEvent);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();

    IpAcquiredPayload ipAcquiredPayload = (IpAcquiredPayload) getPayload();
    // With a null payload, no accumulator data, event or step follows.
    if (ipAcquiredPayload == null)
    {
      ConnectionLog.error(logTag, "received null payload in IPAcquiredState");
      return;
    }

    // Recorded first, so the RECEIVED_IP event's accumulator already holds the DHCP data.
    addDhcpInfo(ipAcquiredPayload);
    WifiNetwork wifiNet = (WifiNetwork) ipAcquiredPayload.getNetwork();
    broadcastConnectionEvent(ConnectionStatus.RECEIVED_IP, wifiNet);

    if (!wifiNet.isThemisStatusKnown())
    {
      ConnectionLog.info(logTag, "Themis status not known! Checking..");
      // Sent only when the network's status is unknown; onEnter continues without waiting for an
      // answer.
      EventBus.getInstance().broadcast(new OMFindThemisStatusEvent(wifiNet));
    }

    ConnectionMode connMode = ipAcquiredPayload.getConnectionMode();
    ConnectionLog.info(logTag, "Incrementing BaseSessionID for ", connMode);

    // each connection tries the network's logins from the first
    wifiNet.resetAuthRecordIteration();
    // Stays Unknown when the network has no current auth record after the reset.
    AccessType authType = AccessType.Unknown;
    if (wifiNet.getCurrentAuthRecord() != null)
    {
      authType = wifiNet.getCurrentAuthRecord().getAuthMethod();
    }
    // 802.1X increments the base session ID only in OS or uninitialized connection mode
    boolean skip8021x = authType == AccessType.X8021
            && connMode != ConnectionMode.OS_CONN
            && connMode != ConnectionMode.UNINITIALIZED;
    // Example: an X8021 record in any mode other than OS_CONN or UNINITIALIZED skips the
    // increment, while every other auth type, Unknown included, increments.
    if (!skip8021x)
    {
      connectionMachine.incrementBaseSessionId(wifiNet.getCurrentAuthRecord());
    }

    // -- generate accumulators
    Accumulator connectionFlow = super.getAccumulator().getAccumulator("connectionFlow");
    // Reads the current session id after the possible increment, and runs before the step so the
    // step's event carries it.
    AuthMethodUpdater.getInstance(context).addSessionId(getAccumulator(), connectionFlow, connectionMachine.getCurrentSessionId());
    // perform step
    enterStep.onEnter();
  } // onEnter()

  /**
   * The payload's DHCP data must be non-null, because its getters are called directly. The client
   * IP is stored twice: as a top-level leaf and as NIC under DHCPInfo.
   */
  private void addDhcpInfo(IpAcquiredPayload payload)
  {
    String clientIP = payload.getClientIP();
    DhcpInfoData dhcp = payload.getDhcp();

    String dns1 = dhcp.getDns1();
    String dns2 = dhcp.getDns2();
    String dhcpServer = dhcp.getServerAddress();
    String gateway = dhcp.getGateway();

    // The time this state records the data, not a time reported by DHCP.
    long ipAcquiredMillis = System.currentTimeMillis();

    // add top level stats
    AccumulatorEntry acClientIP = new AccumulatorEntry("clientIPAddress",
            clientIP);
    super.addLeafAccumulator(acClientIP);
    AccumulatorEntry ipAcquiredEntry = new AccumulatorEntry("dhcpAcquiredMillis",
            Long.toString(ipAcquiredMillis));
    super.addLeafAccumulator(ipAcquiredEntry);

    // add dhcp info
    Accumulator dhcpInfo = new Accumulator("DHCPInfo");
    dhcpInfo.addLeafAccumulator(new AccumulatorEntry("NIC",clientIP));
    dhcpInfo.addLeafAccumulator(new AccumulatorEntry("DNS1",dns1));
    dhcpInfo.addLeafAccumulator(new AccumulatorEntry("DNS2",dns2));
    dhcpInfo.addLeafAccumulator(new AccumulatorEntry("DHCP",dhcpServer));
    dhcpInfo.addLeafAccumulator(new AccumulatorEntry("Gateway",gateway));
    super.addAccumulator(dhcpInfo);

  }

}
