package com.sollevel.conn.states;

import app.connect.ConnectionManager;
import app.core.connect.payload.LoginPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

/**
 * The login failed: the failure is recorded in the login history and reported; the network stays associated until a retry or a disconnect.
 */
public class LoginFailedState extends BaseConnectionState
{
  public LoginFailedState(ConnectionManager connectionManager)
  {
    super("LoginFailedState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    LoginPayload payload = (LoginPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    int code = payload.getLoginResult();
    setConnectionStatus(0, code);
    if (payload.getAuthMethod() != null)
    {
      saveLoginHistory(null, connectionMachine.getLocation(), payload.getAuthMethod(), code, network.getSSID());
    }
    broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED, network, code);
    broadcastConnectionResultEvent(ConnectionStatus.LOGIN_FAILED, network, code);
  }
}
