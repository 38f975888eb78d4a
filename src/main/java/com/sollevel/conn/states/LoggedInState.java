/*
 * Handles a successful login and needs a LoginPayload, such as LoginSuccessEvent builds. It stores
 * status 1 with the login code, broadcasts LOGIN_SUCCESS with that code, and saves history with
 * the location, access type, code and SSID. It then posts one follow-up event carrying this
 * state's accumulator.
 */
package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.connect.status.QoeInfo;
import app.core.connect.payload.LoginPayload;
import app.core.model.ConnectionStatus;
import app.core.model.LoginResult;
import app.network.Profile;
import app.wifi.connection.WifiNetwork;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The login succeeded: it is recorded in the login history, then the connection's quality is checked when a speed test mode is set, or the network is reported connected.
 */
public class LoggedInState extends BaseConnectionState
{
  public LoggedInState(ConnectionManager connectionManager)
  {
    super("LoggedInState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    LoginPayload payload = (LoginPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    int code = payload.getLoginResult();
    setConnectionStatus(1, code);
    broadcastConnectionEvent(ConnectionStatus.LOGIN_SUCCESS, network, code);
    saveLoginHistory(null, connectionMachine.getLocation(), payload.getAuthMethod(), code, network.getSSID());

    StateMachineEvent next;
    // Any speed test mode but NONE goes through a quality check first. With NONE the network is
    // reported connected at once.
    if (connectionMachine.getSpeedTestMode() != Profile.SpeedTestMode.NONE)
    {
      next = new QoECheckEvent(code, payload.getAuthMethod(), payload.getConnectionMode(), network);
    }
    else
    {
      // No quality check ran on this path, so a newly built QoeInfo is passed along with
      // LOGIN_SUCCESS.
      next = new WifiConnectedEvent(code, payload.getConnectionMode(), payload.getAuthMethod(), network,
              LoginResult.LOGIN_SUCCESS, new QoeInfo());
    }
    next.setAccumulator(accumulator);
    postEvent(next);
  }
}
