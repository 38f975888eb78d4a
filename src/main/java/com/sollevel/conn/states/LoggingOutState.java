/*
 * On entry, reports LOGGING_OUT for the payload's Wi-Fi network and asks the authenticator for the
 * payload's auth method to log off, with reason "disconnect". It then posts a LogoutCompleteEvent.
 * The event is posted whether or not an authenticator was found, so a missing one is only logged
 * and the disconnect sequence still goes on.
 */
package com.sollevel.conn.states;

import app.connect.AuthenticatorFactory;
import app.connect.ConnectionManager;
import app.core.connect.payload.LoginPayload;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;
import com.sollevel.auth.AuthController;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Logs off the connected network with its authenticator before the link is dropped.
 */
public class LoggingOutState extends BaseConnectionState
{
  public LoggingOutState(ConnectionManager connectionManager)
  {
    super("LoggingOutState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    LoginPayload payload = (LoginPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    broadcastConnectionEvent(ConnectionStatus.LOGGING_OUT, network);
    AuthController authenticator = AuthenticatorFactory.getAuthenticator(payload.getAuthMethod(), context);
    if (authenticator != null)
    {
      authenticator.logoff("disconnect");
    }
    else
    {
      ConnectionLog.error(logTag, "no authenticator to log off ", payload.getAuthMethod());
    }
    StateMachineEvent done = new LogoutCompleteEvent(payload.getConnectionMode(), network);
    // The event carries this state's accumulator, so the next state receives the same one.
    done.setAccumulator(accumulator);
    postEvent(done);
  }
}
