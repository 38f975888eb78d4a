/*
 * Decides whether a Wi-Fi network counts as roaming under partner rules read from an XML config
 * file, and shows a roaming alert before connect or login. loadPolicy fills a map of rules keyed
 * by auth-method prefix, and each rule holds a list of excluded SSIDs. isRoaming matches a
 * network's auth method against those prefixes and then checks that rule's exclusions.
 * showRoamingAlert remembers the shown rule and attaches a network-change listener that dismisses
 * it. loadPolicy must run before isRoaming or the event methods, because the rule map starts out
 * null.
 */
package app.policy;

import android.content.Context;

import app.util.FormatUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.alert.AlertCallback;
import app.alert.AlertManager;
import app.core.model.ConnectionMode;
import app.events.EventBus2;
import app.events.EventListener;
import app.events.NetworkChangeEvent;
import app.connectivity.profile.BaseXmlParser;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.PartnerPolicyParser;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PartnerPolicy {
	public static interface RoamingCallback {
	}
	
	class ExcludedNetwork {
		private String ssid;
		private String authMethod;
		public ExcludedNetwork(String ssid, String authMethod) {
			this.ssid = ssid;
			this.authMethod = FormatUtils.convertToOMFormat(authMethod);
		}
		
		/**
		 * Here this object is the configured exclusion and the argument is the network being
		 * checked. SSIDs match ignoring case. If the exclusion has no auth method, the SSID alone
		 * decides, so an exclusion "HotelNet" matches network "hotelnet" under any auth method.
		 * Otherwise both auth methods must also match, ignoring case.
		 */
		public boolean compareTo(ExcludedNetwork excl) {
			if (ssid.compareToIgnoreCase(excl.ssid) == 0) {
				// If no auth method specified, assume that its a static list of SSIDs
				if (StringUtils.isNullOrEmpty(authMethod)) {
					return true;
				}
				// Otherwise, check Auth Method as well
				if (excl.authMethod != null && authMethod.compareToIgnoreCase(excl.authMethod) == 0) {
					return true;
				}
			}
			return false;
		}
		
		public String toString() {
			if (authMethod == null) {
				return ssid;
			} else {
				return ssid + " <" + authMethod + ">";
			}
		}
	}
	
	class RoamingAlertRule {
		private String message = null;
		private String authPrefix = null;
		private List<ExcludedNetwork> exclusions = null;
		
		RoamingAlertRule(String pre, String msg) {
			authPrefix = pre;
			message = msg;
			exclusions = new LinkedList<ExcludedNetwork>();
		}
		
		/**
		 * Wraps the network in an ExcludedNetwork so its auth method goes through the same
		 * conversion as the configured entries.
		 */
		boolean isExcluded(RoamingAlertRule rule, WifiNetwork network) {
			// For the current network, search through the rule's exclude categories
			ExcludedNetwork cn = new ExcludedNetwork(network.ssid, network.getAuthMethod());
			for (ExcludedNetwork en : rule.exclusions) {
				if (en.compareTo(cn)) {
					// Match found, so network is excluded.. Return true.
					Logger2.i(TAG, "Network " + cn.toString() + "is excluded from roaming alerts...");
					return true;
				}
			}
			return false;
		}
		
		void addExclusion(ExcludedNetwork ex) {
			exclusions.add(ex);
		}
	}
	
	private static final String TAG = PartnerPolicy.class.getSimpleName();
	private static final ConfigFileId partnerConfigId = new ConfigFileId("PartnerCMPolicy", "XML");
	private boolean alertsEnabled;
	private RoamingAlertRule currentAlert;
	private AlertManager alertManager;
	private EventListener<NetworkChangeEvent> eventListener;
	private Map<String, RoamingAlertRule> rules = null;
	
	/**
	 * A network is roaming only when it is not exclusive, some rule's prefix matches its auth
	 * method, and none of that rule's exclusions match it.
	 */
	public boolean isRoaming(WifiNetwork network) {
		if (network.isExclusive()) {
			return false;
		}
		RoamingAlertRule r = findRuleForAuth(network.getAuthMethod());
		if (r != null && !r.isExcluded(r, network)) {
			return true;
		}
		return false;
	}
	
	public boolean processPreconnectEvent(OMPreConnectEvent event, final RoamingCallback callback) {
		WifiNetwork network = event.getWifiNetwork();
		ConnectionMode mode = event.getConnectionMode();
		// The flag is cleared first so it stays set only when this call actually shows an alert.
		network.setRoamingAlertShown(false);
		
		if (isRoaming(network)) {
			// Returns false, holding the connection, when the alert was shown, and true to go
			// ahead otherwise.
			return !showRoamingAlert(network, event.getConnectionMode(), callback);
		}
		return true;
	}
	
	public boolean processPreloginEvent(OMPreLoginEvent event) {
		WifiNetwork network = event.getWifiNetwork();
		if (isRoaming(network)) {
			showRoamingAlert(network, event.getConnectionMode(), new RoamingCallback() {});
		}
		// Returns false whether or not an alert was shown.
		return false;
	}
	
	private void dismissCurrentAlert() {
		if (currentAlert == null) {
			return;
		}
		if (alertManager != null) {
		    alertManager.dismissAlert(currentAlert.message);
		}
		currentAlert = null;
		// Once the listener is detached, later network changes no longer reach this policy until
		// the next alert is shown.
		EventBus2.getInstance().detachListener(eventListener);
		eventListener = null;
	}
	
	/**
	 * Returns false both for a missing file and for a parse exception; rules added before the
	 * failure stay in the map.
	 */
	private boolean loadFile(File f) {
		if (f.exists()) {
			try {
				loadXml(f);
				return true;
			} catch (Exception e) {
				Logger2.e(TAG, "Exception occured while loading file...");
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	private void loadXml(File f) throws FileNotFoundException, Exception {
		BaseXmlParser parser = new PartnerPolicyParser(new PartnerPolicyParser.PartnerPolicyListener() {
			@Override
			public void enableAlerts(boolean enable) {
				alertsEnabled = enable;
			}

			@Override
			public void addAlert(String authPrefix, String message) {
				RoamingAlertRule rule = new RoamingAlertRule(authPrefix, message);
				// Rules are keyed by prefix, so a second alert with the same prefix replaces the
				// first rule together with its exclusions.
				rules.put(authPrefix, rule); 
			}

			@Override
			public void exludeNetwork(String authPrefix, String ssid, String auth) {
				RoamingAlertRule rule = rules.get(authPrefix);
				// An exclusion whose prefix has no rule yet is dropped, so it only takes effect if
				// addAlert for that prefix came earlier.
				if (rule != null) {
					ExcludedNetwork n = new ExcludedNetwork(ssid, auth);
					rule.addExclusion(n);
				}
			}
		});
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			parser.readXML(fis);
		} finally {
			closeQuietly(fis);
		}
	}
	
	private void closeQuietly(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Logger2.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	void loadPolicy(Context context, AlertManager alertManager) {
		ConfigManager cmgr = ConfigManager.getInstance(context);
		// A fresh map on each call drops the rules of any earlier load.
		rules = new HashMap<String, RoamingAlertRule>();
		ConfigManager.ConfigLocation[] searchPaths = new ConfigManager.ConfigLocation[] { 
				ConfigManager.ConfigLocation.AppProfile_PartnerConfig,
				ConfigManager.ConfigLocation.AppProfile,
				ConfigManager.ConfigLocation.AppBundle_PartnerConfig
		};
		File f = cmgr.findConfigFile(searchPaths, partnerConfigId);
		if (f != null) {
			loadFile(f);
			Logger2.i(TAG, "Loading from path = " + f.getPath());
		} else {
			Logger2.i(TAG, "File not found fileName = " + partnerConfigId);
		}
		this.alertManager = alertManager;
	}
	
	private void registerListener() {
		// Detaching the previous listener first keeps at most one network-change listener
		// attached.
		EventBus2.getInstance().detachListener(eventListener);

		eventListener = new EventListener<NetworkChangeEvent>(NetworkChangeEvent.class) {
			@Override
			public void onEvent(NetworkChangeEvent event) {
				dismissCurrentAlert();
			}
		};
		EventBus2.getInstance().attachListener(eventListener);
	}
	
	private boolean showRoamingAlert(WifiNetwork network, ConnectionMode mode, final RoamingCallback callback) {
		boolean result = false;
		RoamingAlertRule r = findRuleForAuth(network.getAuthMethod());
		AlertCallback alertCallback = new AlertCallback() {
			
		};
		// Any alert already on screen is dismissed first. The rule, listener and network flag are
		// set only when showAlert reports success, and a null alert manager yields false.
		dismissCurrentAlert();
		if (alertManager != null && alertManager.showAlert(r.message, alertCallback)) {
			result = true;
		}
		if (result) {
			registerListener();
			currentAlert = r;
			network.setRoamingAlertShown(true);
		}
		return result;
	}
	
	private RoamingAlertRule findRuleForAuth(String authMethod) {
		if (authMethod != null && authMethod.length() > 0) {
			// Returns the first rule whose prefix starts the auth method. HashMap order is
			// unspecified, so with overlapping prefixes such as "EAP" and "EAP-SIM", either rule
			// may win. A null or empty auth method never matches.
			for (RoamingAlertRule rule : rules.values()) {
				if (authMethod.startsWith(rule.authPrefix)) {
					return rule;
				}
			}
		}
		return null;
	}
}
