package app.wifi.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import app.util.Logger2;

import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.OsPluginInitializer;

/**
 * Keeps Wi-Fi scans coming: registers the OS plug-in's Wi-Fi receivers (whose scan results reach
 * the SDK as OMWiFiScanResultEvent) and, when scanning is on, asks for a new scan a fixed time
 * after the last results arrived.
 */
public class WifiScanner {
	private static final String TAG = "OM.WifiScanner";
	static final long SCAN_INTERVAL_MS = 60000;

	private final Context context;
	private final boolean scanOn;
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable scanTask = new Runnable() {
		@Override
		public void run() {
			startScan();
		}
	};

	private final EventSubscriber<OMWiFiScanResultEvent> resultListener = new EventSubscriber<OMWiFiScanResultEvent>() {
		@Override
		public void onEvent(OMWiFiScanResultEvent event) {
			if (scanOn) {
				handler.removeCallbacks(scanTask);
				handler.postDelayed(scanTask, SCAN_INTERVAL_MS);
			}
		}
	};

	public WifiScanner(Context context, boolean scanOn) {
		this.context = context.getApplicationContext();
		this.scanOn = scanOn;
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public void registerEvent() {
		OsPluginInitializer.getInstance(context).registerWifiIntents();
		EventBus.getInstance().subscribe(OMWiFiScanResultEvent.class, resultListener);
	}

	public void unregisterEvent() {
		EventBus.getInstance().unsubscribe(resultListener);
		OsPluginInitializer.getInstance(context).unregisterWifiIntents();
	}

	/** Scans now and then periodically; does nothing when scanning is off. */
	public void startPeriodicWifiScan() {
		if (scanOn) {
			handler.removeCallbacks(scanTask);
			startScan();
		}
	}

	public void removeFutureWifiScans() {
		handler.removeCallbacks(scanTask);
	}

	@SuppressWarnings("deprecation")
	private void startScan() {
		boolean started = false;
		try {
			started = wifiManager.startScan();
		} catch (SecurityException e) {
			Logger2.e(TAG, "startScan: ", e.getMessage());
		}
		Logger2.d(TAG, "startScan: ", started);
		// Retry after the interval when no results come (scan refused or throttled).
		handler.postDelayed(scanTask, SCAN_INTERVAL_MS);
	}
}
