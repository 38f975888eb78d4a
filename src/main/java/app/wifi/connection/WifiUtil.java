/*
 * Wraps the system WifiManager as a process-wide singleton for scan results, saved-configuration
 * lookup and connection checks. startScan and testInternet are throttled through static
 * timestamps, to 60 s and 15 s. A positive isConnected check starts an internet test, whose result
 * InternetTestCallback broadcasts on the EventBus as an ONLINE or DISCONNECTED wifi event; the
 * constructor already runs one such check.
 */
package app.wifi.connection;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.connect.test.AmIOnTester;
import app.connectivity.model.ConnectionState;
import app.connectivity.bus.EventBus;
import app.permission.PermissionChecker;
import app.util.StringUtils;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {
	private static String TAG = "OM.WifiUtil";
	
	private Context context;
	private WifiManager wifiManager;
	private AmIOnTester connectivityTester;
	private InternetTestCallback testCallback;
	private static WifiUtil instance;
	
	private static long SCAN_INTERVAL_MS = 60000;
	private static long lastScanTimeMs = 0;
	private static long lastTestTimeMs = 0;
	
	private WifiUtil(Context c) {
		context = c;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		connectivityTester = new AmIOnTester();
		testCallback = new InternetTestCallback();
		// initial isConnected() check, so internet connectivity may be checked.
		isConnected();
	}
	
	/**
	 * Created lazily on the first call; later calls return the same object and ignore their
	 * context argument. No lock guards creation.
	 */
	public static WifiUtil getsInstance(Context context) {
		if (instance == null)
			instance = new WifiUtil(context);
		return instance;
	}
	
	public List<ScanResult> getScanResult() {
		PermissionChecker checkLocation = PermissionChecker.getInstance(context);
		// Without location permission, or if the system throws SecurityException, an empty list is
		// returned instead of null.
		if (checkLocation.hasLocationPermission()) {
			try {
				return wifiManager.getScanResults();
			} catch (SecurityException e) {
				ConnectionLog.error(TAG, e.getMessage());
			}
		}
		return new ArrayList<>();
	}
	
	public boolean isConfigurationExists(WifiNetwork network) {
		if (network == null || StringUtils.isNullOrEmpty(network.ssid)) {
			return false;
		}
		
		List<WifiConfiguration> l = wifiManager.getConfiguredNetworks();
		if (l != null) {
			for (WifiConfiguration config : l) {
				// Quotes are stripped from config.SSID before comparison with network.ssid; the
				// first match returns true.
				String ssid = WifiNetwork.stripSsidQuotes(config.SSID);
				if (ssid.equals(network.ssid)) {
					ConnectionLog.info(TAG, "configuration found: ", ssid);
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isConnected() {
		return isConnected(null);
	}
	
	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	public boolean startScan() {
		boolean started = false;
		// Example: after a scan at 0 ms, a call at 30000 ms returns false without scanning, and
		// one at 60001 ms scans. The timestamp is set before the attempt, so a failed or throwing
		// startScan still blocks scans for 60 s.
		if (System.currentTimeMillis() - lastScanTimeMs > SCAN_INTERVAL_MS) {
			lastScanTimeMs = System.currentTimeMillis();
			try {
				started = wifiManager.startScan();
			} catch (Exception e) {
				ConnectionLog.error(TAG, e.getMessage());
			}
		}
		
		return started;
	}
	
	/**
     * Only detects connectivity when the supplicant is completed or associated to the provided SSID.
     * When connected, an Internet connection test is started (at most once every 15 seconds).
     * 
     * @param ssid of the wifi to check; null checks the currently connected wifi.
     * @return true if fully connected and associated to the access point.
     */
	public boolean isConnected(String ssid) {
		if (!wifiManager.isWifiEnabled()) return false;
		
		WifiInfo info = wifiManager.getConnectionInfo();
		String wifiSsid = ssid;
		// With a null ssid the SSID is compared with itself, so the check reduces to a non-empty
		// SSID, a non-zero IP and an ASSOCIATED or COMPLETED supplicant. A given ssid is compared
		// as is, without the quote stripping used in isConfigurationExists.
		if (wifiSsid == null && info != null) {
			wifiSsid = info.getSSID();
		}
		boolean valid = info != null
				&& info.getSSID() != null 
				&& info.getSSID().length() > 0
				&& info.getSSID().equals(wifiSsid) 
				&& info.getIpAddress() != 0
				&& (info.getSupplicantState() == SupplicantState.ASSOCIATED || info.getSupplicantState() == SupplicantState.COMPLETED);
		
		if (valid) {
			testInternet();
		}
		
		return valid;
	}
	
	private void testInternet() {
		// Same throttle pattern as startScan with a 15 s window; the callback is registered before
		// each test run.
		if (System.currentTimeMillis() - lastTestTimeMs > 15 * 1000) {
			lastTestTimeMs = System.currentTimeMillis();
			connectivityTester.registerCallback(testCallback);
			ConnectionLog.info(TAG, "testing internet");
			// test id 2 marks the wifi connectivity test
			connectivityTester.testConnection(context, 2);
		}
	}
	
	private static class InternetTestCallback implements AmIOnTester.ConnectionStateListener {

		@Override
		public void onTestAmIOnCallback(AmIOnTester.ConnectionState state, int testId) {
			// Results for other test ids are ignored, and any state other than CONNECTED is
			// reported as DISCONNECTED.
			if (testId == 2) {
				OMConnectivityEvent event = (state == AmIOnTester.ConnectionState.CONNECTED) ? new OMConnectivityEvent(
						ConnectionState.ONLINE, "wifi") : new OMConnectivityEvent(
						ConnectionState.DISCONNECTED, "wifi");

				EventBus.getInstance().broadcastOnMainThread(event);
			}
		}
	}

}
