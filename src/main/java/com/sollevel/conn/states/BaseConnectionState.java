/*
 * Shared base for the connection machine's states. It keeps the ConnectionManager and logs the
 * payload's network each time a state is entered. It also gives subclasses helpers that send
 * progress, result and auth events on the EventBus and write status, authentication and login
 * nodes into the state's Accumulator tree. Progress events go out through broadcastOnMainThread,
 * while result and other events use plain broadcast. Login history is scored on a background
 * thread: getLoginHistoryExpiry picks an expiry from the access type and status code, and a record
 * is stored only when that expiry is nonzero.
 */
package com.sollevel.conn.states;

import android.content.Context;
import android.location.Location;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connectivity.bus.EventBus;
import app.connect.ConnectionManager;
import app.connect.ConnectionState;
import app.connect.NetworkTransportHelper;
import app.core.connect.mds.MdsNetwork;
import app.core.connect.payload.PayloadBase;
import app.connect.status.NetworkStatus;
import app.wifi.connection.WifiNetwork;
import app.wifi.connection.WifiStateMachine;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.connectivity.profile.WifiNetworkRecord;
import inflight.policy.ApiCategory;
import inflight.policy.AuthService;
import app.util.Logger2;
import app.core.util.PowerUtils;

import com.sollevel.auth.AuthCredentials;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.database.LoginHistoryDatabaseManager;
import com.sollevel.conn.database.entity.LoginHistoryEntry;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.location.geo.GeoHash;
import com.sollevel.statemachine.AbstractState;

import java.util.List;
import java.util.ListIterator;

/**
 * A root of all connection states.
 */
public abstract class BaseConnectionState extends AbstractState
{
  /**
   * The same manager handed to the superclass, kept with its own type so helpers can read the
   * connect mode and session ids, reach the Wi-Fi state machine and use its executor.
   */
  ConnectionManager connectionMachine;

  public BaseConnectionState(final String stateName, ConnectionManager connectionManager)
  {
    super(stateName, connectionManager);
    connectionMachine = connectionManager;
  }

  /**
   * Only a PayloadBase carries a network; any other payload is logged and skipped. Any exception
   * is caught and logged, so a logging failure never stops onEnter.
   */
  private void logNetworkProperties()
  {
    try
    {
      if (!(this.getPayload() instanceof PayloadBase))
      {
        ConnectionLog.info(logTag, "Wrong payload type");
        return;
      }
      ConnectionState network = ((PayloadBase) this.getPayload()).getNetwork();
      // A WifiNetwork logs its own log string and an MdsNetwork logs toString(); any other network
      // type logs nothing.
      if (network instanceof WifiNetwork)
        ConnectionLog.info(logTag, "Network properties : ", ((WifiNetwork) network).getLogString());
      else if (network instanceof MdsNetwork)
        ConnectionLog.info(logTag, "Mobile network properties : ", network.toString());
    }
    catch (Exception e)
    {
      ConnectionLog.error(logTag, "error while printing network properties");
      ConnectionLog.error(logTag, e.getMessage());
    }
  }

  @Override
  public void onEnter() {
    super.onEnter();
    // Subclasses reach this through super.onEnter(), so each such entry logs the payload's
    // network.
    logNetworkProperties();
  }

  /**
   * Static, so it needs no state instance; it posts a record event whose third argument is null.
   */
  protected static final void recordConnectionEvent(WifiNetwork wifiNetwork, ConnectionManager.SwitchAction sw) {
    OMRecordConnectionEvent ev = new OMRecordConnectionEvent(wifiNetwork, sw, null);
    EventBus.getInstance().broadcast(ev);
  }

  /**
   * All three overloads lead to sendConnectionEvent; omitted arguments become status code 0 and a
   * null tag.
   */
  protected final void broadcastConnectionEvent(ConnectionStatus state, ConnectionState network) {
    sendConnectionEvent(state, network, 0, null);
  }

  protected final void broadcastConnectionEvent(ConnectionStatus state, ConnectionState network, int statusCode, Object tag)
  {
    sendConnectionEvent(state, network, statusCode, tag);
  }

  protected final void broadcastConnectionEvent(ConnectionStatus state, ConnectionState network, int statusCode) {
    sendConnectionEvent(state, network, statusCode, null);
  }

  /**
   * The status is set on the network before the event is built, so listeners see the network
   * already in the new status. A null network is let through, and the event carries null, unless
   * the log level is 2. The connect mode and the current and base session ids are read at send
   * time.
   */
  void sendConnectionEvent(ConnectionStatus state, ConnectionState network, int statusCode, Object tag) {
    ConnectionMode connectMode = connectionMachine.getConnectMode();
    if (null==network)
    {
      // a missing network is only fatal at log level 2
      if (Logger2.getLogLevel()==2)
      {
        throw new NullPointerException(" network is null while broadcasting: " + state);
      }
    }
    else
    {
      // set the status of the network object
      network.setConnectionStatus(state);
    }
    OMConnectionEvent ev = new OMConnectionProgressEvent(state, network, connectMode, statusCode,
            getAccumulator(), connectionMachine.getCurrentSessionId(), connectionMachine.getBaseSessionId(), tag);
    // Delivered on the main thread, unlike the result event, which uses plain broadcast.
    EventBus.getInstance().broadcastOnMainThread(ev);
  }


  /**
   * Writes into this state's own accumulator.
   */
  protected void setConnectionStatus(int connectionStatus, int connectionStatusCode) {
    setConnectionStatus(super.getAccumulator(), connectionStatus, connectionStatusCode);
  }

  /**
   * The two leaves are written with updateLeafAccumulator, and a null root does nothing. Example:
   * setConnectionStatus(0, 26006) stores "0" as connectionStatus and "26006" as
   * connectionStatusCode.
   */
  protected void setConnectionStatus(Accumulator root,
                                     int connectionStatus, int connectionStatusCode)
  {
    if (root!=null)
    {
      AccumulatorEntry acStatus = new AccumulatorEntry("connectionStatus",
              Integer.toString(connectionStatus));
      root.updateLeafAccumulator(acStatus);

      AccumulatorEntry acStatusCode = new AccumulatorEntry("connectionStatusCode",
              Integer.toString(connectionStatusCode));
      root.updateLeafAccumulator(acStatusCode);

      // the status code is also copied into the connection flow
      Accumulator flowAccumulator = this.getConnectionFlowAccumulator(root);
      if (flowAccumulator != null)
      {
        // Added with addLeafAccumulator rather than update, unlike the root leaves. It is skipped
        // when the root has no connectionFlow child.
        flowAccumulator.addLeafAccumulator(acStatusCode);
      }
    }
  }

  /**
   * Both values are stored as strings in this state's accumulator, under the keys locClass and
   * conn_fp_reasoncode.
   */
  protected void setPossibleFalsePositiveCode(int locClass, int possibleFalsePositiveCode)
  {
    AccumulatorEntry acCode = new AccumulatorEntry("locClass",
            Integer.toString(locClass));
    super.addLeafAccumulator(acCode);

    String fpCode = Integer.toString(possibleFalsePositiveCode);
    acCode = new AccumulatorEntry("conn_fp_reasoncode", fpCode);
    super.addLeafAccumulator(acCode);
  }

  /**
   * Carries the same fields as the progress event but as an OMConnectionResultEvent sent with
   * plain broadcast. It neither sets the network's status nor checks the network for null.
   */
  void sendConnectionResultEvent(ConnectionStatus state, ConnectionState network, int statusCode, Object tag) {
    ConnectionMode connectMode = connectionMachine.getConnectMode();
    OMConnectionResultEvent ev = new OMConnectionResultEvent(state, network, connectMode, statusCode,
            getAccumulator(), connectionMachine.getCurrentSessionId(), connectionMachine.getBaseSessionId(), tag);
    EventBus.getInstance().broadcast(ev);
  }

  protected final void broadcastConnectionResultEvent(ConnectionStatus state, ConnectionState network, int statusCode) {
    sendConnectionResultEvent(state, network, statusCode, null);
  }

  /**
   * Sends the auth location id, the NAS address and the outcome as one bus event.
   */
  protected final void broadcastISeelAuthEvent(String authLocationId, String nasIp, boolean success) {
    OMISEELAuthEvent ev = new OMISEELAuthEvent(authLocationId, nasIp, success);
    EventBus.getInstance().broadcast(ev);
  }

  /**
   * Evaluate whether pre-auth result is eligible for false positive case.
   * If the network was blacklisted in pre-auth, set flag to send false positive test data.
   *
   * @param wifiNetwork Wi-Fi Network Object.
   */
  public void evaluatePossibleFalsePositive(WifiNetwork wifiNetwork)
  {
    // A network that does not support authentication is never flagged.
    if (!wifiNetwork.supportsAuthentication())
    {
      return;
    }

    boolean isPreAuthBlacklisted = wifiNetwork.isBlackListedInPreAuth();
    if (isPreAuthBlacklisted)
    {
      // The network is marked to send a false-positive record, and 20100 and 20104 go into the
      // accumulator as locClass and reason code.
      wifiNetwork.setSendFalsePositiveRecord(true);
      setPossibleFalsePositiveCode(20100, 20104);
    }
  }

  /**
   * Runs the command on the connection machine's executor rather than on the caller's thread.
   */
  public void execute( Runnable command) {
    connectionMachine.execute(command);
  }

  protected final NetworkTransportHelper getNetworkTransportHelper() {
    Context context = this.context;
    return NetworkTransportHelper.getInstance(context);
  }

  protected final WifiStateMachine getWifiSM() {
    return connectionMachine.getWifiSM();
  }

  boolean isStandByMode() {
    return PowerUtils.isStandByMode(context);
  }

  /**
   * Only the captive-portal capability is set on the new status.
   */
  NetworkStatus buildCaptivePortalCapability(boolean isCaptivePortal)
  {
    NetworkStatus status = new NetworkStatus();
    status.setCaptivePortalCapability(isCaptivePortal);
    return status;
  }

  /**
   * Returns null when the root has no connectionFlow child; callers check for that.
   */
  Accumulator getConnectionFlowAccumulator(Accumulator root) {
    return root.getAccumulator("connectionFlow");
  }

  /**
   * True only when the service is non-null and offers a ServiceStatus API.
   */
  boolean hasServiceStatusApi(AuthService authService)
  {
    return (authService != null) && (authService.getApi(ApiCategory.ServiceStatus) != null);
  }

  /**
   * A null record list, an empty list or null entries count as no match. The loop returns true at
   * the first record whose auth method equals authMethod.
   */
  boolean hasAuthMethod(WifiNetwork network, AccessType authMethod) {
    AuthRecordList authRecords = network.getAuthRecords();
    if (authRecords == null) {
      return false;
    }
    List<AuthCredentials> authCredentialsList = authRecords.getAllRecords();
    // iterate thru list for matching auth method.
    if (authCredentialsList != null && authCredentialsList.size() > 0) {
      ListIterator<AuthCredentials> authCredentialsIterator = authCredentialsList.listIterator();
      while (authCredentialsIterator.hasNext()) {
        AuthCredentials credentials = authCredentialsIterator.next();
        if (credentials != null && credentials.getAuthMethod() == authMethod) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds Authentication > <method name> under the state's accumulator. The Authentication node
   * is created once and reused, and each call adds a new method node. With null credentials the
   * node is named after AccessType.Other and lacks the directoryId, accessProcedure and authMethod
   * leaves. The method node is returned so callers can add to it.
   */
  Accumulator addAuthenticationAccumulator(AuthCredentials credentials, String naiPrefix, String sessionId)
  {
    Accumulator authFlow = getAccumulator();
    Accumulator authentication = authFlow.getAccumulator("Authentication");
    if (authentication == null) {
      authentication = new Accumulator("Authentication");
      authFlow.addAccumulator(authentication);
    }
    AccessType authMethod = AccessType.Other;
    if (credentials != null) {
      authMethod = credentials.getAuthMethod();
    }
    // known auth method is used as root node
    String authString = authMethod.toString();
    Accumulator authType = new Accumulator(authString);
    authentication.addAccumulator(authType);
    // add start time
    long startTime = System.currentTimeMillis();

    // Start time in milliseconds, taken when the node is built.
    AccumulatorEntry startEntry = new AccumulatorEntry("loginStartTimeMillis", Long.toString(startTime));
    authType.addLeafAccumulator(startEntry);
    // add NAI
    String nai = naiPrefix;
    authType.addLeafAccumulator(new AccumulatorEntry("NAIString", nai));
    // add directory id
    if (credentials != null) {
      authType.addLeafAccumulator(new AccumulatorEntry("directoryId", credentials.getDirId()));
    }
    // add session id
    authType.addLeafAccumulator(new AccumulatorEntry("sessionId", sessionId));
    if (credentials!=null && credentials.getNwRecord()!=null) {
      String accessProc = credentials.getNwRecord().getAccessProcedure();
      String authMethodStr = credentials.getNwRecord().getAuthMethod();
      // For 802.1X, the authMethod leaf holds the enum name instead of the record's string.
      // accessProcedure becomes the EAP protocol when an EAP config exists, and otherwise stays
      // the record's access procedure.
      if (authMethod == AccessType.X8021) {
        WifiNetworkRecord.EapConfig eapConfig = credentials.getNwRecord().getEapConfig();
        authMethodStr = authMethod.toString();
        if (eapConfig != null) {
          accessProc = eapConfig.getProtocol(); // the EAP protocol is used as access procedure
        }
      }
      // add the access protocol
      authType.addLeafAccumulator(new AccumulatorEntry("accessProcedure", accessProc));
      // add the auth method
      authType.addLeafAccumulator(new AccumulatorEntry("authMethod", authMethodStr));
    }
    return authType;
  }

  // --------------------
  // Doze power save mode
  // --------------------

  boolean isDeviceDozing() {
    return PowerUtils.isDozing(context);
  }


  // --------------------
  // Login history
  // --------------------
  Accumulator addLoginAccumulator(AuthCredentials credentials, String sessionId) {
    // connection accumulator
    Accumulator connectionAccumulator = getConnectionFlowAccumulator(this.getAccumulator());
    // With no connectionFlow node, nothing is added and null is returned. Otherwise a new login
    // node gets the session id and the record's auth method under the key accessProcedure; that
    // value is null when there is no network record.
    if (connectionAccumulator != null) {
      Accumulator loginAccumulator = new Accumulator("login");
      connectionAccumulator.addAccumulator(loginAccumulator);
      loginAccumulator.addLeafAccumulator(new AccumulatorEntry("sessionId", sessionId));
      String authMethod = null;
      if (credentials != null && credentials.getNwRecord() != null) {
        authMethod = credentials.getNwRecord().getAuthMethod();
      }
      loginAccumulator.addLeafAccumulator(new AccumulatorEntry("accessProcedure", authMethod));
      return loginAccumulator;
    }
    return null;
  }

  /**
   * Starts a new thread on each call and returns at once, so database work never runs on the
   * caller's thread.
   */
  void saveLoginHistory(final Location previousLocation, final Location lastLocation, final AccessType authProcedure,
                        final int statusCode, final String ssid)
  {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Get login expiry time based on the error code
        long loginExpiry = getLoginHistoryExpiry(authProcedure, statusCode, System.currentTimeMillis());
        LoginHistoryDatabaseManager manager = LoginHistoryDatabaseManager.getInstance(context);
        // insert login history record if expiry time is calculated
        if (loginExpiry != 0) {
          // Index 0 holds the last location's hash and index 1 the previous one; a missing
          // location gives an empty string.
          String[] geoHashList = getGeoHashes(lastLocation, previousLocation);
          LoginHistoryEntry loginHistoryEntry = new LoginHistoryEntry(ssid, AccessTypeUtil.getAccessProcedure(authProcedure),
                  System.currentTimeMillis(), loginExpiry, statusCode, geoHashList[0], geoHashList[1]);
          ConnectionLog.info(logTag, "LoginHistory = ", loginHistoryEntry);
          manager.getDb().getLoginHistoryDao().insertHistory(loginHistoryEntry);
        }
        // Maintenance runs on every call, even when no record was inserted.
        manager.performMaintenance();
      }
    });
    t.start();
  }

  /**
   * Returns {last, previous}. An entry stays an empty string when its location is null. If hashing
   * the last location throws, the previous one is never hashed and also stays empty.
   */
  private String[] getGeoHashes(Location lastLocation, Location previousLocation) {
    String lastLoginGeoHash = "";
    String previousGeoHash = "";

    try {
      if (lastLocation != null) {
        lastLoginGeoHash = GeoHash.getGeoHashString(lastLocation.getLatitude(), lastLocation.getLongitude(),
                6);
      }
      if (previousLocation != null) {
        previousGeoHash = GeoHash.getGeoHashString(previousLocation.getLatitude(), previousLocation.getLongitude(),
                6);
      }
    } catch (Exception e) {
      ConnectionLog.error(logTag, e.getMessage());
    }
    return new String[]{lastLoginGeoHash, previousGeoHash};
  }

  /**
   * Returns an absolute time, currentTime plus a period in milliseconds, or 0, meaning no record
   * should be saved. Access types not listed here also give 0. Example: DS with status 18052 at
   * currentTime 1000 returns 1000 + 7776000000, which is 90 days of 86400000 ms.
   */
  long getLoginHistoryExpiry(AccessType accessType, int statusCode, long currentTime)
  {
    // Return 0 if expiry doesn't need to be set
    long expiryTime = 0;
    switch (accessType) {
      // For DS, 18050 gives 30 days and 18052 or 18100 give 90 days; any other code gives 0.
      case DS:
        if (statusCode == 18050) {
          // Expiry after 30 days
          expiryTime = currentTime + 2592000000L;
        } else if (statusCode == 18052 ||
                statusCode == 18100) {
          // Expiry after 90 days
          expiryTime = currentTime + 7776000000L;
        }
        break;
      // These four types share one rule: 17050, 14407 or any code of 900000 or more gives 3 days.
      case GIS:
      case GC:
      case CG:
      case FLT2:
        if (statusCode == 17050 ||
                statusCode == 14407 ||
                statusCode >= 900000) {
          // Expiry after 3 days
          expiryTime = currentTime + 259200000L;
        }
        break;
      // FLT1 uses its own two codes plus the same 900000-and-above range, also for 3 days.
      case FLT1:
        if (statusCode == 26050 ||
                statusCode == 26000 ||
                statusCode >= 900000) {
          // Expiry after 3 days
          expiryTime = currentTime + 259200000L;
        }
        break;
      // Unlike the other types, FHIS2 gives codes of 900000 or more a 30-day expiry; its second
      // list of codes gives 90 days.
      case FHIS2:
        if (statusCode == 27050 ||
                statusCode == 27051 ||
                statusCode == 27056 ||
                statusCode >= 900000) {
          // Expiry after 30 days
          expiryTime = currentTime + 2592000000L;
        } else if (statusCode == 27052 ||
                statusCode == 27001 ||
                statusCode == 27515 ||
                statusCode == 27100 ||
                statusCode == 27101) {
          // Expiry after 90 days
          expiryTime = currentTime + 7776000000L;
        }
        break;
    }
    return expiryTime;
  }

}
