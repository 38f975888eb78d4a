/*
 * Wraps WifiManager for the Wi-Fi state machine: it finds, saves, enables, disables and removes
 * saved configurations, reads link and DHCP info, and owns two non-counted Wi-Fi locks. connect
 * records the network being joined. After initialize subscribes to the EventBus, OS network-state
 * and supplicant events are mapped to WifiLinkEvent subclasses and passed to the LinkListener.
 * linkNetwork ties those events to the recorded network while the current SSID matches it, and a
 * disconnection or failure clears that record.
 */
package app.wifi.connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.connect.Credentials;
import app.connectivity.bus.EventBus;
import app.connectivity.model.LinkState;
import app.events.EventSubscriber;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

import java.util.List;

/**
 * Works the device's Wi-Fi through WifiManager: saved configurations, association, locks, and the
 * translation of the OS plug-in's network and supplicant events into Wi-Fi link events for the
 * LinkListener (WifiStateMachine).
 */
public class WifiHelper {
	private static final String TAG = "OM.WifiHelper";

	/**
	 * Receives every event this helper produces, called synchronously from connect and from the
	 * EventBus callbacks.
	 */
	public interface LinkListener {
		void onWifiLinkNotification(WifiLinkEvent event);
	}

	/** A WifiLock held at most once: acquire and release report whether they changed it. */
	public static class Lock {
		private final WifiManager.WifiLock lock;

		Lock(WifiManager wifiManager, int mode, String tag) {
			lock = wifiManager.createWifiLock(mode, tag);
			// Because the lock is not reference-counted, one release undoes any number of
			// acquires. The isHeld checks below let acquire and release report whether the state
			// actually changed.
			lock.setReferenceCounted(false);
		}

		/**
		 * Synchronized so the isHeld check and the acquire happen as one step for concurrent
		 * callers; returns false when the lock is already held.
		 */
		public synchronized boolean acquire() {
			if (lock.isHeld())
				return false;
			lock.acquire();
			return true;
		}

		public synchronized boolean release() {
			if (!lock.isHeld())
				return false;
			lock.release();
			return true;
		}
	}

	/**
	 * A high-performance lock and a scan-only lock, built in the constructor; callers acquire and
	 * release them directly.
	 */
	public final Lock fullPowerLock;
	public final Lock scanLock;

	private final WifiManager wifiManager;
	private final LinkListener listener;
	/** The network last asked to connect; link events for its SSID carry this instance. */
	private WifiNetwork connectingNetwork;

	/**
	 * Both subscribers only forward to the private handlers. They are registered only in
	 * initialize, so no OS-side link events arrive before it is called.
	 */
	private final EventSubscriber<OMWiFiNetworkChangedEvent> networkListener = new EventSubscriber<OMWiFiNetworkChangedEvent>() {
		@Override
		public void onEvent(OMWiFiNetworkChangedEvent event) {
			onNetworkChanged(event);
		}
	};

	private final EventSubscriber<OMWiFiSupplicantStateEvent> supplicantListener = new EventSubscriber<OMWiFiSupplicantStateEvent>() {
		@Override
		public void onEvent(OMWiFiSupplicantStateEvent event) {
			onSupplicantChanged(event);
		}
	};

	@SuppressWarnings("deprecation")
	public WifiHelper(Context context, LinkListener listener) {
		this.listener = listener;
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		fullPowerLock = new Lock(wifiManager, WifiManager.WIFI_MODE_FULL_HIGH_PERF, "OM.FullPowerLock");
		scanLock = new Lock(wifiManager, WifiManager.WIFI_MODE_SCAN_ONLY, "OM.ScanLock");
	}

	/** Starts listening to the OS plug-in's Wi-Fi network and supplicant events. */
	public void initialize() {
		EventBus.getInstance().subscribe(OMWiFiNetworkChangedEvent.class, networkListener);
		EventBus.getInstance().subscribe(OMWiFiSupplicantStateEvent.class, supplicantListener);
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	public DhcpInfo getDhcpInfo() {
		return wifiManager.getDhcpInfo();
	}

	@SuppressWarnings("deprecation")
	public String getConfigurationSecurity(WifiConfiguration config) {
		// The order of checks is EAP, then PSK (WPA-PSK or SAE), then WEP, then open. A
		// configuration that allows both EAP and PSK therefore counts as EAP.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			return WifiNetwork.SECURITY_EAP;
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE))
			return WifiNetwork.SECURITY_PSK;
		// WEP is recognized only by a non-null key in slot 0.
		if (config.wepKeys != null && config.wepKeys[0] != null)
			return WifiNetwork.SECURITY_WEP;
		return WifiNetwork.SECURITY_OPEN;
	}

	/** Android's saved configurations; null when the OS refuses them. */
	public List<WifiConfiguration> getConfiguredAccessPt() {
		try {
			// getConfiguredNetworks can throw SecurityException when the app lacks permission. The
			// null result then makes findConfiguration report no configuration.
			return wifiManager.getConfiguredNetworks();
		} catch (SecurityException e) {
			Logger2.e(TAG, "getConfiguredNetworks: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Finds the saved configuration with this SSID (quotes ignored) and, when security is given,
	 * this security.
	 */
	public WifiConfiguration findConfiguration(String ssid, String security) {
		List<WifiConfiguration> configs = getConfiguredAccessPt();
		if (configs == null || ssid == null)
			return null;
		// Quotes are stripped on both sides because Android stores SSIDs quoted; "\"Cafe\"" and
		// "Cafe" match. The comparison is case-sensitive.
		String plain = WifiNetwork.stripSsidQuotes(ssid);
		for (WifiConfiguration config : configs) {
			// The first match wins. An empty or null security matches any security, so
			// findConfiguration(ssid, null) returns the first saved entry with that SSID.
			if (config != null && plain.equals(WifiNetwork.stripSsidQuotes(config.SSID))
					&& (StringUtils.isNullOrEmpty(security) || security.equals(getConfigurationSecurity(config))))
				return config;
		}
		return null;
	}

	/** A pre-shared key is at hand: a saved configuration has it, or the directory gives one. */
	public boolean isPskAvailable(WifiNetwork network) {
		// A saved configuration counts only if its security matches the network's. The network's
		// own key is checked only when no such configuration exists.
		return findConfiguration(network.ssid, network.security) != null
				|| !StringUtils.isNullOrEmpty(network.getWifiKey());
	}

	@SuppressWarnings("deprecation")
	public int calculateSignalLevel(int rssi, int numLevels) {
		return WifiManager.calculateSignalLevel(rssi, numLevels);
	}

	public boolean delete(WifiNetwork network, boolean force) {
		WifiConfiguration config = findConfiguration(network.ssid, network.security);
		// With no matching configuration, this returns false without calling WifiManager.
		return config != null && delete(config, force);
	}

	/** Removes a saved configuration; the active one only when forced. */
	public boolean delete(WifiConfiguration config, boolean force) {
		WifiInfo info = wifiManager.getConnectionInfo();
		// The check compares network ids, so only the configuration currently in use is kept. A
		// null WifiInfo never blocks removal.
		if (!force && info != null && info.getNetworkId() == config.networkId) {
			Logger2.i(TAG, "keeping active configuration ", config.SSID);
			return false;
		}
		return wifiManager.removeNetwork(config.networkId);
	}

	public boolean isAssociated() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null)
			return false;
		SupplicantState state = info.getSupplicantState();
		// Only ASSOCIATED and COMPLETED count; states such as authenticating or handshaking read
		// as not associated.
		return state == SupplicantState.ASSOCIATED || state == SupplicantState.COMPLETED;
	}

	public boolean isConnectedOrConnecting() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null)
			return false;
		SupplicantState state = info.getSupplicantState();
		// SupplicantState.isConnecting covers the association and handshake states, so an attempt
		// in progress already counts.
		return state == SupplicantState.COMPLETED || SupplicantState.isConnecting(state);
	}

	/** Saves an Android configuration for the network, with its key or login. */
	@SuppressWarnings("deprecation")
	public boolean saveConfiguration(WifiNetwork network, Credentials credentials) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes a text SSID wrapped in double quotes. The keys below are quoted
		// the same way, which marks them as text rather than hex.
		config.SSID = "\"" + network.ssid + "\"";
		String key = network.getWifiKey();
		if (WifiNetwork.SECURITY_PSK.equals(network.security)) {
			// A PSK or WEP network without a key returns false before anything is added to
			// WifiManager.
			if (StringUtils.isNullOrEmpty(key))
				return false;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + key + "\"";
		} else if (WifiNetwork.SECURITY_WEP.equals(network.security)) {
			if (StringUtils.isNullOrEmpty(key))
				return false;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// Uses shared-key authentication with slot 0 as the transmit key, the same slot
			// getConfigurationSecurity checks to recognize WEP.
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepKeys[0] = "\"" + key + "\"";
			config.wepTxKeyIndex = 0;
		} else if (WifiNetwork.SECURITY_EAP.equals(network.security)) {
			// EAP needs credentials, so null credentials return false.
			if (credentials == null)
				return false;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			WifiEnterpriseConfig enterprise = new WifiEnterpriseConfig();
			// Always PEAP with MSCHAPv2 as the inner method. The identity comes from identity()
			// and the password from the credentials.
			enterprise.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
			enterprise.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
			enterprise.setIdentity(identity(credentials));
			enterprise.setPassword(credentials.getPassword());
			config.enterpriseConfig = enterprise;
		} else {
			// Any other security value, including null, is saved as an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		// addNetwork returns -1 on failure. connect does not use the returned id; it looks the
		// configuration up again.
		int id = wifiManager.addNetwork(config);
		Logger2.i(TAG, "saved configuration for ", network.ssid, " id=", id);
		return id != -1;
	}

	private static String identity(Credentials credentials) {
		// A missing prefix or user name becomes an empty string. Prefix "P", user "u1" and domain
		// "realm" give "Pu1@realm"; with no domain the result is "Pu1".
		String user = StringUtils.null2Empty(credentials.getCustomerPrefix()) + StringUtils.null2Empty(credentials.getUsername());
		return StringUtils.isNullOrEmpty(credentials.getDomain()) ? user : user + "@" + credentials.getDomain();
	}

	/**
	 * Associates with the network: uses its saved configuration, saving one first when there is
	 * none. A PSK network with no key gives WifiKeyRequiredEvent instead.
	 */
	@SuppressWarnings("deprecation")
	public void connect(WifiNetwork network, Credentials credentials) {
		WifiConfiguration config = findConfiguration(network.ssid, network.security);
		// After a successful save, the configuration is looked up again to get its network id. A
		// failed save or a failed lookup leaves config null.
		if (config == null && saveConfiguration(network, credentials))
			config = findConfiguration(network.ssid, network.security);
		if (config == null) {
			Logger2.e(TAG, "no configuration for ", network.ssid);
			// When requiresPsk is true the network is reported as needing a key; otherwise the
			// association is reported as failed. connectingNetwork is not set on this path.
			notify(network.requiresPsk() ? new WifiKeyRequiredEvent(network) : new LinkAssociationFailedEvent(network));
			return;
		}
		// The network is recorded before LinkInitiatedEvent and before enabling, so OS events
		// during the attempt resolve to this instance through linkNetwork.
		connectingNetwork = network;
		notify(new LinkInitiatedEvent(network));
		// The true argument disables the other saved networks so the OS tries this one. If
		// enabling fails, the record is cleared and the attempt is reported as failed.
		if (!wifiManager.enableNetwork(config.networkId, true)) {
			connectingNetwork = null;
			notify(new LinkAssociationFailedEvent(network));
			return;
		}
		// The result of reconnect is ignored; further progress is reported only through OS events.
		wifiManager.reconnect();
	}

	@SuppressWarnings("deprecation")
	public boolean disconnect() {
		return wifiManager.disconnect();
	}

	@SuppressWarnings("deprecation")
	public void disableNetwork(WifiNetwork network) {
		WifiConfiguration config = findConfiguration(network.ssid, network.security);
		if (config != null)
			wifiManager.disableNetwork(config.networkId);
	}

	public boolean removeNetworkConfig(WifiNetwork network) {
		WifiConfiguration config = findConfiguration(network.ssid, network.security);
		return config != null && wifiManager.removeNetwork(config.networkId);
	}

	public boolean removeActiveNetworkConfig() {
		WifiInfo info = wifiManager.getConnectionInfo();
		// A network id of -1 means no configuration is active, so nothing is removed.
		return info != null && info.getNetworkId() != -1 && wifiManager.removeNetwork(info.getNetworkId());
	}

	private void notify(WifiLinkEvent event) {
		// Without a listener, events are dropped silently.
		if (listener != null)
			listener.onWifiLinkNotification(event);
	}

	/**
	 * The network the OS event is about: the one being connected when the SSID matches,
	 * otherwise one built from the current WifiInfo.
	 */
	private WifiNetwork linkNetwork(String bssid) {
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info != null ? WifiNetwork.stripSsidQuotes(info.getSSID()) : null;
		WifiNetwork network = connectingNetwork;
		// A new network replaces the recorded one when there is none, or when the OS reports a
		// known SSID that differs from it. For example, connecting to "A" while WifiInfo shows "B"
		// yields a new network named "B". A missing or unknown SSID keeps the recorded network.
		if (network == null || (ssid != null && !WifiManager.UNKNOWN_SSID.equals(info.getSSID()) && !network.isSsidSame(ssid))) {
			network = new WifiNetwork();
			// With no usable SSID, the new network has no fields set here except possibly the
			// BSSID below.
			if (ssid != null && !WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
				network.setSsid(ssid);
				network.setSignal(info.getRssi());
				// Security comes from the first saved configuration with this SSID, whatever its
				// security.
				WifiConfiguration config = findConfiguration(ssid, null);
				if (config != null)
					network.security = getConfigurationSecurity(config);
			}
		}
		// A null or empty BSSID leaves the network's BSSID as it was. When the recorded instance
		// is returned, its own BSSID is updated.
		if (!StringUtils.isNullOrEmpty(bssid))
			network.setBssid(bssid);
		return network;
	}

	private void onNetworkChanged(OMWiFiNetworkChangedEvent event) {
		LinkState state = event.getDetailedState();
		// Events without a detailed state are ignored.
		if (state == null)
			return;
		WifiNetwork network = linkNetwork(event.getBssid());
		switch (state) {
			case LINK_CONNECTING:
				notify(new LinkConnectingEvent(network));
				break;
			case LINK_AUTHENTICATING:
				notify(new LinkAuthenticatingEvent(network));
				break;
			case LINK_OBTAINING_IPADDR:
				notify(new ObtainIPAddrEvent(network));
				break;
			case LINK_CONNECTED:
				notify(new LinkConnectedEvent(network));
				break;
			case LINK_DISCONNECTING:
				notify(new LinkDisconnectingEvent(network));
				break;
			case LINK_DISCONNECTED:
				notify(new LinkDisconnectedEvent(network));
				// The record is cleared after notifying, so the listener's event still carries the
				// connecting instance. Later events get networks built from WifiInfo until connect
				// records another.
				connectingNetwork = null;
				break;
			case LINK_FAILED:
				notify(new LinkAssociationFailedEvent(network));
				connectingNetwork = null;
				break;
			// Other LinkState values are not forwarded.
			default:
				break;
		}
	}

	/** A supplicant authentication error: wrong key on a PSK/WEP network, failed EAP login otherwise. */
	private void onSupplicantChanged(OMWiFiSupplicantStateEvent event) {
		// Only authentication errors are handled; other supplicant changes produce no event.
		if (event.getErrorCode() != WifiManager.ERROR_AUTHENTICATING)
			return;
		// Passing null keeps any BSSID already on the network.
		WifiNetwork network = linkNetwork(null);
		// requiresPsk picks the event: true gives WifiKeyInvalidEvent, otherwise
		// LinkAuthenticationFailed. connectingNetwork stays set either way.
		notify(network.requiresPsk() ? new WifiKeyInvalidEvent(network) : new LinkAuthenticationFailed(network));
	}
}
