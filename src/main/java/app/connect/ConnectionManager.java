/*
 * Drives a device's Wi-Fi and mobile-data connection lifecycle as a singleton event-driven state
 * machine. Wi-Fi link notifications, auth results and connect requests are queued as Messages on a
 * Handler bound to the machine's looper, then turned into StateMachineEvents and posted.
 * initializeTransitionTable maps each event class and source state to a target state, and onEvent
 * adds credentials, config, service APIs and accumulators to events as they arrive. A connect
 * request is first announced as OMPreConnectEvent and proceeds only when OMProceedConnectEvent
 * comes back; it is queued as a pending connection if another connection is busy. Shared fields
 * such as connect_mode, connectingNetwork, pendingConnection and poiMark carry state between these
 * paths, and getInstance must be called first because it starts the machine.
 */
package app.connect;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.network.Profile;
import speedtest.LatencyTestEvent;
import speedtest.SpeedTestStats;
import com.pridevo.unifi.R;
import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.core.accumulator.AccumulatorSerializer;
import app.events.DispatchableEvent;
import app.connectivity.bus.EventBus;
import app.events.EventBus2;
import app.core.connect.mds.MdsConnectivity;
import app.core.connect.mds.MdsNetwork;
import app.core.connect.payload.ConnectRequestPayload;
import app.core.connect.payload.ConnectionPayload;
import app.core.connect.payload.IpAcquiredPayload;
import app.core.connect.payload.LoginPayload;
import app.core.connect.payload.LoginRequestPayload;
import app.core.connect.payload.NetworkEventPayload;
import app.core.connect.payload.PayloadBase;
import app.core.connect.payload.PreAuthPayload;
import app.core.connect.payload.ProbePayload;
import app.core.connect.payload.RejectPayload;
import app.core.connect.payload.ServiceCheckPayload;
import app.core.connect.payload.WalledGardenPayload;
import app.connect.test.AmIOnTester;
import app.wifi.connection.ConnectionInfo;
import app.wifi.connection.DhcpInfoData;
import app.wifi.connection.WifiNetwork;
import app.wifi.connection.WifiStateMachine;
import app.wifi.connection.payload.WifiPayload;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.model.FailureReason;
import app.core.network.NetworkFetcher;
import app.policy.AuthServiceRegistry;
import app.core.policy.RedirectPolicy;
import app.policy.SessionLimitController;
import app.policy.TimeoutPolicy;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.core.profile.DsRegistrationStore;
import app.connectivity.profile.IpassNwListCache;
import app.connectivity.profile.WifiNetworkRecord;
import inflight.policy.ApiCategory;
import inflight.policy.AuthService;
import app.preferences.ProvisionStatus;
import oaa.auth.OpenAccessAuthenticator;
import app.core.oaa.record.RecordPreferences;
import app.core.oaa.record.SessionRecordStore;
import app.core.oaa.record.SessionRecordUtils;
import app.events.EventSubscriber;
import app.events.EventRegistry;
import app.usage.UsageHelper;
import app.core.util.AmIOnUrl;
import app.core.util.AndroidUtils;
import app.core.util.BackgroundTask;
import app.util.Logger2;
import app.core.util.PowerUtils;
import app.util.StringUtils;
import app.core.util.TimeUtils;

import com.openmobile.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthCredentials;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.ixvirio.IxvirioAuthenticator;
import com.sollevel.auth.ixvirio.IxvirioRegistrar;
import com.sollevel.auth.fhis.model.FhisLoginData;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.AmIOnTestState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.DisconnectingState;
import com.sollevel.conn.states.EmptyConnectionState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggedInState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LogoutCompleteState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.ServiceWaitState;
import com.sollevel.conn.states.ThemisProbeState;
import com.sollevel.conn.states.ThemisStatusState;
import com.sollevel.conn.states.TransportRequestState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.util.AuthMethodUpdater;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.conn.util.BroadcastRegistration;
import com.sollevel.conn.util.ConnectivityEvents;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.OsUtil;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.EntryState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ConnectionListener so WifiStateMachine can push link events through
 * onWifiNotification, and EventRegistry.Callback so provisioning results arrive through
 * onProvisionCallback. Many public methods lock on the instance because they are reached from bus
 * subscribers, the Handler thread and outside callers.
 */
public class ConnectionManager extends StateMachine implements
        WifiStateMachine.ConnectionListener, EventRegistry.Callback {
    /**
     * Passed as both name arguments to the StateMachine constructor and used as the log tag for
     * every message here.
     */
    private static final String TAG = "OM.ConnectionManagerSM";

    // Handler message codes
    private static final int EVENT_LOGIN_EVENT = 2;
    /**
     * Message.what codes switched on in ConnectionHandler.handleMessage, together with
     * EVENT_LOGIN_EVENT; a message carrying any other code matches no case and is dropped.
     */
    private static final int EVENT_WIFI_SM_NOTIFICATION = 4;
    private static final int EVENT_USER_CONNECTION_REQUEST = 5;
    private static final int EVENT_PRE_CONNECT_SUCCEEDED = 6;
    private static final int EVENT_AUTH_CALLBACK = 7;

    /**
     * Lazily created singleton; assigned only inside the synchronized getInstance, so only one
     * instance is ever built per process.
     */
    private static ConnectionManager instance;
    private WifiStateMachine wifiManager;
    private CredentialSource credentialsProvider;
    private ConnectionHandler handler;
    /**
     * Static, so it outlives any one request; getInstance seeds it with an empty WifiNetwork, so
     * toString and cancelConnectionAttempt have a network to read before the first real connection
     * starts.
     */
    private static WifiNetwork connectingNetwork;
    /**
     * Source of the active Accumulator, the metrics tree that connect, disconnect, cancel and
     * failure paths append entries to and attach to the events they post.
     */
    private AuthMethodUpdater accumulatorManager;
    /**
     * Last position from OMLocationEvent; cleared when a link starts connecting, when a possible
     * inherited connection is detected, and when a Wi-Fi DisconnectDoneEvent is handled.
     */
    private Location location;
    /**
     * Each state object is created once in createStates, and all the isXxx queries compare
     * getCurrentState() by identity against these fields, so replacing an instance after the table
     * is built would break those checks.
     */
    private IPAcquiredState ipAcquiredState;
    private DisconnectingState disconnectingState;
    private WifiDisconnectedState wifiDisconnectedState;
    private ConnectingState connectingState;
    private ConnectionFailedState connectionFailedState;
    private TransportRequestState transportRequestState;
    private AmIOnFailedState amIOnFailedState;
    private LoggedInState loggedInState;
    private WalledGardenState walledGardenState;
    private LoginFailedState loginFailedState;
    private QoECheckState qoeCheckState;
    private PreAuthState preAuthState;
    private PreAmIonState preAmIonState;
    private IdleState idleState;
    private LinkLocalState linkLocalState;
    private ThemisStatusState themisStatusState;
    private ThemisProbeState themisProbeState;
    private HumanVerifyState captchaState;
    private WifiConnectedState wifiConnectedState;
    private ServiceWaitState serviceWaitState;
    private NetworkRequestBlockedState suspendedState;
    private EmptyConnectionState finalState;
    private LoggingOutState loggingOutState;
    private LogoutCompleteState logoutCompleteState;
    private MdsConnectedState mdsConnectedState;
    private MdsDisconnectedState mdsDisconnectedState;

    /**
     * Static monitor guarding creation and cancellation of poiTimer and poiResetTask, which
     * schedulePoiReset and cancelPoiTimer both touch.
     */
    private static final Object lock = new Object();
    /**
     * Created in onProvisionCallback only when the manager is not suspended, and unregistered and
     * set back to null in onSuspendState.
     */
    private BroadcastRegistration broadcastReceiver;
    private ConnectivityEvents connectivityEvents;

    /**
     * Single listener slot; registerConnectionSwitchHandler overwrites any earlier listener and
     * notifyConnectionSwitch does nothing while it is null.
     */
    private ConnectionSwitchListener connectionSwitchListener;
    /**
     * Set by registerQoEHandler; while it is null both QoE checks return QoeStatus.NONE and
     * getSpeedTestMode returns NONE.
     */
    private QoeHandler qoeHandler;
    /**
     * Captured from the ConnectionPayload in onTestAmIon and reused later in the same attempt by
     * onLogin, to fill service URLs, and by onLoginFailed, which hands it to the payload.
     */
    private AuthService inflightService;

    private LoggingInState loggingInState;
    private AmIOnTestState amIOnState;

    /**
     * Starts true when AppSettings reports the activated state checked in the constructor, and is
     * toggled by onSuspendState and onResumeState; it decides whether the ignore-connect, login
     * and authenticator subscribers are registered and how Wi-Fi is initialized.
     */
    private boolean suspended = false;
    /**
     * Registry through which this instance receives provisioning callbacks; the registration is
     * made once in initialize.
     */
    private EventRegistry eventBus;
    /**
     * Produces the current session id, the client id and the encoded counter used for credentials
     * and in every connection broadcast.
     */
    private SessionIdManager sessionIdManager;
    /**
     * Timer and task that clear poiMark one minute after a qualifying disconnect; both are
     * replaced together under lock.
     */
    private PoiResetTask poiResetTask;
    private Timer poiTimer;
    /**
     * Used as the source state for ConnectRequest, DisconnectRequest, CancelConnection and
     * WifiDisconnected transitions in the table.
     */
    private EntryState entryState;

    /**
     * Subscriber objects are kept as fields so the very same instances can be unsubscribed in
     * onSuspendState and subscribed again in onResumeState.
     */
    private AppVisibilityHandler appVisibilityHandler;
    private ProceedConnectHandler proceedConnectHandler;
    private IgnoreConnectHandler ignoreConnectHandler;
    private AuthEventHandler authenticatorHandler;
    private ConnectivityHandler connectivityHandler;
    private LocationEventHandler locationHandler;
    private LoginEventHandler loginHandler;

    /**
     * Set from a pending connection or by onIpAcquired when a POI mark applies; consumed and
     * cleared by broadcastPoiUpdateEvent, and cleared on every Wi-Fi disconnect.
     */
    private boolean createGeofence;
    /**
     * Session id captured at start-up; changes only through incrementBaseSessionId, and travels in
     * each connection broadcast next to the current session id.
     */
    private String baseSessionId;

    /**
     * Defines a policy to be applied by the switchNetwork() call.
     */
    public enum SwitchAction {
        /**
         * The action is not interpreted in this class; it is handed on inside
         * OMRecordConnectionEvent for subscribers to act on.
         */
        NONE,
        PROMOTE,
        DEMOTE,
        SUSPEND,
        DISABLE
    }

    /**
     * Implementers get notified about connection switches.
     */
    public interface ConnectionSwitchListener {
        void notifyConnectionSwitch();
    }

    /**
     * Represents the current QoE of a network.
     */
    public enum QoeStatus {
        /**
         * Returned by both checkQoEofConnection methods when no QoeHandler has been registered.
         */
        NONE,
        ABOVE_THRESHOLD,
        ABOVE_CELLULAR,
        LESS_THAN_THRESHOLD,
        LESS_THAN_CELLULAR,
    }

    /**
     * Defines an interface for checking the QoE of a connection.
     */
    public interface QoeHandler {
        /**
         * Get the speed test mode.
         *
         * @return The speed test mode
         */
        Profile.SpeedTestMode getSpeedTestMode();

        /**
         * Check the quality of experience for the connection.
         *
         * @param event The speed test results for this connection
         * @return Returns the QoE status for this connection
         */
        QoeStatus checkQoEofConnection(LatencyTestEvent event);

        /**
         * Check the quality of experience for the connection.
         *
         * @param result The speed test results for this connection
         * @return Returns the QoE status for this connection
         */
        QoeStatus checkQoEofConnection(SpeedTestStats result);
    }

    /**
     * Private so the only way in is getInstance, which calls initialize right after; the
     * constructor prepares fields and subscriber objects but starts nothing.
     */
    private ConnectionManager(Context context) {
        super(context, TAG, TAG);

        Date startTime = new Date();
        Date endTime = new Date();
        // Resets the pre-connect config fields; the AmIOn list, force-auto-connect flag and ISEEL
        // values keep these defaults until a successful onProvisionCallback loads them from
        // ConfigManager.
        pendingConnection = null;
        mIsInitialized = false;
        mAmIOnList = new ArrayList<AmIOnUrl>();
        forceAutoConnect = false;
        ISEEL_public_key = "";
        ISEEL_key_version = "";
        ISEEL_algorithm = "";
        connect_mode = ConnectionMode.UNINITIALIZED;
        // the connection's log (ConnectionLog.incrementCounter/collectLog) keeps its counter through this context
        ConnectionLog.createInstance(context);

        // The same AuthMethodUpdater singleton that several methods fetch again through
        // getInstance, so all of them see one active accumulator.
        accumulatorManager = AuthMethodUpdater.getInstance(context);
        appVisibilityHandler = new AppVisibilityHandler();
        proceedConnectHandler = new ProceedConnectHandler();
        ignoreConnectHandler = new IgnoreConnectHandler();
        authenticatorHandler = new AuthEventHandler();
        connectivityHandler = new ConnectivityHandler();
        locationHandler = new LocationEventHandler();
        loginHandler = new LoginEventHandler();

        // An activated-state value of 3 makes the manager begin suspended, which makes initialize
        // skip the ignore-connect, login and authenticator subscriptions.
        AppSettings settings = AppSettings.getInstance(context);
        if (settings.getAppActivatedState() == 3) {
            suspended = true;
        }

        Logger2.i(TAG, String.format("constructor %d", hashCode()));
    }

    /**
     * Method to return the connection manager instance
     *
     * @param context Context to be used
     * @return returns the instance of the ConnectionManager.
     */
    public static synchronized ConnectionManager getInstance(Context context) {

        // The class-level lock makes creation happen once; initialize runs before the instance is
        // published, so callers receive a started machine.
        if (instance == null) {
            Logger2.i(TAG, "Created a new instance of Connection Manager");
            instance = new ConnectionManager(context);
            instance.initialize();
            // Seeded only after initialize returns, so during initialize connectingNetwork is
            // still null.
            connectingNetwork = new WifiNetwork();
        }

        return instance;
    }

    /**
     * Mode of the current attempt: set by onConnectRequest for client requests and to OS_CONN for
     * inherited links, reset on a Wi-Fi DisconnectDoneEvent. Readers should go through
     * getConnectMode, which overrides it in idle and probe states.
     */
    private ConnectionMode connect_mode = ConnectionMode.UNINITIALIZED;

    /**
     * Order matters here: WifiStateMachine receives this as its listener before the machine
     * starts, and the Handler is built on getLooper() after super.start(), so every queued
     * notification and request runs on the machine's own looper.
     */
    private void initialize() {
        Logger2.i(TAG, "initialize: ", super.toString());

        ConfigManager store = ConfigManager.getInstance(mContext);
        sessionIdManager = new SessionIdManager(mContext);
        // The stored session id becomes the base session id until incrementBaseSessionId replaces
        // it.
        baseSessionId = sessionIdManager.getSessionId();
        wifiManager = new WifiStateMachine(mContext, this);
        super.start();

        this.handler = new ConnectionHandler(getLooper());
        credentialsProvider = new CredentialSource(mContext);

        // Registering with EventRegistry is what routes provisioning results to
        // onProvisionCallback, where Wi-Fi initialization actually happens.
        eventBus = new EventRegistry();
        eventBus.register(this);

        // Visibility, OS connectivity, location and proceed-connect subscribers are registered
        // whether or not the manager is suspended; the other three follow the suspended flag,
        // matching onSuspendState and onResumeState.
        EventBus messageBus = EventBus.getInstance();
        messageBus.subscribe(AppVisibilityEvent.class, appVisibilityHandler);
        messageBus.subscribe(OMConnectivityEvent.class, connectivityHandler);
        messageBus.subscribe(OMLocationEvent.class, locationHandler);
        messageBus.subscribe(OMProceedConnectEvent.class, proceedConnectHandler);

        if (!suspended) {
            messageBus.subscribe(OMIgnoreConnectEvent.class, ignoreConnectHandler);
            messageBus.subscribe(OMLoginEvent.class, loginHandler);
            messageBus.subscribe(OMAuthenticatorEvent.class, authenticatorHandler);
        }
    }

    /**
     * Posts a DisconnectRequestEvent carrying the current mode, the target network and the active
     * accumulator; the table routes it from entryState to disconnectingState, and
     * onDisconnectRequest chooses that state's timeout.
     */
    public void disconnect(final WifiNetwork network, boolean disableNetwork) {
        synchronized (this) {
            Logger2.i(TAG, "disconnect called for ", network.ssid);
            // Create a state machine event to perform disconnect transaction on the specified
            // network.
            final ConnectionMode connectionMode = getConnectMode();

            DisconnectRequestEvent event =
                    new DisconnectRequestEvent(connectionMode, network);
            // The disable flag rides on the event so the disconnect path can disable the network
            // configuration as well as drop the link.
            event.setDisableNetwork(disableNetwork);
            Accumulator accumulator = 
                    AuthMethodUpdater.getInstance(mContext).getActiveAccumulator();
            event.setAccumulator(accumulator);
            postEvent(event);
        }
    }

    // disconnect without policy
    public void disconnect(final WifiNetwork network) {
        disconnect(network, false);
    }

    /**
     * Thin pass-through to WifiStateMachine.delete; the flush flag and the boolean result are both
     * that method's.
     */
    public boolean delete(final WifiNetwork network, boolean flush) {
        Logger2.i(TAG, "delete: " + network.ssid);

        return wifiManager.delete(network, flush);
    }

    /**
     * Overload that never asks for the network to be disabled.
     */
    public boolean disconnect(SwitchAction action, boolean autoDisconnect,
            Object reason) {
        return disconnect(action, autoDisconnect, false, reason);

    }

    /**
     * Returns false only when there is no active network; otherwise it broadcasts AUTO_DISCONNECT
     * or USER_DISCONNECT, records the action, and then picks a teardown path from the current
     * state, returning true regardless of which path runs.
     */
    public boolean disconnect(SwitchAction action, boolean autoDisconnect,
            boolean disableNetwork, Object reason) {
        synchronized (this) {
            Logger2.i(TAG, "disconnect called with ", action.toString());

            WifiNetwork network = getActiveNetwork();
            if (network == null) {
                Logger2.e(TAG, "no active network to disconnect!!");
                return false;
            }

            if (autoDisconnect) {
                broadcastConnectionEvent(ConnectionStatus.AUTO_DISCONNECT, network, reason);
            } else {
                broadcastConnectionEvent(ConnectionStatus.USER_DISCONNECT, network, reason);
            }

            // The start time is stamped only when an accumulator is active; without one the
            // disconnect still proceeds, just unrecorded.
            Accumulator root = AuthMethodUpdater.getInstance(mContext).getActiveAccumulator();
            if (root != null) {
                root.addLeafAccumulator(new AccumulatorEntry("DisconnectStartTime", TimeUtils.getCurrentTime()));
            }

            // Subscribers of OMRecordConnectionEvent receive the switch action and reason; nothing
            // here applies the action itself.
            broadcastRecordConnection(network, action, reason);

            // A fully connected network may need a logout before its link goes down, so
            // logoutOrDisconnect decides by access type; the walled-garden and in-progress
            // branches below skip logout.
            if (isWifiConnected()) {
                Logger2.i(TAG, "Will try logout and then issue disconnect");
                logoutOrDisconnect(network, disableNetwork);
            } else if (isWifiRequiresLogin()) {
                // connected network is behind the login gateway, we don't attempt logout
                Logger2.i(TAG, "connected network is behind gateway, issuing disconnect");
                disconnect(network, disableNetwork);
            } else {
                // manager is in process of connecting / logging_in states
                // cancel the connection attempt in-progress
                Logger2.i(TAG, "connection is in progress, cancelling connection attempt.");
                cancelConnectionAttempt(disableNetwork);
            }

            return true;
        }
    }

    /**
     * Disconnects the active network and records the given switch action.
     *
     * @param action Action to be performed for the currently connected network.
     * @param reason Associated reason for the caller
     */
    public void switchNetwork(SwitchAction action, Object reason) {
        synchronized (this) {
            Logger2.i(TAG, "switchNetwork called with ", action.toString());

            WifiNetwork network = getActiveNetwork();
            if (network == null) {
                Logger2.e(TAG, "no active network to disconnect");
                return;
            }

            // A null reason means no AUTO_DISCONNECT broadcast at all; the record event and the
            // disconnect still happen.
            if (reason != null) {
                broadcastConnectionEvent(ConnectionStatus.AUTO_DISCONNECT, network, reason);
            }

            // Stamps the start time through AuthMethodUpdater's own method instead of adding an
            // accumulator entry, as disconnect(SwitchAction, ...) does.
            accumulatorManager.setDisconnectStartTime();
            broadcastRecordConnection(network, action, reason);
            // Goes straight to a disconnect request without any logout step, unlike
            // disconnect(SwitchAction, ...), which logs out connected networks first.
            disconnect(network);
        }
    }

    /**
     * No reason is given, so no AUTO_DISCONNECT broadcast is made; only the record event and the
     * disconnect go out.
     */
    public void switchNetwork(SwitchAction action) {
        switchNetwork(action, null);
    }

    /**
     * Cancels the attempt for connectingNetwork without disabling the network; used when a newer
     * request supersedes it or a login is ignored.
     */
    public void connectionAttemptRejected() {
        cancelConnectionAttempt(false);
    }

    /**
     * Uses the same states as retryConnection, but the walled-garden, associated and login-failed
     * cases also need a network that supports authentication, and any match is refused for
     * false-positive or pre-auth-blacklisted networks. Example: an active network in
     * amIOnFailedState that is neither flagged nor blacklisted returns true even without
     * authentication support.
     */
    public boolean canRetryConnection() {
        WifiNetwork network = getActiveNetwork();
        if (network != null) {
            if (isAmIOnFailed() || (isNetworkAccessSuspended() && PowerUtils.isInteractive(mContext))
                    || (network.supportsAuthentication() && (isWifiRequiresLogin()
                            || isAssociated() || isLoginFailedState()))) {
                return !network.isFalsePostiveNetwork()
                        && !network.isBlackListedInPreAuth();
            }
        }

        return false;
    }

    /**
     * Asks the OS for its active network and posts MdsConnectedEvent plus a DS registration only
     * when that network's type is a mobile type; a missing ConnectivityManager, no active network
     * or a non-mobile type returns false.
     */
    public boolean checkAndNotifyMDSConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNi = cm.getActiveNetworkInfo();
            if (activeNi != null) {
                Logger2.i(TAG, "currently active NetworkInfo from OS:", activeNi);
                String currentNetworkType = OsUtil.getNetworkType(activeNi.getType());
                if (AccessTypeUtil.isMobileType(currentNetworkType)) {
                    notifyMdsConnected(currentNetworkType);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * suspendedState is the NetworkRequestBlockedState instance, reached from pre-AmIOn, AmIOn
     * test or walled garden through NetworkAccessSuspendedEvent.
     */
    private boolean isNetworkAccessSuspended() {
        return getCurrentState() == suspendedState;
    }

    /**
     * Builds a provider-less Location from the event's string coordinates; a null event or blank
     * latitude or longitude only logs, and any exception from parsing is caught and logged instead
     * of reaching the event bus.
     */
    private class LocationEventHandler extends EventSubscriber<OMLocationEvent> {

        @Override
        public void onEvent(final OMLocationEvent event) {
            try {
                if (event != null) {
                    String strLat = event.getLat();
                    String strLng = event.getLong();
                    if (!StringUtils.isNullOrEmpty(strLat) && !StringUtils.isNullOrEmpty(strLng)) {
                        location = new Location(""); // Create a provider less location;
                        // Trimming first lets padded values parse, so " 40.7 " becomes 40.7.
                        location.setLatitude(Double.parseDouble(event.getLat().trim()));
                        location.setLongitude(Double.parseDouble(event.getLong().trim()));
                        location.setTime(event.getLastLocationTime()); // Override the default time
                                                                       // with location event time.
                    } else {
                        Logger2.e(TAG, "Invalid location! Latlng null.");
                    }
                } else {
                    Logger2.e(TAG, "Event null!!!");
                }
            } catch (Exception ex) {
                Logger2.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Pairs the network and mode in Message.obj for the two connect-related message codes, so both
     * fields travel to the Handler together.
     */
    private class ConnectRequest {
        private WifiNetwork network;
        private ConnectionMode connectMode;

        ConnectRequest(WifiNetwork net, ConnectionMode mode) {
            network = net;
            connectMode = mode;
        }
    }

    /**
     * Bound to the state machine's looper, so link events, connect requests, auth callbacks and
     * login retries are processed one at a time in the order they were sent.
     */
    private class ConnectionHandler extends Handler {
        ConnectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case EVENT_WIFI_SM_NOTIFICATION: {
                    handleWifiLinkEvent((WifiLinkEvent) message.obj);
                    break;
                }
                // First half of a connect: it only validates the SSID and installs a credential
                // source, then announces the request as OMPreConnectEvent; the actual connection
                // waits until OMProceedConnectEvent returns through ProceedConnectHandler as
                // EVENT_PRE_CONNECT_SUCCEEDED.
                case EVENT_USER_CONNECTION_REQUEST: {
                    Logger2.i(TAG, "received pre-connect connect request msg");
                    ConnectRequest connectRequest = (ConnectRequest) message.obj;
                    WifiNetwork network = connectRequest.network;
                    ConnectionMode connectMode = connectRequest.connectMode;

                    if (network != null && network.ssidDefined()) {
                        // Both branches replace credentialsProvider, so a credential from an
                        // earlier network is not reused; a network with its own SMC credential
                        // gets a source built from it.
                        if (network.getSMCCredential() != null) {
                            credentialsProvider = new CredentialSource(mContext,
                                    network.getSMCCredential());
                        } else {
                            credentialsProvider = new CredentialSource(mContext);
                        }
                        Logger2.i(TAG, "initiating preconnect request for: ", network.ssid);
                        // Marks the pre-connect phase so IgnoreConnectHandler can tell a pending
                        // pre-connect from a login in progress; startConnection,
                        // cancelConnectionAttempt and onSuspendState clear it.
                        setPreConnectPhase(true);
                        EventBus.getInstance().broadcast(new OMPreConnectEvent(network, connectMode));
                    } else {
                        Logger2.i(TAG, "not initiating preconnect request as SSID is empty");
                    }
                    break;
                }
                // Second half of a connect, after pre-connect listeners agreed; requestConnection
                // decides whether to connect now or queue the request.
                case EVENT_PRE_CONNECT_SUCCEEDED: {
                    Logger2.i(TAG, "received proceed connect request msg");
                    ConnectRequest connectRequest = (ConnectRequest) message.obj;
                    WifiNetwork network = connectRequest.network;
                    ConnectionMode connectMode = connectRequest.connectMode;
                    requestConnection(connectMode, network);
                    break;
                }
                case EVENT_AUTH_CALLBACK: {
                    AuthNotification authNotification = (AuthNotification) message.obj;
                    handleAuthNotification(authNotification);
                    break;
                }
                // Sent by handleOmLogin when an OMLoginEvent arrives while Wi-Fi is connected; the
                // retry runs in the current mode under the manager's lock.
                case EVENT_LOGIN_EVENT: {
                    synchronized (ConnectionManager.this) {
                        doRetryConnection(getConnectMode());
                    }
                    break;
                }
            }
        }

        private boolean isValidRedirectUrl(String url) {
            try {
                URL urlHolder;
                urlHolder = new URL(url);
                if (urlHolder.getProtocol() == null) {
                    Logger2.e(TAG, "no protocol");
                    return false;
                }
                if (!"http".equals(urlHolder.getProtocol())
                        && !"https".equals(urlHolder.getProtocol())) {
                    return false;
                }
            } catch (MalformedURLException e) {
                Logger2.e(TAG, "invalid url exception: ", e.getMessage());
                return false;
            }

            return true;
        }

        /**
         * Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
         * context, so setting it keeps the call working whatever kind of context mContext is.
         */
        private void startViewIntent(Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        /**
         * Opens a VIEW intent after a successful login: the redirect URL returned with the
         * notification when the network record says the gateway returns one, otherwise the
         * record's local content URL. Nothing opens when there is no active network, no record, or
         * the chosen URL is blank or not http/https.
         */
        private void doPostGisSuccessTasks(GisAuthNotification authNotification) {
            WifiNetwork network = getActiveNetwork();
            if (network == null) {
                Logger2.e(TAG, "no active network to doPostGisSuccessTasks");
                return;
            }

            WifiNetworkRecord ninfo = network.networkRecord;
            if (ninfo == null) {
                Logger2.e(TAG, "network record is null");
                return;
            }

            // The record's flag selects the URL source; only the gateway branch needs the
            // notification, so a null notification is checked there alone.
            if (ninfo.getGatewayReturnedURLFlag()) {
                // post login gateway redirection
                if (authNotification == null) {
                    Logger2.e(TAG, "no auth result");
                    return;
                }

                String redirectionURL = authNotification.getRedirectionUrl();
                if (!StringUtils.isNullOrEmpty(redirectionURL)
                        && isValidRedirectUrl(redirectionURL)) {
                    Logger2.i(TAG, "redirection url is ", redirectionURL);
                    Uri gatewayURL = Uri.parse(redirectionURL);
                    if (gatewayURL != null) {
                        startViewIntent(gatewayURL);
                    } else {
                        Logger2.i(TAG, "gateway URI is null");
                    }
                } else {
                    Logger2.i(TAG, "invalid/missing gateway redirect url");
                }
            } else {
                String localContentUrl = ninfo.getLocalContentURL();
                if (!StringUtils.isNullOrEmpty(localContentUrl)
                        && isValidRedirectUrl(localContentUrl)) {
                    Logger2.i(TAG, " redirection url is set to  " + localContentUrl);
                    Uri localContentURI = Uri.parse(localContentUrl);
                    if (localContentURI != null) {
                        startViewIntent(localContentURI);
                    } else {
                        Logger2.i(TAG, "local content uri is null");
                    }
                } else {
                    Logger2.i(TAG, "invalid/missing local content url");
                }
            }
        }

        /**
         * Only response codes 14407 and 17050 lead to the post-login redirect; 20003 is only
         * logged and any other code is ignored.
         */
        private void handleGisAuthNotification(GisAuthNotification authNotification) {
            if (authNotification == null) {
                Logger2.e(TAG, "error in gis auth result");
                return;
            }
            int responseCode = authNotification.getResponseCode();
            if (responseCode == 14407 ||
                    responseCode == 17050) {
                doPostGisSuccessTasks(authNotification);
            } else if (responseCode == 20003) {
                Logger2.i(TAG, "onGisAuthNotification ", 20003);
            }
        }


        /**
         * A null notification is logged, and instanceof is false for null, so nothing further
         * runs; only GisAuthNotification results are acted on.
         */
        private void handleAuthNotification(AuthNotification authNotification) {
            if (authNotification == null) {
                Logger2.e(TAG, "error processing auth result");
            }

            if (authNotification instanceof GisAuthNotification) {
                handleGisAuthNotification((GisAuthNotification) authNotification);
            }
        }
    }

    /**
     * Becomes true on the first successful provision callback and false again on resume, so it
     * tracks whether Wi-Fi setup has run since the last resume.
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Resubscribes the three handlers dropped on suspend, re-registers the client-id receiver and
     * resumes Wi-Fi.
     */
    public void onResumeState() {
        suspended = false;

        EventBus eventBus = EventBus.getInstance();
        eventBus.subscribe(OMIgnoreConnectEvent.class, ignoreConnectHandler);
        eventBus.subscribe(OMLoginEvent.class, loginHandler);
        eventBus.subscribe(OMAuthenticatorEvent.class, authenticatorHandler);

        sessionIdManager.registerClientIdReceiver();

        if (wifiManager != null) {
            wifiManager.onResumeState();
        }

        // Clearing the flag makes the next successful provision callback run
        // wifiManager.initialize again and recreate the broadcast and connectivity registrations
        // that onSuspendState removed.
        mIsInitialized = false;
        Logger2.d(TAG, "Resumed ConnectionManager");
    }

    /**
     * Reverses onResumeState and ends any pre-connect phase; the subscribers unsubscribed here are
     * the same objects subscribed in initialize.
     */
    public void onSuspendState() {
        suspended = true;

        EventBus eventBus = EventBus.getInstance();
        eventBus.unsubscribe(ignoreConnectHandler);
        eventBus.unsubscribe(loginHandler);
        eventBus.unsubscribe(authenticatorHandler);

        // An IllegalStateException from unregistering is logged, so the rest of the teardown still
        // runs.
        try {
            sessionIdManager.unregisterClientIdReceiver();
        } catch (IllegalStateException ex) {
            Logger2.e(TAG, ex.getMessage());
        }

        setPreConnectPhase(false);

        // Set to null after unregistering so a second suspend skips it, and so a later provision
        // callback can create a fresh one.
        if (connectivityEvents != null) {
            connectivityEvents.unregisterEvents();
            connectivityEvents = null;
        }

        if (broadcastReceiver != null) {
            broadcastReceiver.unregisterReceiver();
            broadcastReceiver = null;
        }

        // suspend wifi
        if (wifiManager != null) wifiManager.onSuspendState();

        Logger2.d(TAG, "Suspended ConnectionManager");
    }

    /**
     * Called by WifiStateMachine; the event is handed to the Handler so handleWifiLinkEvent always
     * runs on the machine's looper rather than the caller's thread.
     */
    @Override
    public void onWifiNotification(WifiLinkEvent event) {
        synchronized (this) {
            Message message = Message.obtain(handler, EVENT_WIFI_SM_NOTIFICATION, event);
            handler.sendMessage(message);
        }
    }

    /**
     * Response codes 17100 and 17505 are filtered out here; onConnectionFailed sends those codes
     * to the Handler itself when they come from a failed login, so they reach the Handler only
     * through that path.
     */
    public void onAuthNotification(AuthNotification authNotification) {
        if (authNotification == null) {
            Logger2.e(TAG, "invalid auth notification");
            return;
        }

        int responseCode = authNotification.getResponseCode();
        Logger2.i(TAG, "received auth response: ", responseCode);
        if (!(17100 == responseCode
                || 17505 == responseCode)) {
            Message msg = Message.obtain(handler, EVENT_AUTH_CALLBACK, authNotification);
            handler.sendMessage(msg);
        }
    }

    // Provision status changed.
    @Override
    public void onProvisionCallback(OMProvisionEvent event) {
        // Runs on every provision event but acts only on PROVISION_COMPLETED with SUCCESS; Wi-Fi
        // setup happens once per mIsInitialized cycle, while config is reloaded on every success
        // so a changed profile takes effect.
        ProvisionStatus.OperationState operationState = event.getOperationState();
        ProvisionStatus.Result result = event.getResult();
        boolean persistentScan = event.isPersistentWifiScan();

        if (isProvisionSuccess(operationState, result)) {

            Logger2.i(TAG, "on provisioned mIsInitialized" + mIsInitialized);

            // Initialize only once, as this may be called multiple times.
            if (!mIsInitialized) {
                // The suspended flag is passed through so the Wi-Fi machine starts in the same
                // mode as the manager; OS broadcast and connectivity registrations are skipped
                // entirely while suspended.
                wifiManager.initialize(mContext, persistentScan, suspended);
                if (!suspended) {
                    broadcastReceiver = new BroadcastRegistration(mContext);
                    connectivityEvents = new ConnectivityEvents(mContext);
                }
                mIsInitialized = true;
            }

            // These values feed LoginEvents through onLogin and the scan lock below; until this
            // runs they keep the constructor defaults.
            mAmIOnList = ConfigManager.getInstance(mContext).getAmIOnList();
            forceAutoConnect = ConfigManager.getInstance(mContext).hasForceAutoConnectDir();

            ISEEL_algorithm = ConfigManager.getInstance(mContext).getISEELAlgorithm();
            ISEEL_key_version = ConfigManager.getInstance(mContext).getISEELKeyVersion();
            ISEEL_public_key = ConfigManager.getInstance(mContext).getISEELPublicKey();
            String profileID = ConfigManager.getInstance(mContext).getProfileID();
            // Starts a background DS registration only when no valid registration is stored.
            registerDS();

            // Remove the stale entries on a background thread
            Runnable removeConfig = new Runnable() {
                @Override
                public void run() {
                    try {
                        removeiPassEntries();
                    } catch (Exception ex) {
                        Logger2.e(TAG, "Exception:", ex.getMessage());
                    }
                }
            };
            // Stale configuration removal runs off this thread, and any exception inside it is
            // logged so provisioning still finishes.
            BackgroundTask bt = new BackgroundTask(removeConfig, "SMC.ClearAcmeEntries");
            bt.start();

            // Reapplied after each reload so the scan lock follows the force-auto-connect flag
            // just read from ConfigManager.
            updateWifiScanLock();
            EventBus2.getInstance().dispatchEvent(new DispatchableEvent(), 4);
        }
    }

    /**
     * Both conditions are required; a completed operation with a failed result, or a success
     * reported for another operation state, is ignored.
     */
    private boolean isProvisionSuccess(ProvisionStatus.OperationState operationState, 
            ProvisionStatus.Result result) {
        return operationState == ProvisionStatus.OperationState.PROVISION_COMPLETED &&
            result == ProvisionStatus.Result.SUCCESS;
    }

    /**
     * Holds WIFI_SCAN_LOCK while a force-auto-connect directory is configured and releases it
     * otherwise, so calling it after each provision keeps the lock in step with the current
     * profile.
     */
    private void updateWifiScanLock() {
        Logger2.i(TAG, "forced ac Dir?", forceAutoConnect);
        if (forceAutoConnect) {
            wifiManager.acquireLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
        } else {
            wifiManager.releaseLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("### ConnectionMgr\n");
        sb.append("mConnectingNetwork=").append(connectingNetwork).append("\n");
        // Reads through the static connectingNetwork, which getInstance seeds, so this line has a
        // network to read unless updateConnectingNetwork was given null.
        sb.append("AccessType=").append(connectingNetwork.getAccessType()).append("\n");
        sb.append("mNaiString= " + "\n");

        sb.append(wifiManager != null ? wifiManager.toString() : "mWiFiManager==null\n");
        return sb.toString();
    }

    /**
     * Check if WiFi active.
     *
     * @return True, if WiFi is not idle and no Themis probe is in progress.
     */
    public boolean isWifiActive() {
        return !isThemisProbeInProgress() && !wifiManager.isIdle();
    }

    /**
     * The set includes failure and logged-in states: connectionFailedState, loginFailedState and
     * loggedInState count as connecting, while walled garden, AmIOn-failed, captcha, service-wait,
     * suspended and link-local states do not.
     */
    public boolean isWifiConnecting() {
        AbstractState state = getCurrentState();
        return state == connectingState || state == ipAcquiredState || state == amIOnState
                || state == transportRequestState || state == preAuthState || state == loggingInState
                || state == connectionFailedState || state == loginFailedState || state == loggedInState
                || state == qoeCheckState || state == preAmIonState || state == themisStatusState;
    }

    /**
     * Logging out counts as disconnecting, since that path ends in disconnectingState.
     */
    public boolean isWifiDisconnecting() {
        return getCurrentState() == disconnectingState || isLoggingOut();
    }

    public boolean isAmIOnFailed() {
        return getCurrentState() == amIOnFailedState;
    }

    public boolean isWifiConnected() {
        return getCurrentState() == wifiConnectedState;
    }

    /**
     * Both QoE checks just delegate to the registered handler; they add no threshold logic of
     * their own.
     */
    public QoeStatus checkQoEofConnection(LatencyTestEvent event) {
        if (qoeHandler != null) {
            return qoeHandler.checkQoEofConnection(event);
        }

        Logger2.i(TAG, "Checking QoE Handler is not registered");
        return QoeStatus.NONE;
    }

    public QoeStatus checkQoEofConnection(SpeedTestStats result) {
        if (qoeHandler != null) {
            return qoeHandler.checkQoEofConnection(result);
        }

        Logger2.i(TAG, "Checking QoE Handler is not registered");
        return QoeStatus.NONE;
    }

    public boolean isThemisProbeInProgress() {
        return getCurrentState() == themisProbeState;
    }

    public boolean isWifiRequiresLogin() {
        return getCurrentState() == walledGardenState;
    }

    public boolean isIdle() {
        return getCurrentState() == idleState;
    }

    public boolean isLoggingIn() {
        return getCurrentState() == loggingInState;
    }

    public boolean isLoginFailedState() {
        return getCurrentState() == loginFailedState;
    }

    /**
     * Both MDS queries delegate to MdsConnectivity; roaming is reported only while an MDS
     * connection also exists.
     */
    public boolean isMdsConnected() {
        return MdsConnectivity.isMdsConnected(mContext);
    }

    public boolean isMdsRoaming() {
        return MdsConnectivity.isMdsConnected(mContext) && MdsConnectivity.isMdsRoaming(mContext);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Forwards the verdict to NetworkTransportHelper; AmIOnCallback calls it with true on a
     * CONNECTED result and with false before falling back to walled garden.
     */
    public final void evaluate(boolean isConnected) {
        NetworkTransportHelper transportHelper = NetworkTransportHelper.getInstance(mContext);
        if (transportHelper != null) {
            transportHelper.evaluate(isConnected);
        }
    }

    /**
     * Skips networks whose Themis status is known; otherwise reloads the directory record, applies
     * any cached Themis response, and for blacklisted networks loads the personal record and sets
     * ranking status 100, then writes the network back so later lookups see the update.
     */
    public void assessNetwork(WifiNetwork network) {

        if (network.isThemisStatusKnown()) {
            return;
        }

        Logger2.i(TAG, "Assessing network ", network.getSSID());
        // reloads the record only when the directory cache changed (a new profile)
        boolean suspended = AppSettings.getInstance(mContext).isSuspended();
        network.loadDirectoryRecord(mContext, suspended);

        NetworkFetcher networkFetcher = NetworkFetcher.getInstance(mContext);

        // Apply any cached Themis response to the network.
        networkFetcher.updateThemisResponseFromCache(network);
        // Blacklisted networks get their personal directory record and ranking status 100 on top
        // of any cached response applied above.
        if (networkFetcher.isBlackListed(mContext, network)) {
            network.loadPersonalDirectoryRecord(mContext);
            network.setThemisRankingStatus(100);
        }

        // Update the original collection.
        networkFetcher.getNetworkCollectionOriginal().updateNetwork(network);
    }

    /**
     * One-shot: the geofence event goes out only while createGeofence is set, and the flag is
     * cleared so a second call does nothing.
     */
    public void broadcastPoiUpdateEvent(WifiNetwork network) {
        if (createGeofence) {
            Logger2.i(TAG, "Creating geofence for ", network.getSSID());
            OMPoiUpdateEvent event = new OMPoiUpdateEvent(network);
            EventBus.getInstance().broadcast(event);
            createGeofence = false;
        }
    }

    /**
     * Allowed only from AmIOn-failed, walled garden, login-failed, an associated Wi-Fi link, or
     * suspended access while the device is interactive; anything else logs and returns false
     * without posting.
     */
    public boolean retryConnection(ConnectionMode connectMode) {
        if (isAmIOnFailed() || isWifiRequiresLogin() || isLoginFailedState()
                || isAssociated()
                || (isNetworkAccessSuspended() && PowerUtils.isInteractive(mContext))) {
            return doRetryConnection(connectMode);
        }

        Logger2.e(TAG, "Cannot retry connection in " + getCurrentState());
        return false;
    }

    /**
     * True when either a mobile-data connection exists or the machine is in wifiConnectedState;
     * walled garden does not count as online.
     */
    public boolean isOnline() {
        return (MdsConnectivity.isMdsConnected(mContext))
                || (isWifiConnected());
    }

    /**
     * Overwrites the static connectingNetwork directly, which changes the network a later
     * cancelConnectionAttempt targets.
     */
    public void updateConnectingNetwork(WifiNetwork arg) {
        connectingNetwork = arg;
    }

    /*
     * Fetches the auth credentials of the given auth record.
     */
    public boolean getAuthCreds(AuthCredentials authCreds, String naiRealm,
                                Credentials credentials, Map<String, String> auxCredentials, String naiString,
                                String eventRef, String smcProperties) {
        // The dialer id and encoded counter come from SessionIdManager at call time, and a new
        // AcaDynamicPasswordJni is passed on each call; the result is whatever
        // AuthCredentials.getAuthCreds reports.
        String dialerId = getDialerId();
        String dialer_counter = getDialerCounter();

        boolean retVal =
                authCreds.getAuthCreds(new AcaDynamicPasswordJni(), mContext,
                        ConfigManager.getInstance(mContext), CredentialStore.getInstance(mContext),
                        naiRealm, dialerId, dialer_counter, credentials, auxCredentials, naiString,
                        eventRef, smcProperties);

        return retVal;
    }

    /**
     * Reads from whichever CredentialSource the last connect request installed.
     */
    public Credentials getCredentials(WifiNetwork network) {
        Credentials credentials;
        // AccessType.X8021 networks ask the provider for empty credentials; every other access
        // type gets the provider's normal credentials.
        boolean getEmptyCredsForSmc = (network.getAccessType() == AccessType.X8021);
        credentials = credentialsProvider.getCredentials(getEmptyCredsForSmc);
        return credentials;

    }

    /**
     * With no QoeHandler registered the mode is NONE, so the caller performs no speed test.
     */
    public Profile.SpeedTestMode getSpeedTestMode() {
        if (qoeHandler != null) {
            return qoeHandler.getSpeedTestMode();
        }

        Logger2.i(TAG, "Check QoE handler is null, will not perform Test");
        return Profile.SpeedTestMode.NONE;
    }

    /**
     * Runs an AmIOnTester check only when connected, in walled garden or in login-failed; the
     * result arrives later in AmIOnCallback, and other states start no test.
     */
    public void testConnectivity() {
        if (isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState()) {
            AmIOnTester amIOnTester = new AmIOnTester();
            amIOnTester.registerCallback(new AmIOnCallback());
            amIOnTester.testConnection(mContext, 1);
        }
    }

    /**
     * Turns an asynchronous connectivity test result into a retry, a broadcast, or a walled-garden
     * event, depending on the state at the moment the result arrives.
     */
    private class AmIOnCallback implements AmIOnTester.ConnectionStateListener {

        @Override
        public void onTestAmIOnCallback(AmIOnTester.ConnectionState connectionState, int resultCode) {

            // Takes the manager's lock so the state it reads and the event it may post are not
            // interleaved with other synchronized entry points.
            synchronized (ConnectionManager.this) {
                AbstractState state = getCurrentState();
                ConnectionMode connectMode = getConnectMode();

                if (connectionState == AmIOnTester.ConnectionState.CONNECTED) {
                    Logger2.i(TAG, "Random internet connectivity result: CONNECTED");
                    evaluate(true);

                    WifiNetwork network = getActiveNetwork();
                    // From walled garden, login-failed or AmIOn-failed a CONNECTED result restarts
                    // the login flow; from wifiConnectedState it only reports that the check
                    // passed.
                    if (state == walledGardenState || state == loginFailedState
                            || state == amIOnFailedState) {
                        retryConnection(getConnectMode());
                    } else if (state == wifiConnectedState) {
                        broadcastConnectionEvent(ConnectionStatus.CONNECTIVITY_CHECK_PASSED,
                                network, null);
                    }
                } else {
                    WifiNetwork network = getActiveNetwork();
                    // A connected Wi-Fi that lost connectivity is retried as AUTO_CONN only when
                    // auto-connect is on, the network is identified and no session-limit timeout
                    // is enabled.
                    if (isWifiConnected() && isAutoConnecEnabled()
                            && network != null && network.isIpassIdentifiedNetwork()
                            && !SessionLimitController.getInstance(mContext).isTimeoutEnabled()) {
                        Logger2.i(TAG, "Retry connection because logout or " +
                                "don't have internet connectivity anymore");
                        // Open-access sessions first get a stop record for the current session id,
                        // because the retry advances the session id.
                        if (SessionRecordUtils.isOpenAccess(network.getCurrentAuthRecord())) {
                            OpenAccessAuthenticator.getInstance(mContext)
                                    .collectSessionStopRecord(network, getCurrentSessionId(), true);
                        }

                        doRetryConnection(ConnectionMode.AUTO_CONN);
                    } else if (!isWifiConnecting()) {
                        Logger2.i(TAG,
                                "Internet connectivity check failed, will fall to associated state");
                        // Reached only when not connecting; while a connection is underway the
                        // failure is ignored so the attempt in progress is not interrupted.
                        evaluate(false);
                        WalledGardenEvent walledGarderEvent = new WalledGardenEvent(true,
                                connectMode, network);
                        // Marked behind a captive portal when the tester reports WALLED_GARDEN or
                        // the OS flags the network as a captive portal.
                        walledGarderEvent.setBehindCaptivePortal(
                                isInternetAvailable(connectionState));
                        walledGarderEvent
                                .setAccumulator(accumulatorManager.getActiveAccumulator());
                        ConnectionManager.this.postEvent(walledGarderEvent);
                    } else {
                        Logger2.d(TAG,
                                "Ignoring AmIOn callback because connection process is underway. " +
                                "CurrentState = ", state);
                    }
                }
            }
        }
    }

    /**
     * Current id from SessionIdManager; doRetryConnection and incrementSessionId advance it.
     */
    public String getCurrentSessionId() {
        return sessionIdManager.getSessionId();
    }

    public String getBaseSessionId() {
        return baseSessionId;
    }

    /**
     * Advances only the current session id and returns it; the base id is left untouched.
     */
    public String incrementSessionId(AuthCredentials authCredentials) {
        return sessionIdManager.generateSessionId(authCredentials);
    }

    /**
     * Advances the session id and also stores the result as baseSessionId, which every broadcast
     * then carries.
     */
    public String incrementBaseSessionId(AuthCredentials authCredentials) {
        baseSessionId = sessionIdManager.generateSessionId(authCredentials);
        return baseSessionId;
    }

    /**
     * This method generates a new sessionId.
     *
     * @param authCredentials AuthCredentials instance to use.
     */
    public String updateSessionId(AuthCredentials authCredentials) {
        // Uses generateSessionIdFor with the context and returns the result without storing it in
        // baseSessionId.
        String sessionId = sessionIdManager.generateSessionIdFor(mContext, authCredentials);
        return sessionId;
    }

    /*
     * Notifies the registered listener about a connection switch.
     */
    public void notifyConnectionSwitch() {
        // With no listener registered the switch notification is silently dropped.
        if (connectionSwitchListener != null) {
            connectionSwitchListener.notifyConnectionSwitch();
        }
    }

    /**
     * Only AUTO_CONN and USER_CONN count as client-initiated; OS_CONN, THEMIS_PROBE and
     * UNINITIALIZED do not.
     */
    public boolean isClientInitiatedConnection() {
        ConnectionMode cm = getConnectMode();
        return cm == ConnectionMode.AUTO_CONN || cm == ConnectionMode.USER_CONN;
    }

    /**
     * Comes from NetworkFetcher and may be null; most callers here check for null and stop.
     */
    public WifiNetwork getActiveNetwork() {
        NetworkFetcher netFetcher = NetworkFetcher.getInstance(mContext);
        WifiNetwork network = netFetcher.getActiveNetwork();
        return network;
    }

    public boolean isLoggingOut() {
        return getCurrentState() == loggingOutState;
    }

    /**
     * Replaces any previous listener; only one is kept.
     */
    public void registerConnectionSwitchHandler(ConnectionSwitchListener listener) {
        this.connectionSwitchListener = listener;
    }

    /**
     * True only for a non-empty SSID that is not hidden and that either asks for config removal or
     * has no security; a record with broadcast off counts as hidden, and no record counts as
     * visible. Example: an open, broadcasting network "Cafe" returns true even when removeConfig()
     * is false.
     */
    public boolean removeNetworkConfigAllowed(WifiNetwork network) {
        boolean hiddenNetwork = (network.networkRecord != null && !(network.networkRecord
                .getBroadcast())) ? true : false;

        if (!StringUtils.isNullOrEmpty(network.ssid) &&
                (network.removeConfig() || !network.hasSecurity()) && !hiddenNetwork) {
            Logger2.i(TAG, "removeNetworkConfigAllowed returns true");
            return true;
        }

        return false;
    }

    /**
     * Returns whether the message was queued, not whether a connection will follow; the work
     * happens later on the Handler.
     */
    public boolean initiateConnection(ConnectionMode connectionMode, WifiNetwork network) {
        synchronized (this) {
            Message message = Message.obtain(handler, EVENT_USER_CONNECTION_REQUEST, new ConnectRequest(network, connectionMode));
            return handler.sendMessage(message);
        }
    }

    /**
     * Consumes the queued request by broadcasting OMProceedConnectEvent directly, skipping the
     * pre-connect announcement, and restores the geofence flag saved with it.
     */
    public boolean initiatePendingConnection() {
        if (pendingConnection != null) {
            WifiNetwork pendingConnNetwork = pendingConnection.getNetwork();
            if (pendingConnNetwork != null) {
                Logger2.i(TAG, "initiating ", pendingConnection.toString());
                ConnectionMode connectMode = pendingConnection.getConnectionMode();
                createGeofence = pendingConnection.shouldCreateGeofence();
                EventBus.getInstance().broadcast(
                        new OMProceedConnectEvent(pendingConnNetwork, connectMode));
            }
            // The slot is cleared and true returned even when the stored network is null, in which
            // case nothing is broadcast.
            pendingConnection = null;
            return true;
        } else {
            Logger2.i(TAG, "no pending connection requests to process");
            return false;
        }
    }

    // 
    // impl of superclass
    // 

    @Override
    protected void createStates() {
        // One instance of each state; the isXxx queries and the transition table rely on these
        // exact objects.
        entryState = new EntryState(this);
        idleState = new IdleState(this);
        connectingState = new ConnectingState(this);
        connectionFailedState = new ConnectionFailedState(this);
        ipAcquiredState = new IPAcquiredState(this);
        amIOnState = new AmIOnTestState(this);
        transportRequestState = new TransportRequestState(this);
        amIOnFailedState = new AmIOnFailedState(this);
        preAuthState = new PreAuthState(this);
        themisStatusState = new ThemisStatusState(this);
        themisProbeState = new ThemisProbeState(this);
        loggingInState = new LoggingInState(this);
        loggedInState = new LoggedInState(this);
        qoeCheckState = new QoECheckState(this);
        wifiConnectedState = new WifiConnectedState(this);
        walledGardenState = new WalledGardenState(this);
        linkLocalState = new LinkLocalState(this);
        loggingOutState = new LoggingOutState(this);
        logoutCompleteState = new LogoutCompleteState(this);
        loginFailedState = new LoginFailedState(this);
        preAmIonState = new PreAmIonState(this);
        captchaState = new HumanVerifyState(this);
        serviceWaitState = new ServiceWaitState(this);
        suspendedState = new NetworkRequestBlockedState(this);
        disconnectingState = new DisconnectingState(this);
        wifiDisconnectedState = new WifiDisconnectedState(this);
        mdsConnectedState = new MdsConnectedState(this);
        mdsDisconnectedState = new MdsDisconnectedState(this);
    }

    /**
     * The machine begins in idle, where getConnectMode reports UNINITIALIZED regardless of
     * connect_mode.
     */
    @Override
    public AbstractState getInitialState() {
        return idleState;
    }

    @Override
    protected void initializeTransitionTable() {
        // Requests that apply whatever the machine is doing use entryState as their source: a
        // connect leads to connectingState, a disconnect or cancel to disconnectingState, a link
        // drop to wifiDisconnectedState.
        addTransition(ConnectRequestEvent.class, entryState, connectingState);
        addTransition(DisconnectRequestEvent.class, entryState, disconnectingState);
        addTransition(CancelConnectionEvent.class, entryState, disconnectingState);
        addTransition(WifiDisconnectedEvent.class, entryState, wifiDisconnectedState);
        // The Wi-Fi path runs connecting, IP acquired, optional transport request, pre-AmIOn,
        // AmIOn test, then either straight to connected or through pre-auth, Themis status,
        // optional captcha, logging in, logged in, optional QoE check and connected.
        addTransition(LinkConnectingEvent.class, idleState, connectingState);
        addTransition(LinkConnectingEvent.class, mdsConnectedState, connectingState);
        addTransition(ConnectionFailedEvent.class, connectingState, connectionFailedState);
        addTransition(IPAcquiredEvent.class, idleState, ipAcquiredState);
        addTransition(MdsConnectedEvent.class, idleState, mdsConnectedState);
        addTransition(LinkConnectingEvent.class, connectingState, connectingState);
        addTransition(LinkLocalEvent.class, connectingState, linkLocalState);
        addTransition(IPAcquiredEvent.class, mdsConnectedState, ipAcquiredState);
        addTransition(IPAcquiredEvent.class, connectingState, ipAcquiredState);
        addTransition(WifiTransportRequestEvent.class, ipAcquiredState, transportRequestState);
        addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
        addTransition(AmIOnFailureEvent.class, amIOnState, amIOnFailedState);
        addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
        addTransition(PreAmIonEvent.class, transportRequestState, preAmIonState);
        // From pre-AmIOn the flow can branch to walled garden, the AmIOn test, suspended access,
        // login-failed or service wait; several of these lead back to pre-AmIOn for another round.
        addTransition(WalledGardenEvent.class, preAmIonState, walledGardenState);
        addTransition(TestAmIOnEvent.class, preAmIonState, amIOnState);
        addTransition(NetworkAccessSuspendedEvent.class, preAmIonState, suspendedState);
        addTransition(PreAmIonEvent.class, suspendedState, preAmIonState);
        addTransition(NetworkAccessSuspendedEvent.class, amIOnState, suspendedState);
        addTransition(NetworkAccessSuspendedEvent.class, walledGardenState, suspendedState);
        addTransition(TestAmIOnEvent.class, suspendedState, amIOnState);
        addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
        addTransition(LinkConnectingEvent.class, amIOnFailedState, connectingState);
        addTransition(WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
        addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
        addTransition(PreAuthEvent.class, amIOnState, preAuthState);
        addTransition(ConnectionFailedEvent.class, preAuthState, connectionFailedState);
        addTransition(WifiConnectedEvent.class, amIOnState, wifiConnectedState);
        addTransition(WaitForThemisStatusEvent.class, preAuthState, themisStatusState);
        addTransition(CaptchaLaunchEvent.class, themisStatusState, captchaState);
        addTransition(LoginEvent.class, themisStatusState, loggingInState);
        addTransition(LoginEvent.class, captchaState, loggingInState);
        addTransition(LoginEvent.class, loggingInState, loggingInState);
        addTransition(WalledGardenEvent.class, themisStatusState, walledGardenState);
        // A login can end in loggedInState, connectionFailedState, walledGardenState or
        // loginFailedState; LoginEvent from loggingInState stays in place so a further login
        // attempt can run.
        addTransition(LoginSuccessEvent.class, loggingInState, loggedInState);
        addTransition(ConnectionFailedEvent.class, loggingInState, connectionFailedState);
        addTransition(WifiConnectedEvent.class, loggedInState, wifiConnectedState);
        addTransition(QoECheckEvent.class, loggedInState, qoeCheckState);
        addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
        addTransition(WalledGardenEvent.class, amIOnState, walledGardenState);
        addTransition(WalledGardenEvent.class, loggingInState, walledGardenState);
        addTransition(WalledGardenEvent.class, preAuthState, walledGardenState);
        addTransition(WalledGardenEvent.class, connectionFailedState, walledGardenState);
        addTransition(WalledGardenEvent.class, wifiConnectedState, walledGardenState);
        addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
        addTransition(WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
        addTransition(WifiConnectedEvent.class, loginFailedState, wifiConnectedState);
        addTransition(PreAmIonEvent.class, wifiConnectedState, preAmIonState);
        // Logout is accepted only from wifiConnectedState and leads through loggingOut and
        // logoutComplete to disconnectingState.
        addTransition(LogoutEvent.class, wifiConnectedState, loggingOutState);
        addTransition(LogoutCompleteEvent.class, loggingOutState, logoutCompleteState);
        addTransition(WifiDisconnectingEvent.class, logoutCompleteState, disconnectingState);
        // Mobile data has its own short loop: idle or an IP-less start to mdsConnected, then
        // mdsDisconnected, and back to idle on DisconnectDoneEvent.
        addTransition(MdsDisconnectedEvent.class, mdsConnectedState, mdsDisconnectedState);
        addTransition(DisconnectDoneEvent.class, mdsDisconnectedState, idleState);
        addTransition(DisconnectDoneEvent.class, wifiDisconnectedState, idleState);
        addTransition(DisconnectDoneEvent.class, connectionFailedState, idleState);
        // A Themis probe starts from idle and returns to idle on failure or abort; no other exit
        // from themisProbeState is registered.
        addTransition(StartThemisProbeEvent.class, idleState, themisProbeState);
        addTransition(ConnectionFailedEvent.class, themisProbeState, idleState);
        addTransition(AbortThemisProbeEvent.class, themisProbeState, idleState);
        addTransition(LoginFailedEvent.class, preAmIonState, loginFailedState);
        addTransition(LoginFailedEvent.class, loggingInState, loginFailedState);
        addTransition(LoginFailedEvent.class, captchaState, loginFailedState);
        addTransition(ServiceWaitEvent.class, preAmIonState, serviceWaitState);
        addTransition(PreAmIonEvent.class, serviceWaitState, preAmIonState);
        addTransition(TestAmIOnEvent.class, serviceWaitState, amIOnState);

        // The probe may also start over a mobile-data connection, but only on SDK 21 and later.
        if (AndroidUtils.getAndroidSdkVersion() >= 21) {
            addTransition(StartThemisProbeEvent.class, mdsConnectedState, themisProbeState);
        }
        // Add state timeouts
        setStateTimeout(disconnectingState, 4); // 4 secs for disconnecting state
        // Fixed timeouts for Themis status and captcha; disconnectingState's value is reset per
        // disconnect to 4 or 24, and serviceWaitState's is set from each ServiceWaitEvent.
        setStateTimeout(themisStatusState, 10);
        setStateTimeout(captchaState, 300);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Dispatches on the exact runtime class using equals, so a subclass of one of these event
        // types matches no branch and is reported as not consumed; handlers mostly add data to the
        // event or update shared fields.
        boolean consumed = false;
        synchronized (this) {
            Class<? extends StateMachineEvent> eventClass = event.getClass();

            if (eventClass.equals(ConnectRequestEvent.class)) {
                consumed = onConnectRequest((ConnectRequestEvent) event);
            } else if (eventClass.equals(CancelConnectionEvent.class)) {
                consumed = onCancelConnection((CancelConnectionEvent) event);
            } else if (eventClass.equals(LinkConnectingEvent.class)) {
                consumed = onLinkConnecting((LinkConnectingEvent) event);
            } else if (eventClass.equals(ObtainIPAddrEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(ConnectionFailedEvent.class)) {
                consumed = onConnectionFailed((ConnectionFailedEvent) event);
            } else if (eventClass.equals(WifiKeyRequiredEvent.class) ||
                       eventClass.equals(WifiKeyInvalidEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(LinkLocalEvent.class)) {
                consumed = onLinkLocal((LinkLocalEvent) event);
            } else if (eventClass.equals(IPAcquiredEvent.class)) {
                consumed = onIpAcquired((IPAcquiredEvent) event);
            } else if (eventClass.equals(WifiTransportRequestEvent.class)) {
                consumed = onWifiTransportRequest((WifiTransportRequestEvent) event);
            } else if (eventClass.equals(TestAmIOnEvent.class)) {
                consumed = onTestAmIon((TestAmIOnEvent) event);
            } else if (eventClass.equals(AmIOnFailureEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(PreAuthEvent.class)) {
                consumed = onPreAuth((PreAuthEvent) event);
            } else if (eventClass.equals(WalledGardenEvent.class)) {
                consumed = onWalledGarden((WalledGardenEvent) event);
            } else if (eventClass.equals(WaitForThemisStatusEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(PreAmIonEvent.class)) {
                consumed = onPreAmIon((PreAmIonEvent) event);
            } else if (eventClass.equals(LoginEvent.class)) {
                consumed = onLogin((LoginEvent) event);
            } else if (eventClass.equals(LoginSuccessEvent.class)) {
                consumed = onLoginSuccess((LoginSuccessEvent) event);
            } else if (eventClass.equals(QoECheckEvent.class)) {
                consumed = onQoeCheck((QoECheckEvent) event);
            } else if (eventClass.equals(LogoutEvent.class)) {
                consumed = onLogout((LogoutEvent) event);
            } else if (eventClass.equals(LogoutCompleteEvent.class)) {
                consumed = onLogoutComplete((LogoutCompleteEvent) event);
            } else if (eventClass.equals(LinkDisconnectedEvent.class)) {
                consumed = handleLinkDisconnected((LinkDisconnectedEvent) event);
            } else if (eventClass.equals(WifiConnectedEvent.class)) {
                consumed = onWifiConnected((WifiConnectedEvent) event);
            } else if (eventClass.equals(WifiDisconnectingEvent.class)) {
                consumed = onWifiDisconnecting((WifiDisconnectingEvent) event);
            } else if (eventClass.equals(WifiDisconnectedEvent.class)) {
                consumed = onWifiDisconnected((WifiDisconnectedEvent) event);
            } else if (eventClass.equals(DisconnectRequestEvent.class)) {
                consumed = onDisconnectRequest((DisconnectRequestEvent) event);
            } else if (eventClass.equals(MdsConnectedEvent.class)) {
                consumed = onMdsConnected((MdsConnectedEvent) event);
            } else if (eventClass.equals(MdsDisconnectedEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(DisconnectDoneEvent.class)) {
                consumed = true;

                // Clear the cached location and connect mode once a Wi-Fi network is done.
                if (event.getPayload() instanceof NetworkEventPayload) {
                    NetworkEventPayload eventload = (NetworkEventPayload) event.getPayload();
                    // Only a Wi-Fi network's completion clears the location and mode, so a
                    // mobile-data disconnect leaves a Wi-Fi attempt's mode intact.
                    if (eventload.getNetwork() instanceof WifiNetwork) {
                        location = null;
                        connect_mode = ConnectionMode.UNINITIALIZED;
                    }
                }
            } else if (eventClass.equals(StartThemisProbeEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(AbortThemisProbeEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(LoginFailedEvent.class)) {
                consumed = onLoginFailed((LoginFailedEvent) event);
            } else if (eventClass.equals(CaptchaLaunchEvent.class)) {
                consumed = true;
            } else if (eventClass.equals(ServiceWaitEvent.class)) {
                consumed = onServiceWait((ServiceWaitEvent) event);
            } else if (eventClass.equals(NetworkAccessSuspendedEvent.class)) {
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public AbstractState getFinalState() {
        // Returns whatever finalState holds; createStates does not create a state for it.
        return finalState;
    }

    @Override
    public String getOwnerName() {
        // Reports no owner name to the superclass.
        return null;
    }


    private void setPreConnectPhase(boolean flag) {
        // Plain field write; the flag is read by IgnoreConnectHandler to decide how to treat an
        // ignore event.
        preConnectPhase = flag;
    }

    public boolean isPreConnectPhase() {
        return preConnectPhase;
    }

    public int getSignalLevel(int rssi) {
        // Scales an RSSI into 4 levels through the Wi-Fi machine.
        return wifiManager.calculateSignalLevel(rssi, 4);
    }

    private class AppVisibilityHandler extends EventSubscriber<AppVisibilityEvent> {
        /**
         * Starts false and backgroundTime starts 0, so the first foreground event sees a very
         * large gap and runs a connectivity test.
         */
        boolean previouslyForeground = false;
        long backgroundTime = 0;

        @Override
        public void onEvent(final AppVisibilityEvent event) {
            boolean visible = event.isInForeground();
            String status = String.format("Current:%s Previous:%s",
                    (visible) ? "foreground" : "background",
                    (!previouslyForeground) ? "background" : "foreground");
            Logger2.i(TAG, status);

            // Only changes of visibility act; repeated events with the same visibility are
            // ignored.
            if (previouslyForeground != visible) {
                previouslyForeground = visible;
                if (visible) {
                    long now = SystemClock.elapsedRealtime();
                    long diff = now - backgroundTime;
                    backgroundTime = 0;

                    // Tests only after at least 10 seconds in the background, measured on
                    // elapsedRealtime so wall-clock changes don't affect it. Example: backgrounded
                    // at 50000 and foregrounded at 58000 gives 8000, so no test; foregrounded at
                    // 61000 gives 11000 and testConnectivity runs.
                    if (diff >= 10000) {
                        testConnectivity();
                    }
                } else {
                    backgroundTime = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    private class ProceedConnectHandler extends EventSubscriber<OMProceedConnectEvent> {
        @Override
        public void onEvent(final OMProceedConnectEvent event) {
            // Locks the subscriber object, not the manager; the message moves the work onto the
            // Handler so requestConnection runs on the machine's looper.
            synchronized (this) {
                Message message = Message.obtain(handler, EVENT_PRE_CONNECT_SUCCEEDED,
                        new ConnectRequest(event.getWifiNetwork(), event.getConnectionMode()));
                handler.sendMessage(message);
            }
        }
    }

    private class IgnoreConnectHandler extends EventSubscriber<OMIgnoreConnectEvent> {
        @Override
        public void onEvent(final OMIgnoreConnectEvent event) {
            synchronized (this) {
                WifiNetwork network = event.getNetwork();

                // During pre-connect only the phase flag is cleared; while logging in the attempt
                // is cancelled through connectionAttemptRejected, and in any other state the event
                // has no effect.
                if (isPreConnectPhase()) {
                    Logger2.i(TAG, "ignoring connect request for network: " + network.ssid);
                    setPreConnectPhase(false);
                } else if (isLoggingIn()) {
                    Logger2.i(TAG, "ignoring login request for network: " + network.ssid);
                    connectionAttemptRejected();
                }
            }
        }
    }

    private class AuthEventHandler extends EventSubscriber<OMAuthenticatorEvent> {
        @Override
        public void onEvent(final OMAuthenticatorEvent event) {
            AuthNotification authNotification = event.getAuthNotification();

            // Forwards only GisAuthNotification results, and none while a Themis probe is running.
            if (!isThemisProbeInProgress() && authNotification instanceof GisAuthNotification) {
                onAuthNotification(authNotification);
            }
        }
    }

    private class ConnectivityHandler extends EventSubscriber<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            // Events not sourced from the OS are ignored, as is a null event.
            if (event == null || event.getSource() != OMConnectivityEvent.ConnectivitySource.OS) {
                return;
            }
            Logger2.i(TAG, "received OS connectivity change event");
            String networkType = event.getNetworkType();
            app.connectivity.model.ConnectionState connState = event.getConnectionState();

            // A CONNECTED or ONLINE state on a mobile type posts MdsConnectedEvent; every other
            // combination goes to notifyMdsDisconnectedOrWifi, which decides by network type
            // alone.
            if (isConnectedState(connState) && AccessTypeUtil.isMobileType(networkType)) {
                notifyMdsConnected(networkType);
            } else {
                notifyMdsDisconnectedOrWifi(networkType);
            }
        }
    }

    private class LoginEventHandler extends EventSubscriber<OMLoginEvent> {
        @Override
        public void onEvent(final OMLoginEvent event) {
            synchronized (this) {
                // Locks the subscriber object; handleOmLogin itself only sends a message, so the
                // retry runs later on the Handler under the manager's lock.
                handleOmLogin(event);
            }
        }
    }

    /**
     * Records that a strong identified auto-connect network was just left, plus its SSID, so
     * onIpAcquired can flag a geofence for the next OS connection to a different SSID.
     */
    private class PoiMark {
        private final String ssid;
        private final boolean markConnectionForPoi;

        public String getSsid() {
            return ssid;
        }

        public boolean shouldMarkConnectionForPoi() {
            return markConnectionForPoi;
        }

        private PoiMark(boolean mark, String inSsid) {
            markConnectionForPoi = mark;
            ssid = inSsid;
        }
    }

    /**
     * Runs on the Timer's thread one minute after scheduling and drops poiMark, so the mark
     * applies only to a connection that gets an IP within that minute.
     */
    private class PoiResetTask extends TimerTask {

        /**
         * Lets schedulePoiReset see that a reset is still pending and leave it running instead of
         * restarting the minute.
         */
        private boolean active = true;

        @Override
        public void run() {
            Logger2.i(TAG, "Reset Wifi POI mark flag");
            poiMark = null;
            active = false;
        }

        private boolean isActive() {
            return active;
        }
    }

    public ConnectionMode getConnectMode() {
        synchronized (this) {
            AbstractState state = getCurrentState();
            ConnectionMode outMode = connect_mode;

            // Example: after onConnectRequest sets USER_CONN, the manager reports USER_CONN in
            // every state except idle, which gives UNINITIALIZED, and a Themis probe, which gives
            // THEMIS_PROBE.
            if (state == idleState) {
                outMode = ConnectionMode.UNINITIALIZED;
            } else if (state == themisProbeState) {
                outMode = ConnectionMode.THEMIS_PROBE;
            }

            Logger2.v(TAG, "connect_mode:", outMode, state.getName());
            return outMode;
        }
    }

    public String getDialerId() {
        // Client id from SessionIdManager, used as the dialer id when fetching auth credentials.
        return sessionIdManager.getClientId();
    }

    public String getDialerCounter() {
        // Encoded counter from SessionIdManager, passed with the dialer id to getAuthCreds.
        return sessionIdManager.getEncodedCounter();
    }

    private void notifyMdsConnected(String networkType) {
        // Posts the event with a fresh MdsNetwork for the reported type, then triggers DS
        // registration if none is valid.
        postEvent(
                new MdsConnectedEvent(getConnectMode(), new MdsNetwork(mContext, networkType)));
        registerDS();
    }

    private boolean isConnectedState(app.connectivity.model.ConnectionState connState) {
        // Only CONNECTED and ONLINE count as connected; any other state, including null, returns
        // false.
        if (connState == app.connectivity.model.ConnectionState.CONNECTED || connState == app.connectivity.model.ConnectionState.ONLINE) {
            Logger2.d(TAG, "connected");
            return true;
        }

        return false;
    }

    private void notifyMdsDisconnectedOrWifi(String networkType) {
        // A Wi-Fi type only refreshes traffic stats; a mobile type posts MdsDisconnectedEvent,
        // creating an MdsNetwork if the fetcher has none; any other type does nothing.
        boolean isToWifi = AccessTypeUtil.isWiFiType(networkType);
        boolean isToMobile = AccessTypeUtil.isMobileType(networkType);
        if (isToWifi) {
            UsageHelper.getInstance(mContext).updateTrafficStats();
        } else if (isToMobile) {
            NetworkFetcher fetcher = NetworkFetcher.getInstance(mContext);
            MdsNetwork network = fetcher.getMdsNetwork();
            if (network == null) {
                Logger2.e(TAG, "MDS network null, creating MDS network");
                network = new MdsNetwork(mContext, networkType);
            }

            StateMachineEvent event =
                    new MdsDisconnectedEvent(getConnectMode(), network);
            event.setAccumulator(AuthMethodUpdater.getInstance(mContext).getActiveAccumulator());
            postEvent(event);
        }
    }

    // ---------------------------------------------
    // pre-connect config
    // ---------------------------------------------

    private boolean preConnectPhase = false;
    /**
     * Holds at most one queued request; each queuePendingConnection overwrites the previous one,
     * and initiatePendingConnection or a direct start clears it.
     */
    private PendingConnection pendingConnection;
    /**
     * Guards one-time Wi-Fi setup in onProvisionCallback; reset by onResumeState.
     */
    private boolean mIsInitialized;
    /**
     * Copied into each LoginEvent by onLogin; reloaded on every successful provision.
     */
    private ArrayList<AmIOnUrl> mAmIOnList;
    /**
     * Drives updateWifiScanLock; reloaded on every successful provision.
     */
    private boolean forceAutoConnect;
    private String ISEEL_public_key;
    private String ISEEL_key_version;
    private String ISEEL_algorithm;

    /**
     * The three ISEEL values are loaded together on provisioning and attached to each LoginEvent
     * by onLogin.
     */
    public String getISEELPublicKey() {
        return ISEEL_public_key;
    }

    public String getISEELKeyVersion() {
        return ISEEL_key_version;
    }

    public String getISEELAlgorithm() {
        return ISEEL_algorithm;
    }

    /**
     * Set by handleLinkDisconnected, cleared by PoiResetTask after a minute, and consumed by
     * onIpAcquired.
     */
    private PoiMark poiMark;

    private void requestConnection(ConnectionMode connectMode, WifiNetwork network) {
        // Decides by current state: an established or walled-garden connection is demoted with the
        // request queued; a Themis probe is abandoned and the request queued; an attempt in
        // progress is cancelled and the request queued; a disconnect in progress just queues;
        // otherwise the connection starts at once.
        synchronized (this) {

            // Demoting goes through switchNetwork, which disconnects without logout; the queued
            // request is resumed later through initiatePendingConnection.
            if (isWifiConnected() || isWifiRequiresLogin() || isAmIOnFailed()
                    || isLoginFailedState()) {
                boolean shouldQueueConnection = shouldQueueConnection(network, connectMode);
                queuePendingConnection(connectMode, network, shouldQueueConnection);

                // Demote existing connectionNetwork
                switchNetwork(SwitchAction.DEMOTE);
            } else if(getCurrentState() == themisProbeState) {
                // The probe is told not to disconnect on its own, its network profile is removed
                // or disabled, and the abort is posted through the two-argument postEvent so the
                // probe can wind down first.
                themisProbeState.shouldDisconnect(false);
                // Remove or disable the profile of the network being probed.
                wifiManager.removeNetworkConfigOrDisable(themisProbeState.getProbingNetwork());
                // Queued with a false third flag here, while the other branches compute that flag
                // with shouldQueueConnection.
                queuePendingConnection(connectMode, network, false);
                themisProbeState.setAbortingThemisProbe();
                postEvent(new AbortThemisProbeEvent(), 1000);
            } else if (isWifiConnecting()) {
                // Cancelling the current attempt leaves the new request as the only pending one.
                boolean shouldQueueConnection = shouldQueueConnection(network, connectMode);
                queuePendingConnection(connectMode, network, shouldQueueConnection);
                connectionAttemptRejected();
            } else if (isWifiDisconnecting()) {
                boolean shouldQueueConnection = shouldQueueConnection(network, connectMode);
                queuePendingConnection(connectMode, network, shouldQueueConnection);
            } else {
                Logger2.i(TAG, "preconnect Success, initiating connection to network:", network.ssid);
                // Starting directly drops any older queued request, since this one supersedes it.
                pendingConnection = null;
                connectingNetwork = network;
                startConnection(network, connectMode);
            }

        }
    }

    /**
     * Stops early when the network needs a PSK the Wi-Fi machine does not have; it then broadcasts
     * WIFI_KEY_REQUIRED and posts no event, so the state machine does not move.
     */
    private void startConnection(WifiNetwork network, ConnectionMode connectMode) {
        connectingNetwork = network;
        // The log counter advances for every attempt, including one that stops for a missing key.
        ConnectionLog.incrementCounter();
        if (network.requiresPsk() && !wifiManager.isPskAvailable(network)) {
            connectingNetwork.setConnectionStatus(ConnectionStatus.WIFI_KEY_REQUIRED);
            broadcastConnectionEvent(ConnectionStatus.WIFI_KEY_REQUIRED, network, null);
            return;
        }

        // Any session-limit alert from the previous session is cancelled before a new connection
        // begins.
        SessionLimitController.getInstance(mContext).cancelAlert();
        Date startTime = new Date();
        Logger2.i(TAG, String.format("Starting connection to %s - %s(%s) as %s", network.getSSID(),
                network.getBSSID(), network.getAccessType(), connectMode));

        Accumulator accumulator = new Accumulator("ConnectionInfo");
        accumulator.addLeafAccumulator(new AccumulatorEntry("loginStartTimeMillis",
                Long.toString(System.currentTimeMillis())));
        // Themis status is assessed before credentials are read, so the directory record loaded
        // there is current for the request.
        assessNetwork(network);

        Credentials credentials = getCredentials(network);
        StateMachineEvent event = new ConnectRequestEvent(connectMode, network, credentials);
        event.setAccumulator(accumulator);
        postEvent(event);
        // The pre-connect phase ends only after the event is posted; on the missing-key return it
        // stays set.
        setPreConnectPhase(false);
    }

    /**
     * Sets connect_mode for client-initiated attempts and marks the network CONNECTING; an event
     * without ConnectRequestPayload is reported as not consumed.
     */
    private boolean onConnectRequest(ConnectRequestEvent event) {
        boolean consumed = false;
        if (event.getPayload() instanceof ConnectRequestPayload) {
            ConnectRequestPayload payload = (ConnectRequestPayload) event.getPayload();
            connectingNetwork = (WifiNetwork) payload.getNetwork();
            connectingNetwork.setConnectionStatus(ConnectionStatus.CONNECTING);
            connect_mode = payload.getConnectionMode();
            consumed = true;
        } else {
            Logger2.e(TAG, "invalid event instance");
        }

        return consumed;
    }

    /**
     * Consumed unless the machine is idle; the network must be a WifiNetwork inside a
     * NetworkEventPayload.
     */
    private boolean onCancelConnection(CancelConnectionEvent event) {

        AbstractState state = super.getCurrentState();
        boolean consumed = (state != idleState);

        NetworkEventPayload payload = (NetworkEventPayload)event.getPayload();
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        // A network waiting for its Wi-Fi key never got past that check, so it is reported as
        // DISCONNECTED after the cancel.
        boolean notifyDisconnected = (network.getConnectionStatus() == ConnectionStatus.WIFI_KEY_REQUIRED);

        Accumulator accumulator = accumulatorManager.getActiveAccumulator();

        int connectionStatusCode = 0;
        // Other networks get a cancellation record on the active accumulator: status 0, code 23003
        // and both end-time forms, and that code goes out with CONNECTION_CANCELLED.
        if(network.getConnectionStatus() != ConnectionStatus.WIFI_KEY_REQUIRED) {


            accumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatus",
                    String.valueOf(0)));
            accumulator.addLeafAccumulator(new AccumulatorEntry("connectionStatusCode",
                    String.valueOf(23003)));
            accumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTime",
                    TimeUtils.getCurrentTime()));
            accumulator.addLeafAccumulator(new AccumulatorEntry("ConnectionEndTimeMillis",
                    Long.toString(System.currentTimeMillis())));

            connectionStatusCode = 23003;
        }

        network.setConnectionStatus(ConnectionStatus.CONNECTION_CANCELLED);
        // The code travels as the broadcast payload, 0 for a key-waiting network and 23003
        // otherwise.
        broadcastConnectionEvent(ConnectionStatus.CONNECTION_CANCELLED, network, connectionStatusCode);

        if(notifyDisconnected) {
            network.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            broadcastConnectionEvent(ConnectionStatus.DISCONNECTED, network, null);
            // Need to notify active MDS connection.
            checkAndNotifyMDSConnection();
        }

        return consumed;
    }

    /**
     * True only when Wi-Fi is active and a user request meets an automatic connection: the current
     * mode is AUTO_CONN, or OS_CONN on an identified network, and the new request is USER_CONN.
     * Example: current AUTO_CONN with incoming USER_CONN gives true; current USER_CONN with
     * incoming AUTO_CONN gives false.
     */
    private boolean shouldQueueConnection(WifiNetwork network, ConnectionMode connectMode) {

        WifiNetwork activeNetwork = getActiveNetwork();
        // isWifiActive is false during a Themis probe or when the Wi-Fi machine is idle, so those
        // cases always return false.
        if(isWifiActive()) {
            if(getConnectMode() == ConnectionMode.AUTO_CONN) {
                if(connectMode == ConnectionMode.USER_CONN) {
                    return true;
                }
            }
            else if (getConnectMode() == ConnectionMode.OS_CONN) {
                if (activeNetwork != null) {
                    if (activeNetwork.isIpassIdentifiedNetwork()) {
                        if (connectMode == ConnectionMode.USER_CONN)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    private void queuePendingConnection(ConnectionMode connectionMode, WifiNetwork network,
                                    boolean shouldQueueConnection) {
        Logger2.i(TAG, "Active connection exists, Adding ", network.ssid, " to the pending queue");
        // Stores the request with its flag; the flag is later read back through
        // shouldCreateGeofence in initiatePendingConnection.
        pendingConnection = new PendingConnection(network, connectionMode, shouldQueueConnection);
    }

    /**
     * Broadcast only; any promotion, demotion or disabling is left to subscribers of the record
     * event.
     */
    private void broadcastRecordConnection(WifiNetwork network, SwitchAction action, Object reason) {
        OMRecordConnectionEvent event = new OMRecordConnectionEvent(network, action, reason);
        EventBus.getInstance().broadcast(event);
    }

    /**
     * GIS, GC, CG, FLT2 and DS networks post a LogoutEvent, which the table accepts only from
     * wifiConnectedState. X8021 disconnects only identified networks and passes the disable flag
     * on; other types disconnect only when removeNetworkConfigAllowed or disableNetwork holds,
     * through the overload without the flag.
     */
    private void logoutOrDisconnect(WifiNetwork network, boolean disableNetwork) {
        AccessType accessType = network.getAccessType();

        switch (accessType) {
        // Only handle the logout connection.
        case GIS:
        case GC:
        case CG:
        case FLT2:
        case DS: {
            // The logout event carries the access type so the logging-out state can run the
            // matching logout.
            StateMachineEvent event = new LogoutEvent(accessType, getConnectMode(), network);
            AuthMethodUpdater accumulatorManager =
                    AuthMethodUpdater.getInstance(mContext);
            event.setAccumulator(accumulatorManager.getActiveAccumulator());
            postEvent(event);
            Logger2.i(TAG, "posted LogOutEvent to start logout session");
            break;
        }

        // Disconnect the wifi connection directly for non-logout scenarios.
        case X8021: {
            // Only disconnect SMC connections of identified networks.
            if (network.isIpassIdentifiedNetwork()) {
                Logger2.i(TAG, "logout not required, initiating WiFi disconnect");
                disconnect(network, disableNetwork);
            }
        }

            break;
        default:
            if (removeNetworkConfigAllowed(network) || disableNetwork) {
                Logger2.i(TAG, "logout not required, initiating WiFi disconnect");
                disconnect(network);
            }
            break;
        }
    }

    /**
     * Restarts the post-association flow on the active network by posting PreAmIonEvent with its
     * retry flag set; the table accepts that event from walled garden, AmIOn-failed, login-failed,
     * suspended, service-wait, IP-acquired, transport-request and connected states.
     */
    private boolean doRetryConnection(ConnectionMode connectMode) {
        Logger2.i(TAG, "retry connection, mode=", connectMode);
        WifiNetwork network = getActiveNetwork();

        if (network == null) {
            // With no active network this throws only when logging is at VERBOSE; at any other
            // level it returns false.
            if (Logger2.getLogLevel() == android.util.Log.VERBOSE) {
                throw new NullPointerException("Cannot retry connection as Active network is null");
            }
            return false;
        }

        // A retry counts as a new attempt in the connection log and is announced as RE_LOGIN
        // before any state changes.
        ConnectionLog.incrementCounter();
        broadcastConnectionEvent(ConnectionStatus.RE_LOGIN, network, 100);

        // The old Authentication sub-tree is dropped so the retry's authentication is recorded
        // fresh.
        accumulatorManager.getActiveAccumulator().removeAccumulator(
                "Authentication");

        Accumulator amIOnRetryAccumulator =
                accumulatorManager.getAccumulator(AuthMethodUpdater.AccumulatorType.AMION_RETRY);

        // Auth records are walked again from the start, and the session id advances, so the retry
        // is logged as a new session.
        network.resetAuthRecordIteration();
        incrementSessionId(network.getCurrentAuthRecord());

        AuthMethodUpdater accMgr = AuthMethodUpdater.getInstance(mContext);
        accMgr.setConnectionInfo(network, connectMode, mContext, amIOnRetryAccumulator,
                getCurrentSessionId());

        // OS-initiated or uninitialized retries also get the session id added under the
        // connectionFlow child of the retry accumulator.
        if (connectMode == ConnectionMode.OS_CONN || connectMode == ConnectionMode.UNINITIALIZED) {
            Accumulator connectionInfoAccumulator =
                    amIOnRetryAccumulator.getAccumulator("connectionFlow");
            accMgr.addSessionId(amIOnRetryAccumulator, connectionInfoAccumulator,
                    getCurrentSessionId());
        }
        StateMachineEvent event = new PreAmIonEvent(connectMode, network, true);
        event.setAccumulator(amIOnRetryAccumulator);
        postEvent(event);
        return true;
    }

    private void cancelConnectionAttempt(boolean disableNetwork) {
        setPreConnectPhase(false);
        Logger2.i(TAG, "cancelling connection attempt in progress");
        // Targets connectingNetwork, the last network that started or reached link connecting, not
        // the active network.
        CancelConnectionEvent event = new CancelConnectionEvent(getConnectMode(), connectingNetwork);
        event.setDisableNetwork(disableNetwork);
        event.setAccumulator(accumulatorManager.getActiveAccumulator());
        postEvent(event);
    }

    private void handleOmLogin(OMLoginEvent event) {
        WifiNetwork network = event.getWifiNetwork();
        AbstractState state = getCurrentState();

        // Only a login event with a network, arriving while connected, triggers a retry; any other
        // state ignores it.
        if ((null != network) && (state == wifiConnectedState)) {
            handler.sendEmptyMessage(EVENT_LOGIN_EVENT);
        }
    }

    /**
     * Passes the service captured at the AmIOn test to the failed-login payload.
     */
    private boolean onLoginFailed(LoginFailedEvent event) {
        LoginPayload payload = (LoginPayload) event.getPayload();
        payload.setInflightService(inflightService);
        return true;
    }

    /**
     * Each ServiceWaitEvent sets serviceWaitState's timeout to the payload's retry interval, so
     * every wait can have its own length.
     */
    private boolean onServiceWait(ServiceWaitEvent event) {
        ServiceCheckPayload payload = (ServiceCheckPayload)event.getPayload();
        setStateTimeout(serviceWaitState, payload.getRetryInterval());
        return true;
    }

    /**
     * For service-check payloads the auth services for the network's SSID are attached; the AmIOn
     * config is attached to every PreAmIonEvent.
     */
    private boolean onPreAmIon(PreAmIonEvent event) {
        State payload = event.getPayload();

        if (payload != null && payload instanceof ServiceCheckPayload) {
            ServiceCheckPayload walledGardenPayload = (ServiceCheckPayload)payload;
            WifiNetwork network = (WifiNetwork) walledGardenPayload.getNetwork();
            walledGardenPayload.setAuthServices(AuthServiceRegistry.getInstance().getAuthServices(network.getSSID()));
        }

        // Read fresh from ConfigManager rather than from mAmIOnList, so it reflects the latest
        // stored list.
        event.setAmIOnConfig(ConfigManager.getInstance(mContext).getAmIOnList());
        return true;
    }

    /**
     * Credentials are read at the pre-auth step so they come from the CredentialSource installed
     * for this request.
     */
    private boolean onPreAuth(PreAuthEvent event) {
        WifiNetwork network = (WifiNetwork)((PreAuthPayload)event.getPayload()).getNetwork();
        Credentials credentials = getCredentials(network);
        event.setCredentials(credentials);
        return true;
    }

    /**
     * Always sends errorCode 0; callers that pass a number such as the cancel code pass it as the
     * payload object, where it arrives boxed.
     */
    private void broadcastConnectionEvent(ConnectionStatus connState, ConnectionState network, Object payload) {
        broadcastConnectionEventWithCode(connState, network, 0, payload);
    }

    /**
     * Each broadcast carries the current mode, active accumulator and both session ids as they are
     * when it is built.
     */
    private void broadcastConnectionEventWithCode(
            ConnectionStatus connState,
            ConnectionState network,
            int errorCode,
            Object payload) {

        OMConnectionEvent event = new OMConnectionProgressEvent(
                connState,
                network,
                getConnectMode(),
                errorCode,
                accumulatorManager.getActiveAccumulator(),
                getCurrentSessionId(),
                getBaseSessionId(),
                payload);

        // Delivered on the main thread, so subscribers can touch UI directly.
        EventBus.getInstance().broadcastOnMainThread(event);
    }

    /**
     * Attaches the AmIOn entries to whichever of the two payload kinds the event carries, then
     * records status 0 with code 19113 on the active accumulator.
     */
    private boolean onWalledGarden(WalledGardenEvent event) {
        boolean consumed = true;

        if (event.getPayload() instanceof WalledGardenPayload) {
            ((WalledGardenPayload) event.getPayload()).setAmIOnEntries(ConfigManager
                    .getInstance(mContext).getAmIOnList());
        } else if (event.getPayload() instanceof ServiceCheckPayload) {
            ((ServiceCheckPayload) event.getPayload()).setAmIOnEntries(ConfigManager
                    .getInstance(mContext).getAmIOnList());
        }

        accumulatorManager.getActiveAccumulator().addLeafAccumulator(
                new AccumulatorEntry("connectionStatus", String.valueOf(0)));
        accumulatorManager.getActiveAccumulator().addLeafAccumulator(
                new AccumulatorEntry("connectionStatusCode",
                        String.valueOf(19113)));

        Logger2.i(TAG, "current network in associated, posssibly no internet");
        return consumed;
    }

    /**
     * Attaches AmIOn list, ISEEL key data and credentials, then walks the network's auth records
     * to add method-specific data.
     */
    private boolean onLogin(LoginEvent event) {
        WifiNetwork network = (WifiNetwork) ((LoginRequestPayload) event.getPayload()).getNetwork();

        // Uses the copy loaded at provisioning, unlike onPreAmIon and onWalledGarden, which read
        // ConfigManager each time.
        event.setAmIOnList(mAmIOnList);
        event.setISEELPublicKey(ISEEL_public_key);
        event.setISEELAlgorithm(ISEEL_algorithm);
        event.setISEELKeyVersion(ISEEL_key_version);

        Credentials credentials = getCredentials(network);
        event.setCredentials(credentials);
        // FHIS records with a network record add BSSID and SSID login data; FLT1 adds activation
        // URLs; FLT2 adds captcha and flight-info APIs; PRP1 and GC add the flight-info API. A
        // later record of the same method overwrites an earlier one's values.
        AuthRecordList authList = network.getAuthRecords();
        if (authList != null) {
            List<AuthCredentials> authRecords = authList.getAllRecords();
            if (authRecords != null) {
                for (AuthCredentials cred : authRecords) {
                    if (cred.getAuthMethod().equals(AccessType.FHIS)) {
                        if (cred.getNwRecord() != null) {
                            FhisLoginData loginData = new FhisLoginData();
                            loginData.setBssid(network.getBSSID());
                            loginData.setSsid(network.getSSID());
                            event.setFhisData(loginData);
                        }
                    } else if (cred.getAuthMethod().equals(AccessType.FLT1)) {
                        // Service URLs come only from inflightService captured in onTestAmIon, so
                        // they are skipped when that test found no service.
                        if (inflightService != null) {
                            event.setInflightAuthUrl(inflightService
                                    .getApi(ApiCategory.ActivateDevice), inflightService
                                    .getApi(ApiCategory.ActivationState));
                        }
                    } else if (cred.getAuthMethod().equals(AccessType.FLT2)) {
                        if (inflightService != null) {
                            event.setInflightCaptchaUrl(inflightService
                                    .getApi(ApiCategory.CaptchaURL), inflightService
                                    .getApi(ApiCategory.ValidateCaptchaURL));
                            event.setFlightInfoApi(inflightService
                                    .getApi(ApiCategory.FlightInformation));
                        }
                    } else if (cred.getAuthMethod().equals(AccessType.PRP1) || cred.getAuthMethod().equals(AccessType.GC)) {
                        // This include prp1 and GC.
                        if (inflightService != null) {
                            event.setFlightInfoApi(inflightService
                                    .getApi(ApiCategory.FlightInformation));
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Every LoginSuccessEvent is reported as consumed.
     */
    private boolean onLoginSuccess(LoginSuccessEvent event) {
        LoginPayload loginPayload = (LoginPayload) event.getPayload();
        int loginResult = loginPayload.getLoginResult();
        return true;
    }

    private boolean onQoeCheck(QoECheckEvent event) {
        return true;
    }

    /**
     * Reject, login and probe payloads are consumed; any other payload type returns false.
     */
    private boolean onConnectionFailed(ConnectionFailedEvent event) {
        PayloadBase payload = (PayloadBase) event.getPayload();
        if (payload instanceof RejectPayload) {
            return true;
        } else if (payload instanceof LoginPayload) {
            LoginPayload loginPayload = (LoginPayload) payload;
            WifiNetwork network = (WifiNetwork) loginPayload.getNetwork();
            AccessType accessType = loginPayload.getAuthMethod();
            int loginResult = loginPayload.getLoginResult();
            // For a GIS login failure a DEMOTE record goes out when the result is 17105 or 17103
            // on a user connection, or whenever the attempt was not client-initiated.
            if (accessType == AccessType.GIS && ((loginResult == 17105 ||
                    loginResult == 17103) && loginPayload.getConnectionMode() == ConnectionMode.USER_CONN || !isClientInitiatedConnection())) {
                broadcastRecordConnection(network, SwitchAction.DEMOTE, null);
            }
            // These two results reach the Handler from here as a GisAuthNotification, because
            // onAuthNotification refuses them.
            if (17100 == loginResult ||
                    17505 == loginResult) {

                GisAuthNotification authNotification = new GisAuthNotification(loginResult);
                Message message = Message.obtain(handler, EVENT_AUTH_CALLBACK, authNotification);
                handler.sendMessage(message);
            }
            return true;
        } else if (payload instanceof ProbePayload) {
            return true;
        }

        return false;
    }

    /**
     * DS registration is tried on every Wi-Fi connection.
     */
    private boolean onWifiConnected(WifiConnectedEvent event) {
        Logger2.i(TAG, "onWifiConnected , calling DSRegister");
        registerDS();
        // an open-access network's login: the auth request to the OAA server records the session
        final WifiNetwork network = (WifiNetwork) ((PayloadBase) event.getPayload()).getNetwork();
        if (SessionRecordUtils.isOpenAccess(network.getCurrentAuthRecord())) {
            // The session id is captured before the background task starts, so a later id change
            // does not affect the auth request.
            final String sessionId = getCurrentSessionId();
            new BackgroundTask(new Runnable() {
                public void run() { OpenAccessAuthenticator.getInstance(mContext).performAuthRequest(network, sessionId); }
            }).start();
        }
        return true;
    }

    /**
     * Open-access sessions with a recorded start time, meaning not -1, get 24 seconds in
     * disconnectingState instead of 4; every other case gets 4.
     */
    private boolean onWifiDisconnecting(WifiDisconnectingEvent event) {
        String currentSessionId =  getCurrentSessionId();
        WifiNetwork network = (WifiNetwork)((NetworkEventPayload)event.getPayload()).getNetwork();
        AuthCredentials authCredentials = network.getCurrentAuthRecord();

        if(SessionRecordUtils.isOpenAccess(authCredentials)) {
            long sessionStartTime = SessionRecordStore.getInstance().getStartTime(RecordPreferences.getSessionStartData(mContext), currentSessionId);
            if(sessionStartTime != -1L) {
                setStateTimeout(disconnectingState, 24);
            }
            else {
                setStateTimeout(disconnectingState, 4);
            }
        }
        else {
            setStateTimeout(disconnectingState, 4);
        }

        boolean consumed = true;
        // Reported as not consumed when the Wi-Fi machine is neither connected nor connecting.
        if (!wifiManager.isConnectedOrConnecting()) {
            consumed = false;
            Logger2.i(TAG, "no active connection found to disconnect");
        }
        return consumed;
    }

    private boolean onWifiDisconnected(WifiDisconnectedEvent event) {
        // Consumed only for network payloads; the geofence flag and disconnect end time are
        // cleared or stamped either way.
        boolean consumed = (event.getPayload() instanceof NetworkEventPayload);
        createGeofence = false;
        accumulatorManager.setDisconnectEndTime();
        return consumed;
    }

    /**
     * Applies the same 24-or-4 second timeout rule as onWifiDisconnecting before the disconnect
     * runs.
     */
    private boolean onDisconnectRequest(DisconnectRequestEvent event) {
        String currentSessionId =  getCurrentSessionId();

        WifiNetwork network = (WifiNetwork)((NetworkEventPayload)event.getPayload()).getNetwork();
        AuthCredentials authCredentials = network.getCurrentAuthRecord();

        if(SessionRecordUtils.isOpenAccess(authCredentials)) {
            long sessionStartTime = SessionRecordStore.getInstance().getStartTime(RecordPreferences.getSessionStartData(mContext), currentSessionId);
            if(sessionStartTime != -1L) {
                setStateTimeout(disconnectingState, 24);
            }
            else {
                setStateTimeout(disconnectingState, 4);
            }
        }
        else {
            setStateTimeout(disconnectingState, 4);
        }

        // Not consumed when idle or connected only to mobile data, where there is no Wi-Fi
        // connection to tear down.
        boolean consumed =
                ((getCurrentState() != idleState) && (getCurrentState() != mdsConnectedState));
        return consumed;
    }

    /**
     * Runs for every LinkDisconnectedEvent posted by handleWifiLinkEvent, before it becomes a
     * WifiDisconnectedEvent.
     */
    private boolean handleLinkDisconnected(WifiLinkEvent event) {
        boolean consumed = true;
        WifiPayload payload = ((WifiPayload) event.getPayload());
        WifiNetwork network = payload.getWifiNetwork();

        // Remove the profile if the link dropped before the connection completed.
        if(network.supportsAuthentication() && !isWifiConnected() && getConnectMode() == ConnectionMode.AUTO_CONN) {
            Logger2.i(TAG, "LinkDisconnectedEvent occurred before successful connection, removing the profile for network ", network.getSSID());
            // Deleted without flush, so a failed automatic attempt does not keep its saved
            // profile.
            delete(network, false);
        }
        // Mark the next connection for Wifi POI if the signal was strong enough.
        if (isWifiConnected() && getConnectMode() == ConnectionMode.AUTO_CONN && network.isIpassIdentifiedNetwork()) {
            // Example: with the resource level at 2, a network at signal level 3 is marked and one
            // at level 2 is not.
            int minLevel =  mContext.getResources().getInteger(R.integer.inherited_geofence_signal_level);
            if (network.getSignalLevel() > minLevel ) {
                Logger2.i(TAG, "Marking next connection for Wifi POI.");
                poiMark = new PoiMark(true, network.getSSID());
                schedulePoiReset();
            }
        }

        // Every link drop becomes a WifiDisconnectedEvent, which the table routes from entryState
        // to wifiDisconnectedState.
        StateMachineEvent smEvent = new WifiDisconnectedEvent(network, getConnectMode());
        smEvent.setAccumulator(accumulatorManager.getActiveAccumulator());
        postEvent(smEvent);
        return consumed;
    }

    private void schedulePoiReset() {
        // A reset still pending is left running, so repeated marks within the minute do not extend
        // it.
        if (poiResetTask != null && poiResetTask.isActive()) {
            return;
        }
        // Any finished timer is cancelled before a new one is made, so at most one timer is kept.
        cancelPoiTimer();
        synchronized (lock) {
            poiTimer = new Timer();
            poiResetTask = new PoiResetTask();
            // 60 * 1000 gives the one-minute window in milliseconds.
            poiTimer.schedule(poiResetTask, 60 * 1000);
        }
    }

    /**
     * Logout and logout-complete events need no extra data here and are always consumed.
     */
    private boolean onLogout(LogoutEvent event) {
        return true;
    }

    private boolean onLogoutComplete(LogoutCompleteEvent event) {
        return true;
    }

    private boolean onMdsConnected(MdsConnectedEvent event) {
        Logger2.i(TAG, "MDS connected");
        // Replaces whatever accumulator the event carried with the MDS connection accumulator.
        event.setAccumulator(accumulatorManager.getAccumulator(AuthMethodUpdater.AccumulatorType.MDS_CONNECTION_REQUEST));

        return true;
    }

    private boolean onLinkLocal(LinkLocalEvent event) {
        return true;
    }

    private boolean onIpAcquired(IPAcquiredEvent event) {
        WifiNetwork network = (WifiNetwork)((IpAcquiredPayload)event.getPayload()).getNetwork();
        // Getting an IP ends the window, so the pending reset is cancelled before the mark is
        // read.
        cancelPoiTimer();
        // A geofence is flagged only if a mark exists, names a different SSID, and the new
        // connection is OS_CONN. Example: a mark for "Home" then an OS connection to "Cafe" sets
        // createGeofence; reconnecting to "Home" does not.
        if (poiMark != null && poiMark.shouldMarkConnectionForPoi() && !StringUtils.isNullOrEmpty(poiMark.getSsid()) &&
                !poiMark.getSsid().equals(network.getSSID()) && getConnectMode() == ConnectionMode.OS_CONN) {
            Logger2.i(TAG, "Will create Wifi POI if this connection is successful");
            createGeofence = true;
        }
        // The mark is consumed whether or not it applied.
        poiMark = null;
        Logger2.i(TAG, "RECEIVED_IP: ", wifiManager.getDhcpInfo(), " SSID: ",
                wifiManager.getConnectionInfo().getSSID(), " AccessType: ", getActiveAccessType());

        return true;
    }

    /**
     * Cancels and purges the timer and nulls both fields, so schedulePoiReset can create a fresh
     * one.
     */
    void cancelPoiTimer() {
        synchronized (lock) {
            if(poiTimer != null) {
                poiResetTask = null;
                poiTimer.cancel();
                poiTimer.purge();
                poiTimer = null;
            }
        }
    }

    /**
     * Returns AccessType.Unknown when there is no active network.
     */
    private AccessType getActiveAccessType() {
        WifiNetwork activeNetwork = getActiveNetwork();
        if (activeNetwork != null) {           
            return activeNetwork.getAccessType();
        }
        return AccessType.Unknown;
    }

    /**
     * Nothing to add to a transport request; the event is consumed as is.
     */
    private boolean onWifiTransportRequest(WifiTransportRequestEvent event) {
        Logger2.i(TAG, "onWifiTransportRequestEvent");
        return true;
    }

    /**
     * Stores the payload's auth service, overwriting any earlier one even with null, and adds
     * captcha URL, redirect and timeout policy for the SSID, plus vicinity data, to the event.
     */
    private boolean onTestAmIon(TestAmIOnEvent event) {
        synchronized (this) {
            Date startTime = new Date();
            boolean consumed = true;

            if (event.getPayload() instanceof ConnectionPayload) {
                ConnectionPayload payload = (ConnectionPayload) event.getPayload();
                WifiNetwork network = (WifiNetwork) payload.getNetwork();
                inflightService = payload.getAuthService();
                // an inflight service with a captcha API asks for a captcha before the login
                if (inflightService != null && inflightService.getApi(ApiCategory.CaptchaURL) != null) {
                    network.setCaptchaURL(inflightService.getApi(ApiCategory.CaptchaURL).url);
                }
                // Both lookups are keyed by the network's SSID, so policies differ per network.
                event.setAutoRedirectEnabled(
                        AuthServiceRegistry.getInstance().isAutoRedirectEnabled(network.ssid, RedirectPolicy.RedirectType.AM_I_ON));
                event.setTimeoutPolicy(
                        AuthServiceRegistry.getInstance().getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AM_I_ON));
                event.setNonPortalVicinity(AuthServiceRegistry.getInstance().getNonPortalCurationVicinity());
            } else {
                Logger2.e(TAG, "invalid event instance");
                consumed = false;
            }

            return consumed;
        }
    }

    private boolean onLinkConnecting(LinkConnectingEvent event) {
        Date currentTime = new Date();
        boolean consumed = true;
        if (event.getPayload() instanceof WifiPayload) {
            // A new location is requested at the start of each link so the old one is not reported
            // for this connection.
            location = null;
            EventBus.getInstance().broadcast(new OMLocationRequestEvent(0, 0, true));

            WifiNetwork networkFetched = (((WifiPayload) event.getPayload()).getWifiNetwork());
            // The pre-auth blacklist mark is cleared for every new link attempt.
            networkFetched.setBlackListedInPreAuth(false);

            // Only a network with a defined SSID becomes connectingNetwork; otherwise the previous
            // one stays.
            if (networkFetched.ssidDefined()) {
                connectingNetwork = networkFetched;
            }
        } else {
            Logger2.e(TAG, "invalid event instance");
            consumed = false;
        }

        return consumed;
    }

    /**
     * This method handles the link status
     *
     * @param event represent the event as seen by the statemachine.
     */
    private void handleWifiLinkEvent(WifiLinkEvent event) {
        // Turns each raw link event into a status broadcast and, for most kinds, a state machine
        // event, creating or reusing the accumulator that goes with it.
        WifiPayload linkPayload = (WifiPayload) event.getPayload();
        WifiNetwork networkToFetch = linkPayload.getWifiNetwork();

        ConnectionStatus connState = ConnectionStatus.DISCONNECTED;

        Logger2.i(TAG, "received Wifi event: ", event.getName(), " network: ",
                networkToFetch.toString());

        WifiNetwork network = null;

        // For failure events the fetcher's stored network is used as-is; otherwise, or if that
        // lookup finds nothing, fetchAndMergeNetwork overlays the event's BSSID, signal and hop-on
        // access points.
        if (event instanceof LinkAssociationFailedEvent || event instanceof LinkIPFailedEvent
                || event instanceof WifiKeyInvalidEvent) {
            network = NetworkFetcher.getInstance(mContext).fetchNetwork(networkToFetch.ssid,
                    networkToFetch.security);
        }

        if (network == null) {
            network = fetchAndMergeNetwork(networkToFetch);
        }

        /*
         * Create a new accumulator if there is no active accumulator or if there could be possible
         * inherited connection
         */
        StateMachineEvent linkEvent = null;
        Accumulator accumulator = accumulatorManager.getActiveAccumulator();
        ConnectionMode mode = getConnectMode();
        // A new accumulator is made when none is active or the mode is UNINITIALIZED, the case
        // where a link event arrives without a client request.
        if (accumulator == null || getConnectMode() == ConnectionMode.UNINITIALIZED) {
            // Such a link is treated as an inherited OS connection: the log counter advances,
            // Themis status is checked, mode becomes OS_CONN and the previous accumulator is
            // serialized.
            if (getConnectMode() == ConnectionMode.UNINITIALIZED) {
                ConnectionLog.incrementCounter();

                // Check Themis status for the connection
                assessNetwork(network);

                Logger2.i(TAG, "Possible inherited connection to: ", network.ssid);
                location = null;
                connect_mode = ConnectionMode.OS_CONN;
                AccumulatorSerializer.getInstance()
                        .serializeAccumulator(mContext, accumulator);
                network.setRoamingAlertShown(false);
            }

            accumulator = new Accumulator("ConnectionInfo");
            accumulator.addLeafAccumulator(new AccumulatorEntry("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
            accumulatorManager.setActiveAccumulator(accumulator);
        }

        // The NetworkInfo child is filled once per accumulator, so repeated link events of one
        // attempt do not overwrite it.
        if (!accumulator.hasChildAccumulator("NetworkInfo")) {
            Logger2.i(TAG, "Network Info accumulator not found, creating one..");
            accumulatorManager.setConnectionInfo(network, connect_mode, mContext, accumulator,
                    getCurrentSessionId());
            // Set whether the connection is a user probe connection.
            if (network.getCurrentAuthRecord() != null) {
                if (network.getCurrentAuthRecord().isThemisUserProbe()) {
                    network.setUserProbeEnabled(true);
                } else {
                    network.setUserProbeEnabled(false);
                }
            }
        }
        Logger2.d(TAG, "fetched from NetworkService: ", network.ssid);

        // Initiated and connecting map to LINK_CONNECTING; IP, association, key and EAP failures
        // map to ConnectionFailedEvent with a matching FailureReason; WifiKeyRequiredEvent sets a
        // status but posts nothing, and LinkAuthenticatingEvent changes nothing.
        if (event instanceof LinkInitiatedEvent) {
            connState = ConnectionStatus.LINK_CONNECTING;
            linkEvent = new LinkConnectingEvent(network);
        } else if (event instanceof LinkConnectingEvent) {
            connState = ConnectionStatus.LINK_CONNECTING;
            linkEvent = new LinkConnectingEvent(network);
        } else if (event instanceof ObtainIPAddrEvent) {
            Logger2.i(TAG, "Obtaining IP: ", network.ssid);
            connState = ConnectionStatus.OBTAINING_IP;
            linkEvent = new ObtainIPAddrEvent(network);
        } else if (event instanceof LinkIPFailedEvent) {
            Logger2.i(TAG, "IP acquisition failed for network: ", network.ssid);
            connState = ConnectionStatus.IP_CONFIG_FAILED;
            linkEvent = new ConnectionFailedEvent(FailureReason.FAILED_TO_OBTAIN_IP,
                    mode, network);
        } else if (event instanceof LinkAssociationFailedEvent) {
            Logger2.i(TAG, "Association failed: ", network.ssid);
            connState = ConnectionStatus.ASSOCIATION_FAILED;
            linkEvent = new ConnectionFailedEvent(FailureReason.ASSOCIATION_FAILED, mode,
                    network);
        } else if (event instanceof LinkConnectedEvent) {
            connState = ConnectionStatus.LINK_CONNECTED;

            String ipAddress = wifiManager.getIpAddress();
            DhcpInfoData dhcpInfo = wifiManager.getDhcpInfo();

            // Without DHCP info a connected link is treated as failing to obtain an IP.
            if (dhcpInfo != null) {
                linkEvent = new IPAcquiredEvent(mode, network, ipAddress, dhcpInfo);
            } else {
                linkEvent = new ConnectionFailedEvent(FailureReason.FAILED_TO_OBTAIN_IP, mode, network);
            }
        } else if (event instanceof WifiKeyRequiredEvent) {
            connState = ConnectionStatus.WIFI_KEY_REQUIRED;
        } else if (event instanceof WifiKeyInvalidEvent) {
            Logger2.i(TAG, "Association failed (******): ", network.ssid);
            connState = ConnectionStatus.WIFI_KEY_INVALID;
            linkEvent = new ConnectionFailedEvent(FailureReason.WIFI_KEY_INVALID, mode,
                    network);
        } else if (event instanceof LinkAuthenticatingEvent) {
            // No state change while authenticating.
        } else if (event instanceof LinkAuthenticationFailed) {
            connState = ConnectionStatus.LOGIN_FAILED;
            // The failure event notes whether SMC credentials and auto-assigned credentials were
            // involved.
            boolean hasSMCCredentials = (network.getSMCCredential() != null);
            boolean isAutoAssignedCreds = CredentialStore.getInstance(mContext).isAutoAssignedCredentials();
            linkEvent = new ConnectionFailedEvent(FailureReason.EAP_AUTHENTICATION_FAILURE, mode,
                    network, hasSMCCredentials, isAutoAssignedCreds);

        } else if (event instanceof LinkDisconnectingEvent) {
            Logger2.i(TAG, "disassociating: ", network.ssid);
            connState = ConnectionStatus.DISCONNECTING;
            linkEvent = new LinkDisconnectingEvent(network);
        } else if (event instanceof LinkDisconnectedEvent) {
            // During a probe a disconnect the probe can absorb becomes THEMIS_CONTINUE_PROBING;
            // otherwise it stays DISCONNECTED.
            AbstractState state = getCurrentState();
            if (state == themisProbeState) {

                if (themisProbeState.canProcessDisconnect()) {
                    // Keep probing through this disconnect.
                    connState = ConnectionStatus.THEMIS_CONTINUE_PROBING;
                }
            }

            linkEvent = new LinkDisconnectedEvent(network);
        }

        printNetworkProperties(connState, network);

        /*
         * Broadcast link event if it is present.
         */
        if (getCurrentState().getClass().equals(ThemisProbeState.class) ) {

            // While probing, status goes to ThemisProbeEvent listeners instead of the connection
            // broadcast, and an absorbed disconnect stops here without posting anything.
            broadcastThemisProbeEvent(connState, network);
            if (connState == ConnectionStatus.THEMIS_CONTINUE_PROBING) {
                // Since  we're continue Themis Probing from here, So do not proceed any further.
                return;
            }
        }

        /* Don't update the connection status for failure events or while probing.
         */
        if (connState != ConnectionStatus.DISCONNECTED
                && connState != ConnectionStatus.IP_CONFIG_FAILED
                && connState != ConnectionStatus.ASSOCIATION_FAILED
                && connState != ConnectionStatus.WIFI_KEY_INVALID
                && connState != ConnectionStatus.LOGIN_FAILED
                && !getCurrentState().getClass().equals(ThemisProbeState.class)) {
            // Example: LinkConnectedEvent outside a probe broadcasts LINK_CONNECTED, while
            // LinkIPFailedEvent broadcasts nothing here and is reported through its
            // ConnectionFailedEvent.
            network.setConnectionStatus(connState);
            broadcastConnectionEvent(connState, network, null);
        }

        // Each posted event carries the accumulator chosen above, so all events of one attempt
        // share a metrics tree.
        if (linkEvent != null) {
            linkEvent.setAccumulator(accumulator);
            postEvent(linkEvent);
        }
    }

    /**
     * Always tags the event with THEMIS_PROBE mode, whatever connect_mode holds.
     */
    private void broadcastThemisProbeEvent(ConnectionStatus connectionState, WifiNetwork network) {
        ThemisProbeEvent themisProbeEvent = new ThemisProbeEvent(connectionState, network, ConnectionMode.THEMIS_PROBE);
        EventBus messageBus = EventBus.getInstance();
        messageBus.broadcast(themisProbeEvent);
    }

    /**
     * Starts from the fetcher's stored network for the SSID and security, then prefers the event's
     * fresher fields where they are usable.
     */
    private WifiNetwork fetchAndMergeNetwork(WifiNetwork networkToFetch) {
        NetworkFetcher networkFetcher = NetworkFetcher.getInstance(mContext);
        WifiNetwork network = networkFetcher.getNetwork(networkToFetch.ssid, networkToFetch.security);
        Logger2.i(TAG, String.format("Request network = %s, Fetched network = %s",
                networkToFetch.getLogString(), network.getLogString()));

        // Prefer provided BSSID value over the one fetched
        String bssid = networkToFetch.bssid;
        // A BSSID is taken only when non-empty and not all zeros.
        if (bssid != null && bssid.length() > 0
                && !networkToFetch.bssid.equals("00:00:00:00:00:00")) {
            network.setBssid(networkToFetch.bssid);
        }

        // Prefer provided signal value over the one fetched
        int signalLevel = networkToFetch.signalLevel;
        // Signal is taken only above -99; for example -70 replaces the fetched value and -99 keeps
        // it.
        if (signalLevel > -99) {
            network.setSignal(signalLevel);
        }

        // Prefer provided hop-on AP list if it is not empty
        ArrayList<WifiNetwork.AccessPoint2> hopOnApList = networkToFetch.getHopOnAccessPointList();
        // A non-empty hop-on list replaces the fetched list as a whole rather than being merged.
        if (!hopOnApList.isEmpty()) {
            network.clearHopOnAccessPoints();
            for (WifiNetwork.AccessPoint2 ap : hopOnApList) {
                network.addHopOnAccessPoint(ap);
            }
        }

        // Prefer capabilities string from fetched network else use provided capabilities string
        if (StringUtils.isNullOrEmpty(network.capabilities)) {
            // Capabilities are copied only when the fetched network has none.
            network.setCapabilities(networkToFetch.getCapabilities());
        }
        return network;
    }

    /**
     * Logs the network's string form and identity hash so different instances of the same SSID can
     * be told apart.
     */
    public final void printNetworkProperties(ConnectionStatus connectionState, WifiNetwork network) {
        if (network == null) {
            Logger2.e(TAG, "cannot print network properties - network instance is null");
        } else {
            Logger2.i(TAG, String.format("state: %s network properties: %s instance=%x",
                    connectionState, network.toString(), network.hashCode()));
        }
    }

    /**
     * Returns true for a WALLED_GARDEN test result, or on Android M and later when the OS marks
     * the network with NET_CAPABILITY_CAPTIVE_PORTAL; false otherwise, including below M.
     */
    private boolean isInternetAvailable(AmIOnTester.ConnectionState connectionState) {
        if (connectionState == AmIOnTester.ConnectionState.WALLED_GARDEN) {
            return true;
        }

        NetworkTransportHelper transportHelper = NetworkTransportHelper.getInstance(mContext);
        NetworkCapabilities capabilities = transportHelper.getNetworkCapabilities();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            }
        }
        return false;
    }

    public void saveNetwork(WifiNetwork network) {
        WifiConfiguration wificonfig = findWifiConfiguration(network.getSSID(), network.getSecurity());
        boolean saved = false;
        // Saves only when no matching configuration exists, so an existing one is never
        // overwritten and the log shows saved as false.
        if(wificonfig == null) {
            Credentials credential = credentialsProvider.getCredentials(false);
            saved = wifiManager.saveNetwork(network, credential);
        }
        Logger2.i(TAG, String.format("NB %s event, saved = %b", network.getSSID(), saved));
    }

    // remove stale open network entries that came from the directory
    public void removeiPassEntries() {
        // Walks OS-configured networks and deletes open ones whose first cached record came from
        // the directory, keeping the one currently connected or connecting.
        List<WifiConfiguration> cfgList = wifiManager.getConfiguredAccessPts();
        IpassNwListCache networkListCache = IpassNwListCache.getInstance(mContext);
        String connectedSsid = "";
        // With no connection the SSID stays empty, so no configured network is spared for being
        // connected.
        if (wifiManager.isConnectedOrConnecting()) {
            connectedSsid = wifiManager.getConnectionInfo().getSSID();
        }

        if (cfgList != null) {
            Logger2.i(TAG, "removing stale Wifi network entries");
            for (WifiConfiguration cfg : cfgList) {
                // A null entry stops the whole walk, leaving later configurations untouched.
                if (cfg == null) {
                    Logger2.i(TAG, "No valid Wifi configuration found");
                    return;
                } else {
                    String cs = wifiManager.getWifiConfigurationSecurity(cfg);
                    if (cs.equals("Open")) {
                        ArrayList<WifiNetworkRecord> nRecList = networkListCache.getNetworkRecord(WifiNetwork.stripSsidQuotes(cfg.SSID), cs);
                        // Only the first cached record is checked for its source and SSID.
                        if ((nRecList != null)
                                && nRecList.get(0).getSource() == WifiNetworkRecord.RecordSource.DIRECTORY
                                && !nRecList.get(0).getSsid().equals(connectedSsid)) {
                            Logger2.i(TAG, String.format("flushing : %s (%d)",
                                    cfg.SSID, cfg.networkId));
                            wifiManager.delete(cfg, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the active network supports authentication; false with no active network.
     */
    public boolean isConnectedToiPassNetwork() {
        boolean result = false;
        WifiNetwork network = getActiveNetwork();
        if (network != null) {
            if (network.supportsAuthentication()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Delegates to the Wi-Fi machine; saveNetwork uses it to avoid duplicating an existing
     * configuration.
     */
    public WifiConfiguration findWifiConfiguration(String ssid, String security) {
        return wifiManager.findWifiConfiguration(ssid, security);
    }

    public void setNetworkTCAcceptance() {
        Logger2.i(TAG, "setNetworkTCAcceptance");

        AccessType activeAccessType = getActiveAccessType();
        AuthController authController = AuthenticatorFactory.getAuthenticator(activeAccessType,
                mContext);

        // Only an IxvirioAuthenticator for the active access type records T&C acceptance; other
        // authenticators or none leave it untouched.
        if (authController != null) {
            if (authController instanceof IxvirioAuthenticator) {
                IxvirioAuthenticator dsAuthenticator = (IxvirioAuthenticator) authController;
                dsAuthenticator.setNetworkTCAcceptance();
            }
        }
    }

    /**
     * Any exception is logged and null is returned, so callers must handle null.
     */
    public ConnectionInfo getWifiConnectionInfo() {
        ConnectionInfo connInfo = null;
        try {
            connInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage());
        }

        return connInfo;
    }

    /**
     * Reflects the Wi-Fi machine's link state, not this machine's state; retryConnection and
     * canRetryConnection use it.
     */
    public boolean isAssociated() {
        return wifiManager.isAssociated();
    }

    public final WifiStateMachine getWifiSM() {
        return wifiManager;
    }

    /**
     * Reads from the CredentialSource installed by the last connect request.
     */
    public boolean isAutoConnecEnabled() {
        return credentialsProvider.isAutoConnectEnabled();
    }

    /**
     * Starts IxvirioRegistrar on a background task only when no valid registration exists; called
     * after provisioning, MDS connect and Wi-Fi connect, so repeat calls do nothing once
     * registered.
     */
    public void registerDS() {
        if (!isDsRegisteredValid()) {
            try {
                BackgroundTask Task = new BackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        IxvirioRegistrar dsRegistrar = new IxvirioRegistrar(mContext);
                        dsRegistrar.register(AppSettings.getInstance(mContext).getValidClientId());
                    }
                });
                Task.start();

            } catch (Exception ex) {
                Logger2.e(TAG, "Failed to create AcmeThread", ex.getMessage());
            }
        }

    }

    private boolean isDsRegisteredValid() {
        boolean dsRegistrationisValid = false;
        DsRegistrationStore store = DsRegistrationStore.getInstance(mContext);
        if (!(store.isDsRegistered())) {
            return dsRegistrationisValid;
        }
        // A stored registration with an invalid device id is wiped, clearing the id and the
        // registered flag, so the next registerDS registers again.
        if (!(DsRegistrationStore.isValidDeviceId(mContext))) {
            Logger2.i(TAG, "Invalid DS device id detected");
            DsRegistrationStore.setPrefDeviceId(mContext, null);
            store.setDsRegistered(false);
            dsRegistrationisValid = false;
        } else dsRegistrationisValid = true;

        return dsRegistrationisValid;
    }

    /**
     * Replaces any earlier handler; the QoE methods above use whichever one was set last.
     */
    public void registerQoEHandler(QoeHandler handler) {
        qoeHandler = handler;
    }

}
