/*
 * Drives Wi-Fi quality checks. EventBus events for connection progress, RSSI, profile change and,
 * below SDK 24, screen state update shared fields and post numbered messages to a HandlerThread:
 * 1, 2 and 3 start full, mini and latency tests, and 10 rechecks RSSI before disconnecting. Test
 * listeners either disconnect from a network that misses the active profile's QoE thresholds or
 * post the next test after the profile's interval. Tests held back wait in deferredTestWhat until
 * CONNECTIVITY_CHECK_PASSED, and delayed ones are kept in pendingTestIds so disconnect or suspend
 * can remove them.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.network.AppServices;
import app.network.ConnectionException;
import app.network.Profile;
import app.network.Profile.SpeedTestMode;
import app.network.ProfileCapabilities;
import app.network.ProfileManager;
import app.autoconnect.ConnectionManager;
import app.autoconnect.Network2;
import app.autoconnect.WifiNetwork;
import speedtest.LatencyTestEvent;
import speedtest.SpeedTestRunner;
import speedtest.SpeedTestStats;
import app.connectivity.bus.EventBus;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.connectivity.model.NetworkType;
import app.connect.ConnectionManager.SwitchAction;
import app.events.EventSubscriber;
import app.core.util.AndroidUtils;
import core.util.InterfaceMonitor;
import app.util.Logger2;
import com.sollevel.aid.AidRecordManager;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Controller class of the SmartConnect model,
 * responsible for running speed test on the network
 * 
 * It also take care of Screen on/off and other events like
 * RSSI and trigger the latency testing and throughput testing
 * based on some criteria.
 */
public class SmcController {

	/**
	 * Created on the first getInstance call; the static handler thread, handler and pending list
	 * below are assigned in the constructor.
	 */
	private static SmcController instance;

	private final ConnectionManager networkManager;
	private final SpeedTestRunner speedTester;
	private ConnectionMode connectionMode;
	private static HandlerThread handlerThread;
	private static ControllerHandler handler;
	private ScreenListener screenListener;
	private ConnectionProgressListener connectionProgressListener;
	private ProfileChangeListener profileChangeListener;
	private RssiListener rssiListener;

	/**
	 * Codes of delayed test messages recorded by addPendingTest, so cancelPendingTests can remove
	 * them from the handler; every access holds pendingLock.
	 */
	private static ArrayList<Integer> pendingTestIds;

	private WifiNetwork currentNetwork;
	private InterfaceMonitor interfaceMonitor;

	private Profile profile;
	/**
	 * Set when a latency or speed test starts and cleared by its listener or by onDisconnected;
	 * while true, start requests are ignored and a profile change posts no test.
	 */
	private boolean speedTestRunning = false;
	/**
	 * True while a delayed message 10 is expected; it also makes shouldRunTest push tests back by
	 * a minute.
	 */
	private boolean disconnectScheduled = false;
	/**
	 * Starts true and only ScreenListener changes it, which is subscribed only below SDK 24, so
	 * from SDK 24 on, tests are never held back for screen state.
	 */
	private boolean screenOn = true;
	/**
	 * Last RSSI from an OMWiFiRssiEvent; 0 until the first event arrives.
	 */
	private int rssi = 0;
	private final Context context;
	private static final Object pendingLock = new Object();
	/**
	 * Message code of a test held back by shouldRunTest, or 0 for none; resent on
	 * CONNECTIVITY_CHECK_PASSED and cleared by test callbacks and onDisconnected.
	 */
	private static int deferredTestWhat=0;
	/**
	 * Time of the last testConnectivity call made here; the starting 0 makes the first checks in
	 * shouldRunTest and onScreenChanged fire at once.
	 */
	private long lastConnectivityTestTime = 0;

	private SmcController(Context context, ConnectionManager networkManager) {
		this.context = context;
		this.speedTester = new SpeedTestRunner (context, false);
		this.networkManager = networkManager;
		
		connectionMode = ConnectionMode.USER_CONN;

		screenListener = new ScreenListener();
		connectionProgressListener = new ConnectionProgressListener();
		rssiListener = new RssiListener();
		profileChangeListener = new ProfileChangeListener();
		pendingTestIds = new ArrayList<Integer>();

		handlerThread = new HandlerThread("SMCController_handler");
		handlerThread.start();
		// Test and RSSI-check messages are handled one at a time on this thread's looper.
		handler = new ControllerHandler(handlerThread.getLooper());
		try {
			ProfileManager prefProfileManager = AppServices
					.getSMCPreferenceProfileManager();
			if (prefProfileManager != null) {
				profile = prefProfileManager.getActive();
			}
		} catch (ConnectionException exp) {
			exp.printStackTrace();
		}
		// Reads the profile loaded just above; with no profile or monitoring disabled this is
		// null, and a low RSSI then always takes the delayed disconnect path.
		interfaceMonitor = createInterfaceMonitor();

		AidRecordManager.getInstance().initialize(context);

		EventBus.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeListener);
		EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressListener);
		// Screen events are subscribed only below SDK 24, the same cut-off at which
		// scheduleConnectivityCheck starts scheduling its job.
		if (AndroidUtils.getAndroidSdkVersion() < 24)
			EventBus.getInstance().subscribe(OMScreenEvent.class, screenListener);
		EventBus.getInstance().subscribe(OMWiFiRssiEvent.class, rssiListener);
		
		scheduleConnectivityCheck();
	}

	/**
	 * Only the first call builds the controller; later calls ignore both arguments and return the
	 * same instance.
	 */
	public static SmcController getInstance(Context context,
			ConnectionManager networkManager) {
		if (instance == null)
			instance = new SmcController(context, networkManager);
		return instance;
	}

	/**
	 * Re-subscribes the two listeners removed by onSuspendState and rebuilds the interface monitor
	 * from the current profile; the connection-progress and screen listeners stay subscribed
	 * throughout.
	 */
	public void onResumeState() {
		EventBus.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeListener);
		EventBus.getInstance().subscribe(OMWiFiRssiEvent.class, rssiListener);
		interfaceMonitor = createInterfaceMonitor();
	}

	/**
	 * Removes recorded delayed tests and stops profile and RSSI handling until onResumeState; a
	 * queued message 10 is not removed here.
	 */
	public void onSuspendState() {
		cancelPendingTests();
		EventBus.getInstance().unsubscribe(profileChangeListener);
		EventBus.getInstance().unsubscribe(rssiListener);
		interfaceMonitor = null;
	}

	private class ScreenListener extends EventSubscriber<OMScreenEvent> {
		@Override
		public void onEvent(final OMScreenEvent screenEvent) {
			if (screenEvent != null)
				onScreenChanged(screenEvent.isScreenOn());
		}
	}

	private class RssiListener extends EventSubscriber<OMWiFiRssiEvent> {
		@Override
		public void onEvent(final OMWiFiRssiEvent event) {
			onRssiChanged(event.getRssi());
		}
	}

	/**
	 * Reloads the profile and monitor, then posts a mini test, with its connectivity check, if the
	 * new profile enables Wi-Fi QoE, no test is running and the active network is Wi-Fi.
	 */
	private class ProfileChangeListener extends
	EventSubscriber<OMPreferenceProfileChangeEvent> {
		@Override
		public void onEvent(final OMPreferenceProfileChangeEvent event) {
			try {
				Logger2.w("SMCController", "Preference profile is changed");
				ProfileManager prefProfileManager = AppServices
						.getSMCPreferenceProfileManager();
				if (prefProfileManager != null) {
					profile = prefProfileManager.getActive();
					interfaceMonitor = createInterfaceMonitor();
					// trigger qoe test on preference profile change
					Network2 currentNetworkIssued = networkManager
							.getActiveNetwork();
					if (profile != null
							&& profile.getIsQoECheckWiFi()
							&& !speedTestRunning
							&& currentNetworkIssued != null
							&& currentNetworkIssued instanceof WifiNetwork) {
						// start mini speed test
						handler.sendEmptyMessage(2);
					}
				}
			} catch (ConnectionException exp) {
				Logger2.e("SMCController",
						"PreferenceProfileChangeReceiver exception ",
						exp.toString());
			}
		}
	}

	/**
	 * Runs as message 10 after the profile's lag time and rechecks the latest rssi, so a recovery
	 * during the wait keeps the network; example: threshold -80, rssi -70 now logs and does
	 * nothing.
	 */
	private void disconnectIfRssiLow() {
		disconnectScheduled = false;
		// disconnect if the RSSI is still below the threshold of the profile
		if (profile != null && rssi < profile.getDefaultDisconnectRSSIThreshold()) {
			try {
				WifiNetwork network = currentNetwork;
				if (network != null) {
					Logger2.w("SMCController", String.format("Disconnecting from %s because RSSI is low", network.getSsid()));
					// Passes reason 23 here, against 24 for the immediate disconnect in
					// onRssiChanged.
					networkManager.switchNetwork(SwitchAction.NONE, new Integer(23));
				}
			} catch (ConnectionException exp) {
				Logger2.e("SMCController", exp.toString());
			}
		} else {
			Logger2.i("SMCController",String.format("RSSI is above than threshold currently = %d",rssi));
		}
	}

	/**
	 * Resets per-connection state: removes the delayed RSSI check and recorded tests, forgets the
	 * deferred test and the network, and cancels a test still running on the speed tester.
	 */
	private void onDisconnected() {
		if (disconnectScheduled) {
			handler.removeMessages(10);
			disconnectScheduled = false;
		}
		cancelPendingTests();
		deferredTestWhat = 0;
		currentNetwork = null;
		if (speedTestRunning) {
			speedTestRunning = false;
			Logger2.i("SMCController", "Received disconnect event in between Speed test");
			speedTester.cancel();
		}
	}

	/**
	 * removeMessages drops every queued message with each recorded code, including shouldRunTest
	 * retries with the same code; unrecorded codes such as 10 stay queued.
	 */
	private void cancelPendingTests() {
		synchronized (pendingLock) {
			for (Integer id : pendingTestIds) {
				handler.removeMessages(id);
			}
			pendingTestIds.clear();
		}
	}

	/**
	 * Returns null unless the profile enables active interface monitoring and its Wi-Fi AIM
	 * setting; callers treat null as an idle interface.
	 */
	private InterfaceMonitor createInterfaceMonitor() {
		InterfaceMonitor result = null;
		if (profile != null && profile.getIsActiveInterfaceMonitoring()&& profile.getAIMForWiFi().isEnabled()) {
			result = new InterfaceMonitor(profile.getAIMForWiFi().getInBytesThreshold(),
							profile.getAIMForWiFi().getOutBytesThreshold(),
							3000L);
		}
		return result;
	}

	/**
	 * Does nothing while a test runs or no Wi-Fi network is recorded; the flag is raised before
	 * the start call and cleared by LatencyTestListener or onDisconnected.
	 */
	private void startLatencyTest(){
		if(speedTestRunning == false) {
			if(currentNetwork != null) {
				speedTestRunning = true;
				speedTester.startLatencyTest(new LatencyTestListener());
			}
		}
	}

	/**
	 * Clears deferredTestWhat on every notification; completion judges the latency, failure clears
	 * the running flag and asks the connection manager to test connectivity, and other states
	 * leave the flag set.
	 */
	private class LatencyTestListener implements SpeedTestRunner.LatencyResultListener{

		@Override
		public void onNotify(LatencyTestEvent event) {
			deferredTestWhat = 0;
			String notificationType = event.getState();
			if ( notificationType.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
			{
				speedTestRunning = false;
				Logger2.i("SMCController","latency Speed test completed");
				handleLatencyTestResult(event);
			} else if (notificationType.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
			{
				speedTestRunning = false;
				Logger2.i("SMCController","Speed test failed, check connectivity");
				networkManager.testConnectivity();
			}
		}

	}

	/**
	 * Same guards as startLatencyTest; the mode comes from the handler message, FULL_TEST for 1
	 * and MINI_TEST for 2.
	 */
	private void startSpeedTest(SpeedTestMode mode) {
		if(speedTestRunning == false) {
			if(currentNetwork != null) {
				speedTestRunning = true;
				speedTester.startTest(new SpeedTestListener(), mode);
			}
		}
	}

	/**
	 * A failed run that still measured latency above 0 is judged with false, so
	 * handleSpeedTestResult applies its average-RTT rule; a failure without latency is only
	 * logged.
	 */
	private class SpeedTestListener implements SpeedTestRunner.SpeedTestListener{
		@Override
		public void onNotify(SpeedTestStats speedTestStats) {
			String notificationType = speedTestStats.getState();
			deferredTestWhat =0;
			if ( notificationType.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED"))
			{
				speedTestRunning = false;
				Logger2.i("SMCController","Speed test completed");
				handleSpeedTestResult(speedTestStats, true);
			} else if (notificationType.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
			{
				speedTestRunning = false;
				if (speedTestStats.getLatency() > 0) {
					handleSpeedTestResult(speedTestStats, false);
				} else {
					Logger2.i("SMCController","Speed test failed");
				}
			}
		}
	}

	/**
	 * Below the threshold on a known network, disconnects at once (reason 24) if the monitor
	 * reports traffic, else posts message 10 after the lag seconds; any other reading removes that
	 * message. Example: threshold -80, lag 10, rssi -85, idle interface posts message 10 for 10000
	 * ms.
	 */
	private void onRssiChanged(int rssi) {
		this.rssi = rssi;
		if (profile == null) {
			return;
		}
		if (rssi < profile.getDefaultDisconnectRSSIThreshold() && currentNetwork != null) {
			try {
				if (interfaceMonitor != null && interfaceMonitor.isActiveInterfaceInUse()) {
					Logger2.w("SMCController", String.format("Disconnecting from %s because RSSI is low", currentNetwork.getSsid()));
					networkManager.switchNetwork(SwitchAction.NONE, new Integer(24));
				} else {
					disconnectScheduled = true;
					// Each low reading posts another message 10 without removing an earlier one.
					handler.sendEmptyMessageDelayed(10, TimeUnit.SECONDS.toMillis(profile.getDefaultRSSIDisconnectLagTime()));
				}
			} catch (ConnectionException exp) {
				Logger2.e("SMCController", exp.toString());
			}
		} else if (disconnectScheduled) {
			disconnectScheduled = false;
			handler.removeMessages(10);
		}
	}

	private class ControllerHandler extends Handler
	{
		ControllerHandler(Looper looper)
		{
			super(looper);
		}
		/**
		 * Gates a test in order: screen off stores the code; a connectivity check older than
		 * 300000 ms is refreshed and the code stored for replay on CONNECTIVITY_CHECK_PASSED; a
		 * busy interface or expected RSSI disconnect reposts the code after 60000 ms.
		 */
		private boolean shouldRunTest(Message msg, boolean connectivityCheckNeeded) {
			// don't perform any check if its not complying with screen status or rotuer needs to login etc
			if (screenOn == false)
			{
				deferredTestWhat = msg.what;
				return false;
			}
			// Example: last check at 0, a message at 400000 calls testConnectivity and defers; at
			// 200000 it goes on to the busy check.
			if (connectivityCheckNeeded && System.currentTimeMillis() > (lastConnectivityTestTime + 300000L)) {
				Logger2.i("SMCController", "testConnectivity before running speed test");
				networkManager.testConnectivity();
				lastConnectivityTestTime = System.currentTimeMillis();
				deferredTestWhat = msg.what;
				return false;
			}
			if ((interfaceMonitor != null && interfaceMonitor.isActiveInterfaceInUse()) || disconnectScheduled) {
				// This retry is not recorded in pendingTestIds.
				handler.sendEmptyMessageDelayed(msg.what, 60000L);
				Logger2.i("SMCController","Active interface is busy defer Speed Test for time being");
				return false;
			}
			return true;
		}

		@Override
		public void handleMessage(Message msg) {
			// Stays true except for a mini test carrying a Boolean, as onConnected sends with
			// false.
			boolean connectivityCheckNeeded = true;
			switch (msg.what)
			{
				case 1: // full speed test
					if (shouldRunTest(msg, connectivityCheckNeeded)) {
						Logger2.i("SMCController","Start full Speed Test");
						startSpeedTest(SpeedTestMode.FULL_TEST);
					}
					break;
				case 2: // mini speed test
					if(msg.obj != null && msg.obj instanceof Boolean) {
						connectivityCheckNeeded = (Boolean)msg.obj;
					}
					if (shouldRunTest(msg, connectivityCheckNeeded)) {
						Logger2.i("SMCController","Start mini Speed Test");
						startSpeedTest(SpeedTestMode.MINI_TEST);
					}
					break;
				case 3: // latency test
					if (shouldRunTest(msg, connectivityCheckNeeded)) {
						Logger2.i("SMCController","Start latency Speed Test");
						startLatencyTest();
					}
					break;
				case 10: // delayed RSSI disconnect check
					Logger2.i("SMCController", "checking for RSSI above than threshold or not");
					disconnectIfRssiLow();
					// falls through so the message is also logged
				default:
					Logger2.e("SMCController", "received:", msg.what);
					break;

			}

		}
	}

	/**
	 * On screen-on, tests connectivity if the last check was over 120000 ms ago; a test deferred
	 * while the screen was off is resent when a CONNECTIVITY_CHECK_PASSED event arrives.
	 */
	private void onScreenChanged(boolean screenOn) {
		this.screenOn = screenOn;
		if (screenOn) {
			// check if we need to test connectivity
			if (System.currentTimeMillis() > (lastConnectivityTestTime + 120000L)) {
				Logger2.i("SMCController", "testConnectivity onScreenEvent when time elapsed");
				networkManager.testConnectivity();
				lastConnectivityTestTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Records the new Wi-Fi network and, for managed networks, queues a mini test with obj false
	 * so shouldRunTest skips its connectivity check; a non-Wi-Fi connection leaves currentNetwork
	 * and connectionMode unchanged.
	 */
	private void onConnected(OMConnectionProgressEvent event) {
		Logger2.i("SMCController","Received connected event");
		Network2 actNetwork = networkManager.getActiveNetwork();

		if(actNetwork != null && actNetwork instanceof WifiNetwork) {
			currentNetwork = (WifiNetwork) actNetwork;

			if(currentNetwork.isIpassNetwork() || currentNetwork.getManagedQoEFlag()) {
				// start mini speed test without a connectivity check
				Message msg = new Message();
				msg.what = 2;
				msg.obj = false;
				handler.sendMessage(msg);
			} else
				Logger2.i("SMCController","Don't perform Speed test, current network is not managed network");
			connectionMode = event.getConnectionMode();
		}

	}

	/**
	 * Verifies if the qoe check can be run on the given network
	 * This network will not run qoe check when
	 * 1. The network is not auto connect or it is not managed qoe enabled network.
	 * 2. The network is user initiated, preferred (but not managed network with qoe)
	 * @param wnetwork
	 * 		The WiFi network on which qoe check is requested
	 * @param connMode
	 * 		The mode in which the network was connected
	 * @return <code>true</code> if qoe check should run on the network
	 */
	static boolean shouldRunQoeCheck(WifiNetwork wnetwork, ConnectionMode connMode) {
		boolean result = true;
		// Example: an auto-connectable, non-preferred network in a mode other than USER_CONN
		// passes, the same network in USER_CONN does not, and a null network returns true;
		// connectionMode starts as USER_CONN until onConnected sets it.
		if(wnetwork != null 
				&& ((!wnetwork.isAutoConnectable() && !wnetwork.getManagedQoEFlag())
				|| (connMode == ConnectionMode.USER_CONN) || (wnetwork.getPreferredFlag() && !wnetwork.getManagedQoEFlag()))){
			result = false;
			Logger2.i("SMCController",String.format("Don't perform QoE check because current network is user initiated or preferred network, having managed = %b",
							wnetwork.getManagedQoEFlag()));
		}
		return result;
	}

	/**
	 * Refreshes currentNetwork from the active network and, when QoE applies, disconnects with
	 * reason 21 on failure or queues the profile's test mode after its interval on a pass.
	 */
	private void handleSpeedTestResult(SpeedTestStats stats, boolean isUploadCompleted) {
		Network2 actNetwork = networkManager.getActiveNetwork();
		if (actNetwork != null && actNetwork instanceof WifiNetwork) {
			currentNetwork = (WifiNetwork) actNetwork;
			if (shouldRunQoeCheck(currentNetwork, connectionMode) == false) {
				return;
			}
			try {
				Logger2.i("SMCController", "Speed test stats ::", stats.toString());
				if (profile != null) {
					ProfileCapabilities requireParam = profile.getQoEWiFiParam();
					if (profile.getIsQoECheckWiFi() && requireParam != null) {
						// Scales the tester's rates by about 1/1024 before comparing with
						// thresholds; example: an average of 2048 gives about 2.0.
						final double CONVERSION_FACTOR = 0.000976562;
						double downloadRate = stats.getAverageDownloadRate()* CONVERSION_FACTOR;
						double uploadRate = stats.getAverageUploadRate()* CONVERSION_FACTOR;
						// Only a failed run applies this average-RTT rule, disconnecting when the
						// threshold is at or below the average, e.g. threshold 100 against average
						// 150; a completed run goes to the check below.
						if((isUploadCompleted == false) && requireParam.getLatencyThreshold() <= stats.getAverageRttTime()){
							Logger2.i("SMCController",
									String.format("QoE failed on current network because required latency= %d is better quality than actual average latency= %.01f disconnecting from network=%s", requireParam.getLatencyThreshold(), stats.getAverageRttTime(), ((currentNetwork != null) ? currentNetwork.getSsid() : "")));
							networkManager.disconnect(currentNetwork, true, new Integer(21));
						} else if (stats.getLatency() <= requireParam.getLatencyThreshold()
							&& (downloadRate >= requireParam.getDownloadSpeedThreshold() || uploadRate >= requireParam.getUploadSpeedThreshold())) {
							Logger2.i("SMCController","Current network pass QoE threshold");
							// An interval of 0 or less stops periodic retesting after a pass.
							if (profile.getQoECheckIntervalWiFi() > 0 ) {
								switch (profile.getSpeedTestModeOnWiFi()) {
									case LATENCY_ONLY:
										addPendingTest(3);
										handler.sendEmptyMessageDelayed(3, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
										break;
									case MINI_TEST:
										addPendingTest(2);
										handler.sendEmptyMessageDelayed(2, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
										break;
									case FULL_TEST:
										addPendingTest(1);
										handler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
										break;
									default:
										Logger2.w("SMCController","Unknown Speed test mode");
										break;
								}
							}
						} else {
							Logger2.i("SMCController", String.format("QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f disconnecting from network= %s",
											requireParam.getLatencyThreshold(), requireParam.getDownloadSpeedThreshold(), requireParam.getUploadSpeedThreshold(), stats.getLatency(), downloadRate, uploadRate, ((currentNetwork != null) ? currentNetwork.getSsid() : "")));
							networkManager.disconnect(currentNetwork, true, new Integer(21));
						}
					} else {
						Logger2.i("SMCController","QoE check is not enabled for this preference profile or this network");
					}
				} else {
					Logger2.w("SMCController","Preference profile doesn't exist");
				}
			} catch (ConnectionException exp) {
				Logger2.w("SMCController",exp.toString());
			}
		}
	}

	/**
	 * Passes when latency is at or below the threshold, or whenever the screen is off, then queues
	 * another latency test after the interval; otherwise disconnects with reason 21.
	 */
	private void handleLatencyTestResult(LatencyTestEvent latencyEvent) {
		Network2 actNetwork = networkManager.getActiveNetwork();
		if(actNetwork != null && actNetwork instanceof WifiNetwork) {
			currentNetwork = (WifiNetwork) actNetwork;
			if (shouldRunQoeCheck(currentNetwork, connectionMode) == false) {
				return;
			}
			try {
				Logger2.i("SMCController", "Latency Speed test stats ::",Float.toString(latencyEvent.getLatency()));
				if (profile != null) {
					ProfileCapabilities requireParam = profile.getQoEWiFiParam();
					if (profile.getIsQoECheckWiFi() && requireParam != null) {
							if ( !(screenOn) || profile.getQoEWiFiParam()
										.getLatencyThreshold() >= latencyEvent.getLatency()) {
								Logger2.i("SMCController","Current network pass QoE threshold or screen off");
								if (profile.getQoECheckIntervalWiFi() > 0) {
									addPendingTest(3);
									handler.sendEmptyMessageDelayed(3, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
								}
							} else {
								Logger2.i("SMCController", String.format("QoE failed on current network because required latency= %d is better quality than actual latency= %.01f disconnecting from network=%s", requireParam.getLatencyThreshold(), latencyEvent.getLatency(), ((currentNetwork != null) ? currentNetwork.getSsid() : "")));
								networkManager.disconnect(currentNetwork, true, new Integer(21));
							}
					} else {
						Logger2.i("SMCController","QoE check is not enabled for this preference profile");
					}
				} else {
					Logger2.w("SMCController","Preference profile doesn't exist");
				}
			} catch (ConnectionException exp) {
				Logger2.w("SMCController",exp.toString());
			}
		}
	}

	/**
	 * Codes leave the list only through cancelPendingTests, so it keeps codes whose messages
	 * already ran, duplicates included.
	 */
	private void addPendingTest(int testId) {
		synchronized (pendingLock) {
			pendingTestIds.add(new Integer(testId));
		}
	}

	/**
	 * Only Wi-Fi events count: CONNECTED starts tracking, DISCONNECTED, RE_LOGIN and
	 * CONNECTED_WALLED reset state, and CONNECTIVITY_CHECK_PASSED replays a deferred test once and
	 * clears its code.
	 */
	private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent> {

        @Override
        public void onEvent(final OMConnectionProgressEvent event) {
            Logger2.d("SMCController", "OMConnectionProgressEvent " + event.getStatus().toString());
            if (event.getNetworkType() == NetworkType.WIFI){
				if (event.getStatus() == ConnectionStatus.CONNECTED) {
					onConnected(event);
				} else if (event.getStatus() == ConnectionStatus.DISCONNECTED || event.getStatus() == ConnectionStatus.RE_LOGIN || event.getStatus() == ConnectionStatus.CONNECTED_WALLED) {
					onDisconnected();
				} else if (event.getStatus() == ConnectionStatus.CONNECTIVITY_CHECK_PASSED && deferredTestWhat != 0){
					handler.sendEmptyMessage(deferredTestWhat);
					deferredTestWhat = 0;
				}
			}
        }
	}

	/**
	 * Schedule connectivity check to get internet state even app is not running
	 * */
	void scheduleConnectivityCheck(){
		// Job 101 persists across reboots and repeats every 420000 ms, with a 180000 ms flex
		// window at the end of each period; scheduling the same ID again replaces the earlier job,
		// so repeated calls do not stack.
		if (AndroidUtils.getAndroidSdkVersion() >= 24) {
			ComponentName serviceComponent = new ComponentName(context, ConnectivityCheckService.class);
			JobInfo.Builder builder = new JobInfo.Builder(101, serviceComponent);
			builder.setPersisted(true);
			builder.setRequiresCharging(false);

			if (AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
				builder.setPeriodic(420000L, 180000L);
			} else {
				builder.setPeriodic(420000L);
			}
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
				Logger2.e("SMCController", "Fail to Schedule Connectivity Check job!");
			}
			else {
				Logger2.i("SMCController", "Connectivity Check job scheduled!");
			}
		}
	}
}
