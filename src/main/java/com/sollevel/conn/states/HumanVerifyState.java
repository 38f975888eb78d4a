/*
 * Runs a captcha step during login. On entry it subscribes to HumanVerifyEvent and launches the
 * captcha activity, handing it a parcelable callback and a logger. The callback rebroadcasts the
 * captcha result on the bus. The subscriber turns success into a LoginEvent, and failure or
 * timeout into a CAPTCHA status broadcast plus a LoginFailedEvent with status 26006 or 26007. The
 * failure path also runs when no activity resolves the launch intent, the state's own timeout
 * follows the timeout path, and the subscriber is removed on exit.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.connectivity.bus.EventBus;
import app.connect.ConnectionManager;
import app.connect.Credentials;
import app.core.connect.payload.ConnectPayload;
import app.wifi.connection.WifiNetwork;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.events.EventSubscriber;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;
import com.renberen.log.Logger;

/**
 * State to allow the user to respond with a non-robot action
 */
public class HumanVerifyState extends BaseConnectionState
{
  /**
   * Static, so the static nested logger class can use it.
   */
  private static String TAG = "SMC.HumanVerifyState";
  /**
   * Captured on entry and passed to every LoginFailedEvent this state posts.
   */
  private AccessType accessType;
  /**
   * A new subscriber is made on each entry and kept so onExit removes that same instance.
   */
  private CaptchaEventSubscriber captchaSubscriber;

  public HumanVerifyState(ConnectionManager connectionManager)
  {
    super("HumanVerifyState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();

    captchaSubscriber = new CaptchaEventSubscriber();
    // Subscribing before the activity starts means a result broadcast by the callback has a
    // listener waiting.
    EventBus.getInstance().subscribe(HumanVerifyEvent.class, captchaSubscriber);

    // The payload must be a ConnectPayload holding a WifiNetwork; anything else throws
    // ClassCastException.
    ConnectPayload payload = (ConnectPayload) getPayload();
    WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
    accessType = wifiNetwork.getAccessType();

    Intent captchaIntent = new Intent("com.renberen.captcha.action.LAUNCH");
    PackageManager pm = context.getPackageManager();
    ResolveInfo info = pm.resolveActivity(captchaIntent, 0);
    // resolveActivity returns null when nothing handles the action, and the login then fails right
    // away.
    boolean captchaActivityPresent = info != null;
    if (captchaActivityPresent)
    {
      captchaIntent.setClass(context, CaptchaActivity.class);
      captchaIntent.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, wifiNetwork.getSSID());
      // The callback and logger travel as Parcelable extras, so the screen works with unparcelled
      // copies; this is why neither holds state.
      captchaIntent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new CaptchaCallbackListener());
      captchaIntent.putExtra(CaptchaActivity.EXTRA_LOGGER, new RENBERENLogger());
      // NEW_TASK lets startActivity work from a context that is not an activity; CLEAR_TOP reuses
      // an existing captcha screen instead of stacking another.
      captchaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(captchaIntent);
    }
    else
    {
      Log.i(TAG, "captcha activity not present, aborting login");
      ConnectionMode connectMode = payload.getConnectionMode();
      broadcastConnectionEvent(ConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
      boolean credentialsFromApi = hasCredentialsFromApi(payload);
      // Uses the same code, 26006, as a captcha that reports failure.
      postLoginFailed(26006, connectMode, wifiNetwork, credentialsFromApi);
    }
  }

  @Override
  public void onExit()
  {
    super.onExit();
    // After this, results from the captcha screen no longer reach this state or post events.
    EventBus.getInstance().unsubscribe(captchaSubscriber);
  }

  @Override
  public void onTimeout()
  {
    super.onTimeout();
    Log.i(TAG, "Captcha Timeout occurred");
    ConnectPayload payload = (ConnectPayload) getPayload();
    WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
    ConnectionMode connectMode = payload.getConnectionMode();
    broadcastConnectionEvent(ConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
    boolean credentialsFromApi = hasCredentialsFromApi(payload);
    // The state's own timeout ends the same way as a TIMEOUT result from the screen, with code
    // 26007.
    postLoginFailed(26007, connectMode, wifiNetwork, credentialsFromApi);

  }

  private void postLoginFailed(int statusCode, ConnectionMode connectMode, WifiNetwork wifiNetwork, boolean credentialsFromApi)
  {
    // Stores status 0 and the code before posting, so the failure event carries the updated
    // accumulator.
    setConnectionStatus(0, statusCode);
    // result event: human verify
    StateMachineEvent loginFailedEvent = new LoginFailedEvent(statusCode, accessType,
            connectMode, wifiNetwork, null, credentialsFromApi);
    loginFailedEvent.setAccumulator(accumulator);
    postEvent(loginFailedEvent);
  }

  private boolean hasCredentialsFromApi(ConnectPayload payload) {
    Credentials credentials = payload.getCredentials();
    // False when the payload has no credentials.
    return (null != credentials)? credentials.isCredentialsFromAPI() : false;
  }

  /**
   * Reads the payload when the result arrives. A result other than SUCCESS, FAILED or TIMEOUT is
   * ignored.
   */
  private class CaptchaEventSubscriber extends EventSubscriber<HumanVerifyEvent>
  {
    @Override
    public void onEvent(HumanVerifyEvent event)
    {
      ConnectPayload payload = (ConnectPayload) getPayload();
      WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
      ConnectionMode connectMode = payload.getConnectionMode();
      OnCaptchaResultCallback.CaptchaResult result = event.getResult();
      if (result == OnCaptchaResultCallback.CaptchaResult.SUCCESS)
      {
        Log.i(TAG, "received captcha success");
        // On success, the payload's AmIOn result goes along with the LoginEvent.
        StateMachineEvent loginEvent = new LoginEvent(connectMode, wifiNetwork, payload.getAmIOnResult());
        loginEvent.setAccumulator(accumulator);
        postEvent(loginEvent);
      }
      else if (result == OnCaptchaResultCallback.CaptchaResult.FAILED)
      {
        Log.i(TAG, "received, captcha failed");
        broadcastConnectionEvent(ConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
        boolean credentialsFromApi = hasCredentialsFromApi(payload);
        postLoginFailed(26006, connectMode, wifiNetwork, credentialsFromApi);
      }
      else if (result == OnCaptchaResultCallback.CaptchaResult.TIMEOUT)
      {
        Log.i(TAG, "received, captcha timeout");
        broadcastConnectionEvent(ConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
        boolean credentialsFromApi = hasCredentialsFromApi(payload);
        postLoginFailed(26007, connectMode, wifiNetwork, credentialsFromApi);
      }
   }
  }

  /**
   * Handed to the captcha screen: passes its result to this state over the bus. It carries no
   * data, so the copy the screen unparcels works the same.
   */
  static class CaptchaCallbackListener implements OnCaptchaResultCallback
  {
    public static final Parcelable.Creator<CaptchaCallbackListener> CREATOR =
            new Parcelable.Creator<CaptchaCallbackListener>()
    {
      @Override
      public CaptchaCallbackListener createFromParcel(Parcel in)
      {
        return new CaptchaCallbackListener();
      }

      @Override
      public CaptchaCallbackListener[] newArray(int size)
      {
        return new CaptchaCallbackListener[size];
      }
    };

    @Override
    public void onCaptchaResult(CaptchaResult result)
    {
      // Only reaches CaptchaEventSubscriber while a HumanVerifyState is subscribed, that is,
      // between its onEnter and onExit.
      EventBus.getInstance().broadcast(new HumanVerifyEvent(result));
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    /**
     * Writes nothing, which matches createFromParcel reading nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
  }

  /**
   * Handed to the captcha screen: its log lines go to this state's log tag.
   */
  static class RENBERENLogger implements Logger
  {
    public static final Parcelable.Creator<RENBERENLogger> CREATOR = new Parcelable.Creator<RENBERENLogger>()
    {
      @Override
      public RENBERENLogger createFromParcel(Parcel in)
      {
        return new RENBERENLogger();
      }

      @Override
      public RENBERENLogger[] newArray(int size)
      {
        return new RENBERENLogger[size];
      }
    };

    @Override
    public void info(String msg)
    {
      // Lines from the captcha screen use this state's TAG.
      Log.i(TAG, msg);
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
  }
}
