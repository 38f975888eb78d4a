/*
 * Bridges the app's lower-level Wi-Fi and mobile connection components to app-facing listeners and
 * commands. Bus events for connection progress, scan results, radio state and RSSI are wrapped in
 * private AsyncEvent types, queued with postEvent, and dispatched by type in onEvent to handlers
 * that update cached state (active network, mapped connection state, error code, network list) and
 * fan the results out to listeners. Each listener is called through the Handler it registered
 * with, or the main looper if none. Connect, disconnect and retry calls are forwarded to the Wi-Fi
 * controller, and most user-initiated ones suppress the auto-connect policy first. The policy,
 * environment monitor and smart controller are only set up by a successful provisioning callback
 * while not suspended, and the suspend and resume calls switch these subsystems off and on.
 */
package app.autoconnect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.pridevo.unifi.R;
import app.core.accumulator.Accumulator;
import app.connect.ConnectionState;

import app.connect.ConnectionManager.SwitchAction;
import app.core.connect.mds.MdsConnectivity;
import app.core.connect.mds.MdsNetwork;
import app.connect.status.QoeInfo;
import app.wifi.connection.ConnectionInfo;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.connectivity.database.NetworkDatabase;
import app.connectivity.database.NetworkDatabase.NetworkEntry;
import app.connectivity.bus.EventBus;
import app.events.EventRegistry;
import app.events.EventSubscriber;
import app.network.ConnectionException;
import app.network.Profile.SpeedTestMode;
import app.core.networklist.ActiveNetworkInfo;
import app.core.network.NetworkFetcher;
import app.core.networklist.NetworkList;
import app.permission.PermissionChecker;
import app.preferences.ProvisionStatus;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.util.AndroidUtils;
import app.util.AsyncEventRunner;
import app.util.Logger2;
import app.util.StringUtils;
import com.fendatro.smartconnect.controller.SmcController;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMAvailableNetworksEvent.UpdateType;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.osplugin.location.ProviderChecker;
import speedtest.LatencyTestEvent;
import speedtest.SpeedTestStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ConnectionManager extends AsyncEventRunner implements ConnectionController, EventRegistry.Callback
{
	private static final String LOG_TAG = "SMCConnectionManager";

	/**
	 * Created lazily by getInstance; the Context from the first call is the one kept for the life
	 * of the process.
	 */
	private static ConnectionManager instance;
	private Context context = null;
	private Handler mainHandler = null;
	private EventRegistry eventRegistry = null;

	/**
	 * The lower-level controller that actually performs Wi-Fi connects, disconnects and switches;
	 * it is fully qualified because it shares this class's simple name.
	 */
	private app.connect.ConnectionManager wifiController;
	private NetworkFetcher networkManager;
	/**
	 * Built in the constructor but only started from onProvisionCallback; several user actions
	 * call setSuppressed(true) on it.
	 */
	private AutoConnectPolicy autoConnectController;

	/**
	 * Null until the first successful, unsuspended provisioning callback; code that uses it checks
	 * for null.
	 */
	private SmcController smartConnectController;
	/**
	 * Also null until provisioning succeeds, and reset to null by onSuspendState, so every use
	 * depends on that lifecycle.
	 */
	private EnvironmentMonitor qoeHandler;

	/**
	 * Bus subscribers kept in fields so the same instances are registered in subscribeEvents.
	 */
	private ConnectionProgressListener connectionProgressListener = new ConnectionProgressListener();
	private AvailableNetworksListener availableNetworksListener = new AvailableNetworksListener();
	private WiFiStateListener wifiStateListener = new WiFiStateListener();
	private RssiListener rssiListener = new RssiListener();

	/**
	 * Last mapped connection state; -1 until the first event maps to a real state.
	 * updateConnectionState leaves it unchanged whenever mapping yields -1.
	 */
	private int connectionState = -1;
	private int errorCode = -1;

	private int connectionMode = -1;

	/**
	 * Extras from the last connection update; when they are a QoeInfo, its action code is passed
	 * to status listeners as the trigger.
	 */
	private Object connectionExtras = null;
	/**
	 * Rebuilt from scratch on each available-networks event and only handed out as clones, so
	 * callers never share this instance.
	 */
	private NetworkInfo2 networks = new NetworkInfo2();

	/**
	 * Cached view of the current network, refreshed by getActiveNetwork and updateConnectionState
	 * and cleared when a DISCONNECTED status arrives.
	 */
	private Network2 activeNetwork = null;
	private int wifiState = -1;

	/**
	 * Each map ties a listener to the Handler its callbacks run on, and a null Handler means the
	 * main looper. LinkedHashMap keeps registration order for dispatch, and registering the same
	 * listener again only replaces its Handler. Each map is locked on itself rather than on this
	 * object.
	 */
	private final LinkedHashMap<ConnectionListener, Handler> connectionListeners = new LinkedHashMap<>();
	private final LinkedHashMap<ConnectionStatusListener, Handler> connectionStatusListeners = new LinkedHashMap<>();
	private final LinkedHashMap<NetworksListener, Handler> networksListeners = new LinkedHashMap<>();
	private final LinkedHashMap<WiFiRadioStateListener, Handler> wifiRadioListeners = new LinkedHashMap<>();
	private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners = new LinkedHashMap<>();
	private final LinkedHashMap<ConnectionQualityListener, Handler> qualityListeners = new LinkedHashMap<>();

	/**
	 * True from construction when the app activated state reads 3. It blocks the provisioning
	 * setup and makes onSuspendState run its body only once per suspension.
	 */
	private boolean suspended = false;
	/**
	 * Records who started the last connection attempt: USER_CONN for connect, or the trigger
	 * passed to initiateConnection.
	 */
	private ConnectionMode connectionTrigger = ConnectionMode.UNINITIALIZED;

	/**
	 * Bus subscriptions are made last, after the controllers and registry exist, because events
	 * can be delivered as soon as a subscriber is registered and the handlers use those fields.
	 */
	private ConnectionManager(Context context)
	{
		super("SMCConnectionManager");
		super.start();
		setEventLoggingEnabled(false);
		this.context = context;
		this.mainHandler = new Handler(context.getMainLooper());
		this.wifiController = app.connect.ConnectionManager.getInstance(context);
		this.networkManager = NetworkFetcher.getInstance(context);
		if (AppSettings.getInstance(context).getAppActivatedState() == 3)
			this.suspended = true;
		this.autoConnectController = new AutoConnectPolicy(context, this);
		this.eventRegistry = new EventRegistry();
		this.eventRegistry.register(this);
		// Speed test results are broadcast on the event bus.
		EventBus.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestListener());
		subscribeEvents();
	}

	/**
	 * Subscribe to connection progress, available networks, wifi state and RSSI events.
	 */
	private void subscribeEvents()
	{
		EventBus eventBus = EventBus.getInstance();
		eventBus.subscribe(OMConnectionProgressEvent.class, this.connectionProgressListener);
		eventBus.subscribe(OMAvailableNetworksEvent.class, this.availableNetworksListener);
		eventBus.subscribe(OMWiFiStateChangeEvent.class, this.wifiStateListener);
		eventBus.subscribe(OMWiFiRssiEvent.class, this.rssiListener);
	}

	/**
	 * For each non-broadcast entry in the network database, converts its stored security label to
	 * the Android encryption form, resolves a Wi-Fi network through the fetcher, and saves that
	 * configuration through the Wi-Fi controller. A null list saves nothing.
	 */
	private void saveNonBroadcastNetworks()
	{
		NetworkDatabase nwdb = NetworkDatabase.getInstance(this.context);

		List<NetworkEntry> list = nwdb.getNonBroadcastNetworks();
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				NetworkEntry ne = list.get(i);
				String security = app.wifi.connection.WifiNetwork.ipass2AndroidWifiEncryption(ne.getSecurity());
				app.wifi.connection.WifiNetwork network = this.networkManager.getNetwork(ne.getSSID(), security);
				this.wifiController.saveNetwork(network);
			}
		}
	}

	/**
	 * Query the active network and update connection information.
	 */
	private void updateActiveNetworkState()
	{
		// Wi-Fi takes precedence: the MDS path is tried only when Wi-Fi is not active. Either
		// branch calls updateConnectionState with notify false, so it does nothing if no network
		// is found.
		if (this.wifiController.isWifiActive())
		{
			ActiveNetworkInfo active = NetworkFetcher.getInstance(context).getActiveNetworkInfo();
			if ((active != null) && (active.getNetwork() != null))
			{
				// With notify false, status listeners are skipped, but connection listeners still
				// get onConnection whenever the mapped state is connected or disconnected.
				updateConnectionState(
						active.getNetwork(),
						active.getNetwork().getConnectionStatus(),
						active.getConnectionMode(),
						active.getStatusCode(),
						active.getExtras(),
						false
				);
			}
		}
		else if (MdsConnectivity.isMdsConnected(context))
		{
			MdsNetwork mdsNetwork = NetworkFetcher.getInstance(context).getMdsNetwork();

			if (mdsNetwork != null)
			{
				// An MDS link has no status details, so it is reported as CONNECTED with mode
				// UNINITIALIZED, status code -1 and no extras.
				updateConnectionState(
						mdsNetwork,
						ConnectionStatus.CONNECTED,
						ConnectionMode.UNINITIALIZED,
						-1,
						null,
						false
				);
			}
		}
	}

	public static ConnectionManager getInstance(Context context)
	{
		if (instance == null)
			instance = new ConnectionManager(context);

		return instance;
	}

	boolean isWifiConnected()
	{
		return this.wifiController.isWifiConnected();
	}

	/**
	 * Connect to the specified network.
	 * @param network the connection network
	 * @return true if the connection is successfully initiated, false otherwise
	 * @throws ConnectionException if the connection fails.
	 */
	@Override
	public synchronized boolean connect(WifiNetwork network) throws ConnectionException
	{
		// A null network is refused and logged without touching any state. Otherwise the
		// app-facing network is resolved to the internal representation by SSID and security, and
		// its credential is copied over only when one is present.
		if (network == null)
		{
			Logger2.e(LOG_TAG, "Cannot connect to null network!");
			return false;
		}

		Logger2.i(LOG_TAG, "Connect called for " + network.toString());
		// Convert to the internal wifi network representation
		app.wifi.connection.WifiNetwork internalNetwork = this.networkManager.getNetwork
				(network.getSsid(), network.getSecurity());
		if (network.getCredential() != null)
			internalNetwork.setSMCCredential(network.getCredential());

		// The order is: mark the attempt as user-triggered, broadcast -1 as the no-connect reason,
		// then suppress auto-connect. Unlike initiateConnection, this path skips the
		// active-interface check and calls the Wi-Fi controller directly.
		connectionTrigger = ConnectionMode.USER_CONN;
		notifyNoConnectReason(-1);

		if (autoConnectController != null)
			autoConnectController.setSuppressed(true);

		internalNetwork.setManagedQoEFlag(false);

		return this.wifiController.initiateConnection(ConnectionMode.USER_CONN, internalNetwork);
	}

	/**
	 * Disconnect from the specified connection
	 * @param currentNetwork the network being disconnected from
	 * @return true if disconnect initiates, false otherwise
	 * @throws ConnectionException if disconnect fails
	 */
	@Override
	public synchronized boolean disconnect(WifiNetwork currentNetwork) throws ConnectionException
	{
		// The network argument is only null-checked and logged; the controller is told to
		// disconnect with DISABLE, false and extra 1 regardless of which network was passed.
		if (currentNetwork == null)
		{
			Logger2.e(LOG_TAG, "Cannot disconnect from null network!");
			return false;
		}

		autoConnectController.setSuppressed(true);
		Logger2.i(LOG_TAG, "Disconnect called for " + currentNetwork.toString());
		this.wifiController.disconnect(SwitchAction.DISABLE, false, 1);
		return true;
	}

	/**
	 * Enable or disable auto-connect
	 * @param enable true to enable, false to disable
	 * @return true if successful
	 */
	@Override
	public synchronized boolean enableAutoConnect(boolean enable)
	{
		Logger2.i(LOG_TAG, String.format("Enable AutoConnect = %s", enable));
		// Persists the flag in the credential store and reports true unconditionally.
		CredentialStore.getInstance(context).setAutoconnect(enable);
		return true;
	}

	/**
	 * Get the active network if any.
	 * @return the active network
	 */
	@Override
	public synchronized Network2 getActiveNetwork()
	{
		// Looks up Wi-Fi first, then MDS. If neither is found, the cached activeNetwork from
		// earlier updates is left as it was and is what gets returned.
		app.wifi.connection.WifiNetwork wifi = this.networkManager.getActiveNetwork();

		if (wifi != null)
		{
			this.activeNetwork = new WifiNetwork(wifi);
		}
		else
		{
			MdsNetwork mds = networkManager.getMdsNetwork();

			if (mds != null)
				this.activeNetwork = new MobileNetwork(mds);
		}

		// A clone is returned so callers cannot change the cached network.
		return (this.activeNetwork != null) ?
				this.activeNetwork.clone() :
				null;
	}

	/**
	 * Get the current connection state coupled with the current network.
	 * @return the current connection state
	 */
	public synchronized ConnectionStatusEvent getConnectionState()
	{
		// Query the current network to make sure the network state
		// in the ConnectionManager is up to date.
		this.updateActiveNetworkState();
		// Clones the refreshed active network so the returned event stays a snapshot, even if
		// later updates change or clear the cache.
		Network2 network = (activeNetwork != null) ? activeNetwork.clone() : null;
		ConnectionStatusEvent evt = new ConnectionStatusEvent(network, connectionState, connectionMode, errorCode, connectionExtras);
		Logger2.d(LOG_TAG, String.format("Current Connection state : ActiveNetwork = %s , " +
						"ConnectionState = %s, ErrorCode = %s",
				evt.getActiveNetwork() == null ? "" : evt.getActiveNetwork(), connectionState, errorCode));
		return evt;
	}

	/**
	 * Returns the networks and the active network. If there is an error, such as location permissions missing,
	 * the returned information carries an error code.
	 *
	 * @return the networks and other network state information
	 */
	@Override
	public synchronized NetworkInfo2 getNetworks()
	{
		// Returns a clone, so callers never see the list being cleared and rebuilt by
		// handleAvailableNetworks.
		return networks.clone();
	}

	/**
	 * Tests to see if the specified network SSID has a saved wifi configuration.
	 * @param ssid the ssid to be tested
	 * @param authentication the authentication type (WPA2, WPA etc)
	 * @return true if there is a saved configuration for the network
	 */
	public boolean hasSavedWifiConfigurations(String ssid, String authentication)
	{
		return this.wifiController.findWifiConfiguration(ssid, authentication) != null;
	}

	@Override
	protected void onEvent(AsyncEvent event)
	{
		// Runs for events queued through postEvent and dispatches on the concrete type. Any other
		// event type is ignored.
		if (event instanceof ConnectionEvent)
		{
			handleConnectionEvent((ConnectionEvent) event);
		}
		else if (event instanceof AvailableNetworksEvent)
		{
			handleAvailableNetworks((AvailableNetworksEvent) event);
		}
		else if (event instanceof WiFiStateChangedEvent)
		{
			handleWifiStateChange((WiFiStateChangedEvent) event);
		}
		else if (event instanceof RssiChangedEvent)
		{
			handleRssiChange((RssiChangedEvent) event);
		}
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{
		// Acts only when provisioning has completed with SUCCESS and the manager is not suspended.
		// Each qualifying call builds a new EnvironmentMonitor and replaces the field.
		ProvisionStatus.OperationState opState = event.getOperationState();
		ProvisionStatus.Result resultCode = event.getResult();

		if ((opState == ProvisionStatus.OperationState.PROVISION_COMPLETED)
				&& (resultCode == ProvisionStatus.Result.SUCCESS)
				&& !suspended)
		{
			// Save the non-broadcast networks when configured to do so.
			if (context.getResources().getBoolean(R.bool.save_nb_networks))
				saveNonBroadcastNetworks();

			// The monitor is created before the policy starts and before it is registered with the
			// Wi-Fi controller as both QoE and connection-switch handler. The final refresh then
			// syncs the cached connection state without notifying status listeners.
			this.smartConnectController = SmcController.getInstance(context, this);
			this.qoeHandler = new EnvironmentMonitor(this.context, this);
			this.autoConnectController.start();
			this.wifiController.registerQoEHandler(this.qoeHandler);
			this.wifiController.registerConnectionSwitchHandler(this.qoeHandler);
			this.updateActiveNetworkState();
		}
	}

	/**
	 * Clears the suspended flag and resumes the controller, the fetcher and, if one exists, the
	 * smart controller. The policy and monitor stopped on suspend are not recreated here; only a
	 * later qualifying onProvisionCallback builds them again.
	 */
	public void onResumeState()
	{
		this.suspended = false;
		this.wifiController.onResumeState();
		this.networkManager.onResumeState();
		if (smartConnectController != null)
			smartConnectController.onResumeState();
	}

	public void onSuspendState()
	{
		// Make sure suspend state is invoked only once.
		if (!suspended)
		{
			// Set first, so a repeated call returns without stopping anything twice.
			this.suspended = true;
			// Be sure to stop policy controller first.
			this.autoConnectController.stop();
			this.wifiController.onSuspendState();
			this.networkManager.onSuspendState();
			if (smartConnectController != null)
				smartConnectController.onSuspendState();
			if (this.qoeHandler != null)
			{
				// Unsubscribed and dropped, so the SpeedTestListener's null check skips forwarding
				// until provisioning builds a new monitor.
				this.qoeHandler.unsubscribeEvents();
				this.qoeHandler = null;
			}
		}
	}

	@Override
	public synchronized void registerConnectionListener(ConnectionListener listener) throws ConnectionException
	{
		// A null Handler means callbacks are posted to the main looper.
		registerConnectionListener(listener, null);
	}

	@Override
	public void registerConnectionStatusListener(ConnectionStatusListener l)
	{
		registerConnectionStatusListener(l, null);
	}

	@Override
	public void registerNetworksListener(NetworksListener l)
	{
		registerNetworksListener(l, null);
	}

	@Override
	public void removeConnectionListener(ConnectionStatusListener l)
	{
		// Removes from the status-listener map only; listeners in connectionListeners are removed
		// by unregisterConnectionListener.
		if (l != null)
		{
			synchronized (connectionStatusListeners)
			{
				connectionStatusListeners.remove(l);
			}
		}
	}

	@Override
	public void removeNetworksListener(NetworksListener l)
	{
		if (l != null)
		{
			synchronized (networksListeners)
			{
				networksListeners.remove(l);
			}
		}
	}

	/**
	 * Retry the connection if the wifi controller allows a retry.
	 *
	 * @param connectionMode the connection mode to retry with
	 * @return the result of the retry, false if the connection cannot be retried
	 */
	public synchronized boolean retryConnection(int connectionMode)
	{
		// A retry is attempted only when the controller reports canRetryConnection; the int mode
		// is mapped to a connection type by ConnectionMapper. Otherwise it returns false without
		// side effects.
		Logger2.i(LOG_TAG, "called retryConnection, connectionMode=", connectionMode);

		if (this.wifiController.canRetryConnection())
		{
			return this.wifiController.retryConnection(ConnectionMapper.toConnectionType(connectionMode));
		}
		else
		{
			Logger2.i(LOG_TAG, "Cannot retry connection. " +
					"Retry connection will only work if network is in an Associated state or behind a Walled garden");
		}

		return false;
	}

	@Override
	public void setTncAccepted(boolean value)
	{

		// Accepting records the acceptance on the controller; declining disconnects with DISABLE,
		// true and a null extra.
		Logger2.i(LOG_TAG, "User has accepted T&C : ", value);
		if (value)
		{
			this.wifiController.setNetworkTCAcceptance();
		}
		else
		{
			this.wifiController.disconnect(SwitchAction.DISABLE, true, null);
		}
	}

	/**
	 * Switch from the current network.
	 *
	 * @param action The switch action: suspend, disable, reconnect to previous
	 *               @return always true
	 * @throws ConnectionException if the switch failed
	 */
	@SuppressWarnings("UnusedReturnValue")
	public synchronized boolean switchNetwork(SwitchAction action, Object extra) throws ConnectionException
	{
		// Delegates to the controller and always reports true; failures can only come out as the
		// declared exception.
		Logger2.i(LOG_TAG, "Switch from current network called");
		this.wifiController.switchNetwork(action, extra);
		return true;
	}

	public synchronized void testConnectivity()
	{
		this.wifiController.testConnectivity();
	}

	@Override
	public synchronized void unregisterConnectionListener(ConnectionListener l) throws ConnectionException
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(l);
		}
	}

	/**
	 * Invoked only when the mapped connection state counts as connected or disconnected, with
	 * connected telling which.
	 */
	public interface ConnectionListener
	{
		/**
		 * Notifies an observer with the connection state.
		 * @param connected true if network is connected
		 * @param network The network used
		 */
		void onConnection(boolean connected, Network2 network);
	}

	/**
	 * Listen for updates to the connection state and status code.
	 * This listener can be used to show real time connection status to the user.
	 */
	public interface ConnectionStatusListener
	{
		/**
		 * Called when the connection status changes.
		 *
		 * @param connectionState  the current connection state
		 * @param statusCode	   the status code
		 * @param currentNetwork   the current network which may be null
		 * @param connectionMode   the connection mode used
		 */
		void onConnectionStatusChanged(int connectionState, int statusCode,
									   Network2 currentNetwork,
									   int connectionMode, int trigger, Object extra);
	}

	/**
	 * The two overloads split speed-test results: LATENCY_ONLY runs go to the LatencyTestEvent
	 * overload and all others to the SpeedTestStats one.
	 */
	public interface ConnectionQualityListener
	{
		/**
		 * Notifies listener with the connection quality.
		 *
		 * @param connectionStats connection quality
		 */
		void onConnectionQualityUpdate(SpeedTestStats connectionStats);

		/**
		 * Notifies listener when there is a latency update.
		 *
		 * @param latency Latency update event
		 */
		void onConnectionQualityUpdate(LatencyTestEvent latency);

	}

	/**
	 * Receives only the new radio state; the previous state from the bus event is dropped when it
	 * is wrapped.
	 */
	public interface WiFiRadioStateListener
	{
		void onWiFiRadioStateChanged(int wifiState);
	}

	/**
	 * The level is already converted from RSSI by the Wi-Fi controller before listeners see it.
	 */
	public interface SignalLevelListener
	{
		void onSignalLevelChanged(int signalLevel);
	}

	public interface NetworksAvailableCallback
	{
		/**
		 * Called when networks are available.
		 *
		 * @param networks the list of available networks
		 */
		boolean onNetworksAvailable(ArrayList<WifiNetwork> networks);
	}

	/**
	 * Listen to network list updates.
	 */
	public interface NetworksListener
	{
		/**
		 * Called when networks are available
		 *
		 * @param networkInfo network information including network list, active network and error code(if any)
		 * @param updateType  network update type
		 */
		void onNetworksAvailable(NetworkInfo2 networkInfo, int updateType);
	}

	/**
	 * Re-posts the bus event as a ConnectionEvent, so connection state changes only in onEvent,
	 * never directly in the bus callback.
	 */
	private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			ConnectionEvent conEvent =
					new ConnectionEvent(event.getStatus(),
							event.getNetwork(),
							event.getConnectionMode(),
							event.getStatusCode(),
							event.getAccumulator(),
							event.getExtras());
			postEvent(conEvent);
		}
	}

	private class AvailableNetworksListener extends EventSubscriber<OMAvailableNetworksEvent>
	{
		@Override
		public void onEvent(OMAvailableNetworksEvent event)
		{
			// Post a copy of the available networks list.
			NetworkList nl = event.getNetworkList().clone();
			AvailableNetworksEvent availableEvent = new AvailableNetworksEvent(
					event.getUpdateType(),
					nl);

			postEvent(availableEvent);
		}
	}

	private class WiFiStateListener extends EventSubscriber<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent event)
		{
			WiFiStateChangedEvent stateEvent = new WiFiStateChangedEvent(event.getPreviousWiFiState(), event.getCurrentWiFiState());
			postEvent(stateEvent);
		}
	}

	private class RssiListener extends EventSubscriber<OMWiFiRssiEvent>
	{
		@Override
		public void onEvent(OMWiFiRssiEvent event)
		{
			RssiChangedEvent rssiEvent = new RssiChangedEvent(event.getRssi());
			postEvent(rssiEvent);
		}
	}

	/**
	 * Immutable snapshot of one progress event; the accumulator passed in is not kept.
	 */
	private class ConnectionEvent extends AsyncEvent
	{
		final ConnectionStatus status;
		final ConnectionState network;
		final ConnectionMode mode;
		final int statusCode;
		final Object extras;

		ConnectionEvent(
				ConnectionStatus status,
				ConnectionState network,
				ConnectionMode mode,
				int statusCode, Accumulator accumulator,
				Object extras)
		{
			super("ConnectionEvent");
			this.status = status;
			this.network = network;
			this.mode = mode;
			this.statusCode = statusCode;
			this.extras = extras;
		}
	}

	private class AvailableNetworksEvent extends AsyncEvent
	{
		final UpdateType updateType;
		final NetworkList networkList;

		AvailableNetworksEvent(UpdateType updateType, NetworkList networkList)
		{
			super("AvailableNetworksEvent");
			this.updateType = updateType;
			this.networkList = networkList;
		}
	}

	private class WiFiStateChangedEvent extends AsyncEvent
	{
		final int currentState;

		WiFiStateChangedEvent(int previous, int current)
		{
			super("WiFiStateChangedEvent");
			this.currentState = current;
		}
	}

	private class RssiChangedEvent extends AsyncEvent
	{
		final int rssi;

		RssiChangedEvent(int rssi)
		{
			super("RssiChangedEvent");
			this.rssi = rssi;
		}
	}

	/**
	 * Events from the bus notify status listeners, unlike the internal refresh in
	 * updateActiveNetworkState.
	 */
	private void handleConnectionEvent(ConnectionEvent evt)
	{
		updateConnectionState(evt.network, evt.status, evt.mode, evt.statusCode, evt.extras, true);
	}

	public void registerConnectionStatusListener(ConnectionStatusListener l, Handler handler)
	{
		if (l != null)
		{
			synchronized (connectionStatusListeners)
			{
				connectionStatusListeners.put(l, handler);
			}
		}
	}

	public void registerNetworksListener(NetworksListener l, Handler handler)
	{
		if (l != null)
		{
			synchronized (networksListeners)
			{
				networksListeners.put(l, handler);
			}
		}
	}

	public void registerWiFiRadioStateListener(WiFiRadioStateListener l, Handler handler)
	{
		if (l != null) synchronized (wifiRadioListeners) { wifiRadioListeners.put(l, handler); }
	}

	public void registerSignalLevelListener(SignalLevelListener l, Handler handler)
	{
		if (l != null) synchronized (signalLevelListeners) { signalLevelListeners.put(l, handler); }
	}

	public void registerConnectionQualityListener(ConnectionQualityListener l, Handler handler)
	{
		if (l != null) synchronized (qualityListeners) { qualityListeners.put(l, handler); }
	}

	/**
	 * Shared by bus events (notify true) and internal refreshes (notify false). A null network
	 * returns before any state changes. MDS and Wi-Fi networks replace the cached active network;
	 * any other type leaves the previous one in place.
	 */
	private synchronized void updateConnectionState(ConnectionState network, ConnectionStatus state, ConnectionMode mode, int statusCode, Object extras, boolean notify)
	{
		if (network == null)
		{
			Logger2.e(LOG_TAG, "Network is null!");
			return;
		}

		// Copy network
		if (network instanceof MdsNetwork)
		{
			this.activeNetwork = new MobileNetwork((MdsNetwork) network);
		}
		else if (network instanceof app.wifi.connection.WifiNetwork)
		{
			WifiNetwork wifiNetwork = new WifiNetwork((app.wifi.connection.WifiNetwork) network);
			this.activeNetwork = wifiNetwork;
			// Fill in a missing SSID from the current wifi connection info.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& (StringUtils.isNullOrEmpty(wifiNetwork.getSsid()) || wifiNetwork.getSsid().equals("<unknown ssid>")))
			{
				// On Android P and later, an empty or placeholder SSID is filled in from the
				// current connection info, but only with fine location permission. Both the
				// app-facing copy and the source network get the unquoted SSID and BSSID, and the
				// source is then re-assessed by the controller. Without the permission, only the
				// copy is set to the placeholder.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
				{
					app.connect.ConnectionManager controller = app.connect.ConnectionManager.getInstance(context);
					ConnectionInfo info = controller.getWifiConnectionInfo();
					if (info != null)
					{
						String bssid = info.getBssid();
						String ssid = info.getSSID();
						wifiNetwork.setBssid(bssid);
						wifiNetwork.setSsid(app.wifi.connection.WifiNetwork.stripSsidQuotes(ssid));
						((app.wifi.connection.WifiNetwork) network).setSsid(app.wifi.connection.WifiNetwork.stripSsidQuotes(ssid));
						((app.wifi.connection.WifiNetwork) network).setBssid(bssid);
						controller.assessNetwork(((app.wifi.connection.WifiNetwork) network));
					}
				}
				else
					wifiNetwork.setSsid("<unknown ssid>");
			}
		}

		// A result of -1 means the status has no mapped state. In that case the mode and extras
		// below are still updated, but state, error code and status listeners are left alone.
		int newConnectionState = ConnectionMapper.toStatusCode(state);
		this.connectionMode = ConnectionMapper.fromConnectionType(mode);
		this.connectionExtras = extras;
		// Listeners get this independent copy, so stamping it at state 111 or clearing
		// activeNetwork below does not affect what they hold.
		Network2 networkCopy = copyNetwork(this.activeNetwork);

		// Update the connection state and error codes, then notify listeners.
		if (newConnectionState != -1)
		{
			// The error code is derived from the new state together with the raw status code and
			// extras.
			this.errorCode = ConnectionMapper.toErrorCode(newConnectionState, statusCode, extras);
			this.connectionState = newConnectionState;
			if ((this.connectionState == 111) && (networkCopy instanceof WifiNetwork))
			{
				WifiNetwork wifiNetworkCopy = (WifiNetwork) networkCopy;
				wifiNetworkCopy.setDelay(System.currentTimeMillis());
			}

			// Defaults to 0 unless the extras are a QoeInfo; it reaches status listeners in the
			// trigger position.
			int qoeActCode = 0;
			if (this.connectionExtras != null && this.connectionExtras instanceof QoeInfo)
			{
				QoeInfo qoeInfo = (QoeInfo) this.connectionExtras;
				qoeActCode = qoeInfo.getQoeActionCode();
			}

			if (notify)
			{
				notifyConnectionStatus(this.connectionState, this.errorCode, networkCopy, this.connectionMode, qoeActCode, this.connectionExtras);
			}
		}

		// Notify state of connected/disconnected.
		if (ConnectionMapper.isConnected(connectionState) || ConnectionMapper.isDisconnected(connectionState))
		{
			notifyConnection(ConnectionMapper.isConnected(connectionState), networkCopy);
		}

		// If network is disconnected, then clear the active network.
		if (state == ConnectionStatus.DISCONNECTED)
			activeNetwork = null;
	}

	/**
	 * Refuses to start when Wi-Fi is already connected, broadcasting reason 14, or when a
	 * connection is active or in its pre-connect phase, broadcasting -1. Only when idle does it
	 * hand off to initiateConnection.
	 */
	synchronized boolean connectIfIdle(ConnectionMode trigger, app.wifi.connection.WifiNetwork network)
	{
		if (isWifiConnected())
		{
			Logger2.d(LOG_TAG, "Already connected, connection to this network can't be initiated");
			notifyNoConnectReason(14);
			return false;
		}

		if (connectIfIdleCheck())
		{
			Logger2.d(LOG_TAG, "In connecting phase, connection to this network can't be initiated");
			notifyNoConnectReason(-1);
			return false;
		}
		return initiateConnection(trigger, network);
	}

	boolean connectIfIdleCheck()
	{
		return this.wifiController.isWifiActive() || this.wifiController.isPreConnectPhase();
	}

	public synchronized void registerConnectionListener(ConnectionListener l, Handler handler) throws ConnectionException
	{
		if (l != null)
		{
			synchronized (connectionListeners)
			{
				connectionListeners.put(l, handler);
			}
		}
	}

	/**
	 * Internal variant that always uses SUSPEND and passes the force flag through. Auto-connect is
	 * suppressed only on a non-forced disconnect.
	 */
	public synchronized boolean disconnect(WifiNetwork currentNetwork, boolean isForceDisable, Object extra) throws ConnectionException
	{
		if (currentNetwork == null)
		{
			Logger2.e(LOG_TAG, "Cannot disconnect from null network!");
			return false;
		}

		if (!isForceDisable)
			autoConnectController.setSuppressed(true);
		Logger2.i(LOG_TAG, "Disconnect called form internal " + currentNetwork.toString());

		if (isForceDisable)
			this.wifiController.disconnect(SwitchAction.SUSPEND, true, extra);
		else
			this.wifiController.disconnect(SwitchAction.SUSPEND, false, extra);
		return true;
	}

	/**
	 * Same as the network-taking overload but with no network argument and no null check.
	 */
	public synchronized boolean disconnect(boolean isForceDisable, Object extra) throws ConnectionException
	{
		Logger2.i(LOG_TAG, "Disconnect called");

		if (!isForceDisable)
			autoConnectController.setSuppressed(true);

		if (isForceDisable)
			this.wifiController.disconnect(SwitchAction.SUSPEND, true, extra);
		else
			this.wifiController.disconnect(SwitchAction.SUSPEND, false, extra);

		return true;
	}

	/**
	 * The map lock is held only while callbacks are posted, not while they run, because each call
	 * is queued on a Handler. A listener can therefore register or remove listeners from inside
	 * its callback.
	 */
	private void notifyConnectionStatus(final int state,
										final int code,
										final Network2 net,
										final int connectionMode,
										final int trigger,
										final Object extras)
	{
		Logger2.i(LOG_TAG, "Connection status update : ConnectionState = ", state, " ConnectionStatusCode = ",
				code, " CurrentNetwork = ", net == null ? "" : net.toString(),
				" ConnectionMode = ", connectionMode);
		synchronized (connectionStatusListeners)
		{
			for (final ConnectionStatusListener l : connectionStatusListeners.keySet())
			{
				Handler handler = connectionStatusListeners.get(l);

				if (handler == null)
					handler = this.mainHandler;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onConnectionStatusChanged(state, code, net, connectionMode, trigger, extras);
					}
				});
			}
		}
	}

	private void notifyConnection(final boolean connected, final Network2 net)
	{
		Logger2.i(LOG_TAG, String.format("Connection Available = %s, Network = %s",
				connected, net == null ? "" : net.toString()));
		synchronized (connectionListeners)
		{
			for (final ConnectionListener l : connectionListeners.keySet())
			{
				Handler h = connectionListeners.get(l);
				if (h == null)
					h = this.mainHandler;

				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onConnection(connected, net);
					}
				});
			}
		}
	}

	/**
	 * Posts the same stats object to every quality listener through its Handler, or the main
	 * looper.
	 */
	void notifyQualityUpdate(final SpeedTestStats stats)
	{
		synchronized (qualityListeners)
		{
			for (final ConnectionQualityListener l : qualityListeners.keySet())
			{
				Handler h = qualityListeners.get(l);

				if (h == null)
					h = this.mainHandler;

				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onConnectionQualityUpdate(stats);
					}
				});
			}
		}
	}

	/**
	 * Broadcasts latency test results through existing registered listeners.
	 *
	 * @param event Latency test event
	 */
	void notifyLatencyUpdate(final LatencyTestEvent event)
	{
		synchronized (qualityListeners)
		{
			for (final ConnectionQualityListener l : qualityListeners.keySet())
			{
				Handler h = qualityListeners.get(l);

				if (h == null)
					h = this.mainHandler;

				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onConnectionQualityUpdate(event);
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the cached network info from one scan snapshot. The active network is null when the
	 * snapshot has no active info or that info has no network. Null entries in the cold list are
	 * skipped.
	 */
	private synchronized void handleAvailableNetworks(AvailableNetworksEvent evt)
	{
		// Reset the network information
		networks.clear();

		// Active network
		ActiveNetworkInfo activeNetInfo = evt.networkList.getActiveNetworkInfo();
		WifiNetwork activeWifiNet = null;
		if (activeNetInfo != null)
		{
			app.wifi.connection.WifiNetwork network = activeNetInfo.getNetwork();
			if (network != null)
			{
				activeWifiNet = new WifiNetwork(network);
			}
			networks.setActiveNetwork(activeWifiNet);
		}
		else
		{
			networks.setActiveNetwork(null);
		}

		// Available cold networks
		ArrayList<app.wifi.connection.WifiNetwork> cold = evt.networkList.getColdNetworks();
		ArrayList<WifiNetwork> list = new ArrayList<>();
		if (cold != null)
		{
			for (app.wifi.connection.WifiNetwork wifi : cold)
			{
				if (wifi != null)
				{
					WifiNetwork nc = new WifiNetwork(wifi);
					list.add(nc);
				}
			}
		}
		networks.setNetworkList(list);
		// Check for errors
		if (AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
		{
			// Permission required
			PermissionChecker permissionChecker = PermissionChecker.getInstance(context);
			// The permission check comes first. With no location permission the code is 1 even if
			// providers are also off, and 2 is set only when permission is granted but no location
			// provider is enabled. Before Android M neither code is set.
			if (!permissionChecker.hasLocationPermission())
				networks.setErrorCode(1);
			else if (!ProviderChecker.isAnyProviderEnabled(context))
				networks.setErrorCode(2);
		}

		// The copy is taken after the error code is set, so listeners see the full result and not
		// the live cached object.
		final NetworkInfo2 networkCopy = networks.clone();
		int updateType = ConnectionMapper.toEventCode(evt.updateType);
		notifyNetworksAvailable(networkCopy, updateType);
	}

	private void notifyNetworksAvailable(final NetworkInfo2 networkInfo, final int updateType)
	{
		synchronized (networksListeners)
		{
			for (final NetworksListener l : networksListeners.keySet())
			{
				Handler h = networksListeners.get(l);
				if (h == null)
					h = this.mainHandler;
				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onNetworksAvailable(networkInfo, updateType);
					}
				});
			}
		}
	}

	/**
	 * Stores the new radio state and posts it to each radio listener on its Handler, or the main
	 * looper.
	 */
	private void handleWifiStateChange(WiFiStateChangedEvent evt)
	{
		final int state = evt.currentState;
		wifiState = state;
		Logger2.i(LOG_TAG, String.format("Wifi State Change update : CurrentWifiState = %s",
				ConnectionMapper.wifiStateName(wifiState)));
		synchronized (wifiRadioListeners)
		{
			for (final WiFiRadioStateListener l : wifiRadioListeners.keySet())
			{
				Handler h = wifiRadioListeners.get(l);

				if (h == null)
					h = this.mainHandler;

				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						// This passes the state captured when the callback was posted.
						l.onWiFiRadioStateChanged(state);
					}
				});
			}
		}
	}

	private void handleRssiChange(RssiChangedEvent evt)
	{
		// The level is computed once and shared by all signal listeners.
		final int rssi = evt.rssi;
		final int signalLevel = this.wifiController.getSignalLevel(rssi);
		synchronized (signalLevelListeners)
		{
			for (final SignalLevelListener l : signalLevelListeners.keySet())
			{
				Handler h = signalLevelListeners.get(l);

				if (h == null)
					h = this.mainHandler;

				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						l.onSignalLevelChanged(signalLevel);
					}
				});
			}
		}
	}

	/**
	 * Only events with status code 1 are handled. For a mobile active network the result is first
	 * passed to the monitor, if one exists. getActiveNetwork is synchronized, so this waits while
	 * the manager's lock is held.
	 */
	private class SpeedTestListener extends EventSubscriber<OMSpeedTestCompleteEvent>
	{
		@Override
		public void onEvent(OMSpeedTestCompleteEvent event)
		{

			if ((event != null) && (event.getStatusCode() == 1))
			{
				Network2 network = getActiveNetwork();
				if (network != null)
				{
					if (network instanceof MobileNetwork)
					{
						if (qoeHandler != null)
						{
							qoeHandler.onSpeedTestComplete(event, (MobileNetwork) network);
						}
					}
				}
				Logger2.i(LOG_TAG, "Received successful test completed posting Connection Quality Result");
				if ((event.getTestMode() == SpeedTestMode.LATENCY_ONLY))
				{
					// In LATENCY_ONLY mode the stats object must be a LatencyTestEvent, or this
					// cast throws ClassCastException.
					notifyLatencyUpdate((LatencyTestEvent) event.getSMCSpeedTestStats());
				}
				else
				{
					notifyQualityUpdate(event.getSMCSpeedTestStats());
				}
			}
		}
	}

	/**
	 * Wi-Fi networks are copied with copy() and mobile networks with clone(). Null or any other
	 * Network2 type gives null.
	 */
	private Network2 copyNetwork(Network2 network)
	{
		if (network != null)
		{
			if (network instanceof WifiNetwork)
				return ((WifiNetwork) network).copy();
			else if (network instanceof MobileNetwork)
				return ((MobileNetwork) network).clone();
		}

		return null;
	}

	ConnectionMode getConnectionTrigger()
	{
		return connectionTrigger;
	}

	synchronized boolean initiateConnection(ConnectionMode trigger, app.wifi.connection.WifiNetwork wifiNetwork)
	{

		// Needs qoeHandler, which exists only between a successful provisioning callback and the
		// next suspend. When the interface is in use, reason 3 is stored on the network and
		// broadcast, and no connection starts.
		if (!qoeHandler.checkActiveInterfaceFreeOrNot())
		{
			Logger2.i(LOG_TAG, "Active interface in use," +
					" will not auto-connect now");
			wifiNetwork.setNoConnectReason(3);
			notifyNoConnectReason(3);
			return false;
		}

		// The trigger is recorded and the no-connect reason reset to -1 before handing off, so the
		// broadcast reflects the new attempt.
		connectionTrigger = trigger;
		notifyNoConnectReason(-1);

		Logger2.i(LOG_TAG, String.format("InitiateConnection to network %s", wifiNetwork.getSSID()));
		return this.wifiController.initiateConnection(trigger, wifiNetwork);
	}

	/**
	 * Broadcasts the policy's current network info with the given reason on the event bus. Callers
	 * use -1 when a connection attempt proceeds and a specific code when it is refused.
	 */
	void notifyNoConnectReason(int noConnectReason)
	{
		Logger2.i(LOG_TAG, String.format("NoConnectReasonConstant status %d", noConnectReason));
		OMNetworksProcessedEvent omNetProcEvent = new OMNetworksProcessedEvent(this.autoConnectController.getNetworkInfo(), noConnectReason);
		EventBus.getInstance().broadcast(omNetProcEvent);
	}


}
