package com.sollevel.conn.states;

import app.connect.AuthenticatorFactory;
import app.connect.ConnectionManager;
import app.connect.Credentials;
import app.connectivity.bus.EventBus;
import app.core.connect.payload.LoginRequestPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionStatus;
import app.events.EventSubscriber;
import app.policy.AuthServiceRegistry;
import app.policy.SslErrorPolicy;
import app.policy.TimeoutPolicy;
import app.wifi.connection.WifiNetwork;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthParams;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.fhis.FHISLoginRequest;
import com.sollevel.auth.ixvirio.NetworkTermsNotification;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.HashMap;

/**
 * Logs in with the authenticator of the network's access type and waits for its result on the bus (OMAuthenticatorEvent). The result codes ending in 050, and 14407, are logins; any other code is a failed login,
 * after which the network's next login, if any, is tried.
 * A gateway's captcha and a network's terms request come before the result, as statuses of the network.
 * The network's AUTH_POST_CRED policy timeout (seconds), if any, bounds the login until the authenticator's first answer.
 */
public class LoggingInState extends BaseConnectionState
{
  public LoggingInState(ConnectionManager connectionManager)
  {
    super("LoggingInState", connectionManager);
  }

  private AuthResultSubscriber resultSubscriber;
  private AuthTimeout authTimeout;
  /** The NAI and password of a login with iSEEL credentials, whose outcome IseelAccessHelper hears of. */
  private HashMap<String, String> iseelAuth;

  @Override
  public void onEnter()
  {
    super.onEnter();
    LoginRequestPayload payload = (LoginRequestPayload) getPayload();
    WifiNetwork network = (WifiNetwork) payload.getNetwork();
    AccessType accessType = network.getAccessType();
    broadcastConnectionEvent(ConnectionStatus.LOGGING_IN, network);

    AuthController authenticator = AuthenticatorFactory.getAuthenticator(accessType, context);
    if (authenticator == null)
    {
      ConnectionLog.error(logTag, "no authenticator for ", accessType);
      postResult(new ConnectionFailedEvent(-1, accessType, payload.getConnectionMode(), network));
      return;
    }
    resultSubscriber = new AuthResultSubscriber();
    EventBus.getInstance().subscribe(OMAuthenticatorEvent.class, resultSubscriber);

    Credentials credentials = payload.getCredentials();
    String sessionId = connectionMachine.getCurrentSessionId();
    // the NAI and password that the record being tried builds (its format, realm, dynamic or iSEEL password)
    HashMap<String, String> auth = new HashMap<String, String>();
    network.getCurrentAuthRecord().setRequiresNAI(true);
    if (credentials != null && connectionMachine.getAuthCreds(network.getCurrentAuthRecord(), sessionId, credentials, auth,
            connectionMachine.getISEELPublicKey(), connectionMachine.getISEELKeyVersion(), connectionMachine.getISEELAlgorithm()))
    {
      authenticator.setUserCreds(auth.get("NAI"), auth.get("PASSWORD"), false);
    }
    iseelAuth = auth.isEmpty() || !network.getCurrentAuthRecord().canDoISEELAuth(context) ? null : auth;
    authenticator.setSessionId(sessionId);
    authenticator.setAccumulator(addAuthenticationAccumulator(network.getCurrentAuthRecord(), null, sessionId));
    authenticator.setConnectionFlowAccumulator(getConnectionFlowAccumulator(getAccumulator()));
    addLoginAccumulator(network.getCurrentAuthRecord(), sessionId);
    // a login URL without TLS is taken where the network's SSL policy ignores that (type NONE)
    authenticator.setAllowedInSecureLogin(AuthServiceRegistry.getInstance().shouldProcessError(network.getSSID(),
            SslErrorPolicy.SslErrorType.NONE));
    // the authenticator is shared: a network without a policy timeout gets the authenticators' own 50 s back
    TimeoutPolicy.TimeoutConfig timeout = AuthServiceRegistry.getInstance().getTimeout(network.getSSID(),
            TimeoutPolicy.TimeoutType.AUTH_POST_CRED);
    authenticator.setAuthTimeout(timeout != null ? timeout.getDefaultTimeout() : 50);
    if (timeout != null)
    {
      authTimeout = new AuthTimeout(new AuthTimeoutListener()
      {
        @Override
        public void onAuthTimeout()
        {
          postResult(new LoginFailedEvent(17504, accessType, payload.getConnectionMode(), network, null,
                  credentials != null && credentials.isCredentialsFromAPI()));
        }
      }, timeout.getDefaultTimeout());
      authTimeout.start();
    }
    // FHISAuthenticator takes the network's FHIS login data (ssid, bssid) with the AmIOn list
    authenticator.login(accessType == AccessType.FHIS && payload.getFhisData() != null
            ? new FHISLoginRequest(payload.getFhisData(), payload.getAmIOnList())
            : new AuthParams(payload.getAmIOnResult() != null ? payload.getAmIOnResult().getResponse() : null,
            payload.getAmIOnList()));
  }

  @Override
  public void onExit()
  {
    super.onExit();
    stopAuthTimeout();
    if (resultSubscriber != null)
    {
      EventBus.getInstance().unsubscribe(resultSubscriber);
      resultSubscriber = null;
    }
  }

  private void stopAuthTimeout()
  {
    if (authTimeout != null)
    {
      authTimeout.stop();
      authTimeout = null;
    }
  }

  static boolean isLoginSuccess(int code)
  {
    return code == 14407 || code % 1000 == 50;
  }

  private static ConnectionStatus toConnectionState(CaptchaNotification.CaptchaState state)
  {
    switch (state)
    {
      case DisplayCaptcha: return ConnectionStatus.CAPTCHA_PENDING;
      case CaptchaSuccess: return ConnectionStatus.CAPTCHA_SUCCESS;
      case Timeout: return ConnectionStatus.CAPTCHA_TIMEOUT;
      case GatewayReject: return ConnectionStatus.CAPTCHA_GATEWAY_REJECTED;
      case CloseCaptchaLoginFail: return ConnectionStatus.CAPTCHA_CLOSE_LOGIN_FAILED;
      default: return ConnectionStatus.CAPTCHA_FAILED;
    }
  }

  private void postResult(StateMachineEvent event)
  {
    event.setAccumulator(accumulator);
    postEvent(event);
  }

  private class AuthResultSubscriber extends EventSubscriber<OMAuthenticatorEvent>
  {
    @Override
    public void onEvent(OMAuthenticatorEvent event)
    {
      AuthNotification notification = event.getAuthNotification();
      if (resultSubscriber != this || notification == null)
      {
        return;
      }
      stopAuthTimeout();
      LoginRequestPayload payload = (LoginRequestPayload) getPayload();
      WifiNetwork network = (WifiNetwork) payload.getNetwork();
      // the DS login asks for the network's terms; accepting them lets it go on
      if (notification instanceof NetworkTermsNotification)
      {
        broadcastConnectionEvent(ConnectionStatus.NEED_NETWORK_TC_ACCEPT, network);
        return;
      }
      // a captcha notification (GC/CG) is progress: the gateway's captcha page, then its outcome;
      // the login's result follows as a GisAuthNotification
      if (notification instanceof CaptchaNotification)
      {
        CaptchaNotification captcha = (CaptchaNotification) notification;
        if (captcha.getCaptchaState() == CaptchaNotification.CaptchaState.DisplayCaptcha)
        {
          network.setCaptchaURL(captcha.getCaptchaUrl());
        }
        broadcastConnectionEvent(toConnectionState(captcha.getCaptchaState()), network);
        return;
      }
      int code = notification.getResponseCode();
      ConnectionLog.info(logTag, "login result: ", code);
      Credentials credentials = payload.getCredentials();
      if (iseelAuth != null)
      {
        broadcastISeelAuthEvent(iseelAuth.get("NAI"), iseelAuth.get("PASSWORD"), isLoginSuccess(code));
      }
      if (isLoginSuccess(code))
      {
        postResult(new LoginSuccessEvent(code, network.getAccessType(), payload.getConnectionMode(), network));
      }
      else if (network.nextAuthRecord())
      {
        // the network's next login (another prefix or suffix, another method) is tried before the failure is told
        postResult(new LoginEvent(payload.getConnectionMode(), network, payload.getAmIOnResult()));
      }
      else
      {
        postResult(new LoginFailedEvent(code, network.getAccessType(), payload.getConnectionMode(), network, null,
                credentials != null && credentials.isCredentialsFromAPI()));
      }
    }
  }
}
