/*
 * Decides for the connection manager whether the active interface is idle enough to switch, and
 * how a measured WiFi result compares with cached cellular quality. Cellular quality comes from
 * latency or throughput tests run through one SpeedTestRunner. Results are stored in qoeCache
 * under currentNetworkType with their start time, and they expire after the profile's cellular
 * cache interval, when a delayed handler message runs the check again. Connectivity, screen and
 * preference-profile events arrive through the EventBus: a cellular connection schedules a check,
 * screen-off defers handler work into pendingWhat, and a profile change rebuilds the monitors and
 * subscriptions. While testRunning is set, no new test is started.
 */
package app.autoconnect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.network.AppServices;
import app.network.ConnectionException;
import app.network.Profile;
import app.network.Profile.ProfileType;
import app.network.Profile.SpeedTestMode;
import app.network.ProfileCapabilities;
import app.network.ProfileManager;
import app.network.QoeRecord;

import app.connectivity.bus.EventBus;
import app.autoconnect.ConnectionController;
import app.connect.ConnectionManager.ConnectionSwitchListener;
import app.connect.ConnectionManager.QoeStatus;
import app.events.EventSubscriber;
import app.connectivity.model.ConnectionState;
import core.util.InterfaceMonitor;
import app.util.Logger2;

import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMConnectivityEvent.ConnectivitySource;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import speedtest.LatencyTestEvent;
import speedtest.SpeedTestRunner;
import speedtest.SpeedTestStats;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * EnvironmentMonitor monitors network environment and provides recommendations
 */
class EnvironmentMonitor implements app.connect.ConnectionManager.QoeHandler, ConnectionSwitchListener {

    private final Context context;

    private final ConnectionManager connectionManager;
    /**
     * Null when the profile has no active interface monitoring or its cellular part is disabled; a
     * null monitor counts as a free interface. It is rebuilt on every profile change.
     */
    private InterfaceMonitor cellularMonitor;
    private InterfaceMonitor wifiMonitor;

    /**
     * One runner serves both latency-only and throughput tests, so starts through it are gated by
     * testRunning.
     */
    private SpeedTestRunner latencyTester;

    /**
     * Set by both start methods; cleared on latency completion, upload completion, failure or
     * cancelTest. While set, starts are skipped and checkActiveInterfaceFreeOrNot reports free.
     */
    private boolean testRunning = false;

    /**
     * Holds one record per cellular type from getMdsNetworkType, each with the test stats and the
     * start time passed in; a newer result for the same type replaces the older one.
     */
    Hashtable<Integer, QoeRecord> qoeCache = new Hashtable<>();

    /**
     * Key for every qoeCache read and write. A result is stored under whatever type is set when it
     * arrives, so this must be set before a test starts or an external result is cached.
     */
    int currentNetworkType;

    /**
     * Null when no profile manager or active profile is available; both QoE comparisons and
     * getSpeedTestMode then return NONE.
     */
    Profile preferenceProfile;

    /**
     * Stored in each cached record, so a record's age and expiry count from when its test started,
     * not when it finished.
     */
    private long testStartTime;

    EnvironmentMonitor(Context context, ConnectionManager connectionManager) {
        this.context = context;
        this.connectionManager = connectionManager;

        // On a ConnectionException preferenceProfile stays null, so no monitors are built and only
        // the profile-change subscriber is registered.
        try {
            ProfileManager prefProfileManager = AppServices.getSMCPreferenceProfileManager();
            if (prefProfileManager != null) {
                preferenceProfile = prefProfileManager.getActive();
            }
        } catch (ConnectionException e) {
            Logger2.w(TAG, "Error in fetching preference profile", e.toString());
        }

        // Must come after the profile load, because both factories read preferenceProfile.
        cellularMonitor = createCellularMonitor();
        wifiMonitor = createWifiMonitor();

        latencyTester = new SpeedTestRunner(this.context, false);

        // The listeners and the handler are built even when they are not subscribed. A later
        // profile change can then subscribe them, and scheduleCellularRecheck can always post to
        // the handler.
        connectivityListener = new ConnectivityListener();
        screenListener = new ScreenListener();

        // handler and handlerThread are static fields, so each construction replaces the pair that
        // every instance posts to.
        handlerThread = new HandlerThread("SMCEnvironment_handler");
        handlerThread.start();
        handler = new MonitorHandler(handlerThread.getLooper());

        // Connectivity and screen events matter only when the profile asks for a test on bearer
        // change.
        if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
            EventBus.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
            EventBus.getInstance().subscribe(OMScreenEvent.class, screenListener);

            // check the network when environment monitor is created
            Network2 network = connectionManager.getActiveNetwork();
            if (network instanceof MobileNetwork) {
                // Either reports a fresh cached record to the connection manager or starts a test.
                // Caching a test result posts a recheck to the handler created above, which is why
                // the handler is set up first.
                checkNetworkQoE((MobileNetwork) network);
            }
        }

        // Subscribe for preference profile change
        EventBus.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceChangeListener());
    }

    /**
     * Returns true whether it starts a test or one is already running. LatencyTestListener later
     * caches the result and clears the flag.
     */
    private boolean startLatencyTest() {
        if (!testRunning) {
            testRunning = true;
            testStartTime = System.currentTimeMillis();
            latencyTester.startLatencyTest(new LatencyTestListener());
            Logger2.i(TAG, "Start auto latency speed test on cellular");
        }

        return true;
    }

    /**
     * This method will check the current active interface is free or not
     */
    public boolean checkActiveInterfaceFreeOrNot() {
        if (testRunning) {
            // if a test is running, report the interface as free
            return true;
        }
        Network2 network = connectionManager.getActiveNetwork();

        if (network instanceof MobileNetwork) {
            MobileNetwork mobNetwork = (MobileNetwork) network;

            // Refreshes the cache key, so the next checkQoEofConnection compares WiFi against this
            // cellular type.
            currentNetworkType = mobNetwork.getMdsNetworkType();

            /*
             * If activeInterface is cellular and installed/selected profile requires active interface monitoring then check
			 * active interface is in use or not
			 */
            if (isCellularInterfaceFree()) {
                // active interface is not in use re-check qoE
                // if profile is always best connected or requires a test on bearer change
                if (preferenceProfile != null) {
                    if (preferenceProfile.getType() == ProfileType.ALWAYS_BEST_CONNECTED
                            || preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
                        // This may start a cellular test, yet the method still returns true, so
                        // the caller may proceed while the test runs.
                        checkNetworkQoE(mobNetwork);
                    }
                }
                return true;
            } else {
                // active interface is in use, keep the current connection
                Logger2.i(TAG, "Active interface is use, will not auto-connect now");
                return false;
            }
        } else if (network instanceof WifiNetwork) {
            // On WiFi only traffic is checked; no QoE test runs here.
            if (isWifiInterfaceFree()) {
                return true;
            } else {
                Logger2.i(TAG, "Active interface in use, will not auto-connect now");
                return false;
            }
        }
        Logger2.i(TAG, "No active network currently");
        // Any network that is neither mobile nor WiFi, including null, counts as free.
        return true;
    }

    /**
     * Compares a WiFi latency-only result with the cached cellular record for currentNetworkType.
     * The profile type picks the rule: always-best-connected compares against cellular, otherwise
     * against the profile's WiFi thresholds.
     */
    @Override
    public QoeStatus checkQoEofConnection(LatencyTestEvent event) {
        if (preferenceProfile == null) {
            return QoeStatus.NONE;
        } else {
            QoeRecord qoe = qoeCache.get(currentNetworkType);
            if (preferenceProfile.getType() == ProfileType.ALWAYS_BEST_CONNECTED) {
                // A zero cached latency is treated like a missing record, so WiFi wins by default.
                if (qoe == null || qoe.getLatency() == 0) {
                    Logger2.i(TAG, "Cellular QoE doesn't exist");
                    return QoeStatus.ABOVE_CELLULAR;
                } else {
                    // Example: cached cellular latency 200 and percentage 80 give a threshold of
                    // 160. A WiFi latency of 150 returns ABOVE_CELLULAR, and 170 returns
                    // LESS_THAN_CELLULAR.
                    float latencyThreshold = qoe.getLatency() * preferenceProfile.getCellularLatencyPercentage() / 100;
                    if (latencyThreshold >= event.getLatency()) {
                        Logger2.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
                        return QoeStatus.ABOVE_CELLULAR;
                    } else {
                        Logger2.i(
                                TAG,
                                String.format(
                                        "Cellular network %d  latency= %.01f has better quality than wifi network latency= %.01f",
                                        currentNetworkType, latencyThreshold, event.getLatency()));
                        return QoeStatus.LESS_THAN_CELLULAR;
                    }
                }
            } else {
                if (preferenceProfile.getIsQoECheckWiFi()) {
                    ProfileCapabilities qoeParam = preferenceProfile.getQoEWiFiParam();
                    // Entered when WiFi latency is at or above the required threshold. A null
                    // parameter set and a WiFi latency below the threshold both take the else
                    // branch and return ABOVE_THRESHOLD.
                    if (qoeParam != null && qoeParam.getLatencyThreshold() <= event.getLatency()) {
                        // Example with a threshold of 100 and WiFi at 120: cellular at 90, or no
                        // usable cellular record, gives LESS_THAN_THRESHOLD, while cellular at 150
                        // gives ABOVE_CELLULAR. WiFi at 80 would have returned ABOVE_THRESHOLD
                        // above.
                        if (qoe == null || qoe.getLatency() == 0 || qoe.getLatency() < event.getLatency()) {
                            Logger2.i(
                                    TAG,
                                    String.format(
                                            "QoE failed on current network because required latency= %d is quality than actual latency= %.01f and current cellular latency",
                                            qoeParam.getLatencyThreshold(), event.getLatency()));
                            return QoeStatus.LESS_THAN_THRESHOLD;
                        } else {
                            Logger2.i(TAG,
                                    "WiFi latency is lower than threshold but it's better than cellular network, switching primary interface to WiFi");
                            return QoeStatus.ABOVE_CELLULAR;
                        }
                    } else {
                        Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                        return QoeStatus.ABOVE_THRESHOLD;
                    }
                } else {
                    return QoeStatus.NONE;
                }
            }
        }
    }

    /**
     * Always-best-connected profiles use the cellular test mode; any other profile type uses the
     * WiFi mode.
     */
    @Override
    public SpeedTestMode getSpeedTestMode() {
        if (preferenceProfile == null) {
            return SpeedTestMode.NONE;
        }

        if (preferenceProfile.getType() == ProfileType.ALWAYS_BEST_CONNECTED) {
            return preferenceProfile.getSpeedTestModeOnCellular();
        } else {
            return preferenceProfile.getSpeedTestModeOnWiFi();
        }
    }

    /**
     * Cancels any running test and clears the flag, so the next check can start a fresh one.
     */
    @Override
    public void notifyConnectionSwitch() {
        cancelTest();
    }

    /**
     * Does nothing when no test is running. Clearing the flag lets the next start call go ahead.
     */
    private void cancelTest() {
        if (testRunning) {
            latencyTester.cancel();
            testRunning = false;
        }
    }

    /*
     * This method will check the cellular interface is in use or not If profile doesn't required AIM enabled then returns true.
	 */
    private boolean isCellularInterfaceFree() {
        // A null monitor means monitoring is off for this interface, which is reported as free.
        if (cellularMonitor != null && cellularMonitor.isActiveInterfaceInUse()) {
            return false;
        }
        return true;
    }

    /*
     * This method will check the wifi interface is in use or not If profile doesn't required AIM enabled then returns true.
	 */
    private boolean isWifiInterfaceFree() {
        if (wifiMonitor != null && wifiMonitor.isActiveInterfaceInUse()) {
            return false;
        }
        return true;
    }

    /*
     * Schedule the next cellular QoE check after the cache interval
     */
    private void scheduleCellularRecheck() {
        // Without the bearer-change flag no recheck is scheduled. Removing the pending message
        // first keeps at most one restart queued, so every cached result pushes the next recheck
        // out by a full interval. Example: an interval of 6 hours becomes 21,600,000 ms.
        if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
            Logger2.i(
                    TAG,
                    String.format("CellularMonitoring will be again performed after %d hours",
                            preferenceProfile.getQoECacheIntervalCellular()));

            handler.removeMessages(MSG_RESTART_MONITORING);
            handler.sendEmptyMessageDelayed(MSG_RESTART_MONITORING,
                    TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular()));
        }
    }

    /**
     * Removes only the connectivity and screen subscribers; messages already queued on the handler
     * stay queued.
     */
    void unsubscribeEvents() {
        EventBus.getInstance().unsubscribe(connectivityListener);
        EventBus.getInstance().unsubscribe(screenListener);
    }

    /*
     * Create cellular active interface Monitor if profile settings as active interface monitor and its enabled or disabled in currently running
     * profile
	 */
    private InterfaceMonitor createCellularMonitor() {
        InterfaceMonitor monitor = null;
        // Returns null unless the profile enables monitoring overall and for cellular. The in and
        // out thresholds come from the profile's cellular settings.
        if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring()) {
            if (preferenceProfile.getAIMForCellular().isEnabled()) {
                // Create InterfaceMonitor object with InSpeedThreshold and
                // OutSpeedThreshold from profile.
                monitor = new InterfaceMonitor(preferenceProfile.getAIMForCellular().getInBytesThreshold(),
                        preferenceProfile.getAIMForCellular().getOutBytesThreshold(), CELLULAR_MONITOR_INTERVAL);
            }
        }
        return monitor;
    }

    /*
     * Create Wifi active interface Monitor if profile settings as active interface monitor and its enabled or disabled in currently running
     * profile
	 */
    private InterfaceMonitor createWifiMonitor() {
        InterfaceMonitor monitor = null;
        // Same rule as the cellular factory, using the profile's WiFi settings.
        if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring()) {
            if (preferenceProfile.getAIMForWiFi().isEnabled()) {
                // Create InterfaceMonitor object with InSpeedThreshold and
                // OutSpeedThreshold from profile.
                monitor = new InterfaceMonitor(preferenceProfile.getAIMForWiFi().getInBytesThreshold(), preferenceProfile
                        .getAIMForWiFi().getOutBytesThreshold(), WIFI_MONITOR_INTERVAL);
            }
        }
        return monitor;
    }

    /**
     * Throughput counterpart of startLatencyTest; CellularSpeedTestListener receives the staged
     * results.
     */
    private boolean startSpeedTest(SpeedTestMode testMode) {
        if (!testRunning) {
            testRunning = true;
            testStartTime = System.currentTimeMillis();
            latencyTester.startTest(new CellularSpeedTestListener(), testMode);
            Logger2.i(TAG, "Start auto speed test on cellular");
        }

        return true;
    }

    /**
     * MINI_TEST and FULL_TEST run throughput tests; every other mode, including NONE and
     * LATENCY_ONLY, falls to the latency test.
     */
    private void runSpeedTest(SpeedTestMode testMode) {
        switch (testMode) {
        case MINI_TEST:
            startSpeedTest(SpeedTestMode.MINI_TEST);
            break;
        case FULL_TEST:
            startSpeedTest(SpeedTestMode.FULL_TEST);
            break;
        default:
            // any other mode runs the latency test
            startLatencyTest();
        }
    }

    /*
     * Reports the cached cellular QoE if it has not expired, otherwise runs a new test on the cellular network
	 */
    private void checkNetworkQoE(MobileNetwork network) {

        // Sets the cache key before anything else, so a test started below stores its result under
        // this network's type.
        currentNetworkType = network.getMdsNetworkType();

        Logger2.d(TAG, String.format("Current mdsNetworkType network %d", currentNetworkType));

        QoeRecord qoe = qoeCache.get(currentNetworkType);

        if (qoe != null) {
            // Example: a record stamped at time T with a 4-hour interval stays valid until T plus
            // 14,400,000 ms; from then on it is dropped and a new test runs.
            long expire = qoe.getTimeStamp() + TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular());
            if (expire > System.currentTimeMillis()) {
                Logger2.i(TAG, "For this network Cellular QoE exist");
                reportCachedQoE(qoe);
                return;
            } else {
                Logger2.i(TAG, "Cellular QoE expired for network %d", currentNetworkType);
                // The stale record is removed before the new test, so comparisons made while the
                // test runs find no cellular record.
                qoeCache.remove(currentNetworkType);
            }
        }

        // qoe is either missing or expired
        runSpeedTest(preferenceProfile.getSpeedTestModeOnCellular());
    }

    /**
     * reportCachedQoE sends a cached record to the connection manager callback that matches what
     * was measured.
     */
    private void reportCachedQoE(QoeRecord qoe) {
        // Throughput stats go to notifyQualityUpdate, and latency-only events go to
        // notifyLatencyUpdate.
        LatencyTestEvent event = qoe.getTestStats();
        if (event instanceof SpeedTestStats) {
            connectionManager.notifyQualityUpdate((SpeedTestStats) event);
        } else {
            connectionManager.notifyLatencyUpdate(event);
        }
    }

    /**
     * Can run several times in one throughput test, once per completed stage, and each call
     * replaces the record and re-arms the recheck.
     */
    private void cacheSpeedTestQoE(SpeedTestStats e) {
        qoeCache.put(currentNetworkType, new QoeRecord(e, testStartTime));
        scheduleCellularRecheck();
    }

    /**
     * Throughput overload: compares latency plus the average download and upload rates. Which
     * overload runs is decided by the argument's declared type.
     */
    @Override
    public QoeStatus checkQoEofConnection(SpeedTestStats e) {
        if (preferenceProfile == null) {
            return QoeStatus.NONE;
        } else {
            if (preferenceProfile.getType() == ProfileType.ALWAYS_BEST_CONNECTED) {
                QoeRecord qoe = qoeCache.get(currentNetworkType);
                double downloadRate = e.getAverageDownloadRate();
                double uploadRate = e.getAverageUploadRate();

                if (qoe != null) {
                    // Example: cached latency 200 with percentage 80 gives 160. WiFi latency 150
                    // with a download rate of 5000 against a cached 4000 returns ABOVE_CELLULAR.
                    // WiFi latency 170 returns LESS_THAN_CELLULAR whatever the rates.
                    float latencyThreshold = qoe.getLatency() * preferenceProfile.getCellularLatencyPercentage() / 100;
                    if (latencyThreshold >= e.getLatency()
                            && (qoe.getDownloadRate() < downloadRate || qoe.getUploadRate() < uploadRate)) {
                        Logger2.i(TAG, "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
                        return QoeStatus.ABOVE_CELLULAR;
                    } else {
                        Logger2.i(TAG, String.format(
                                "Cellular network %d  latency= %.01f, downloadRate= %.01f, uploadRate= %.01f has better quality than" +
                                        "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f", currentNetworkType, latencyThreshold,
                                qoe.getDownloadRate(), qoe.getUploadRate(), e.getLatency(), downloadRate, uploadRate));
                        return QoeStatus.LESS_THAN_CELLULAR;
                    }
                } else {
                    Logger2.i(TAG, "Cellular Network QoE doesn't exist");
                    return QoeStatus.ABOVE_CELLULAR;
                }
            } else {
                if (preferenceProfile.getIsQoECheckWiFi()) {
                    ProfileCapabilities qoeParam = preferenceProfile.getQoEWiFiParam();
                    if (qoeParam != null) {
                        double downloadRate = e.getAverageDownloadRate();
                        // Example: a raw average of 2048 scales to about 2.0 before it is compared
                        // with the profile threshold.
                        downloadRate = downloadRate * 0.000976562; // divided by 1024
                        double uploadRate = e.getAverageUploadRate();
                        uploadRate = uploadRate * 0.000976562; // divided by 1024

                        // WiFi passes when its latency is at or under the threshold and either
                        // scaled rate is above its threshold. Example: threshold latency 100 and
                        // download threshold 1; WiFi latency 90 with scaled download 2.0 returns
                        // ABOVE_THRESHOLD.
                        if (qoeParam.getLatencyThreshold() >= e.getLatency()
                                && (qoeParam.getDownloadSpeedThreshold() < downloadRate || qoeParam.getUploadSpeedThreshold() < uploadRate)) {

                            Logger2.i(TAG, "WiFi Network has better QoE than threshold, switching primary interface to WiFi");

                            return QoeStatus.ABOVE_THRESHOLD;
                        } else {
                            Logger2.i(TAG, String.format(
                                    "QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality " +
                                            "than" +
                                            " actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
                                    Integer.valueOf(qoeParam.getLatencyThreshold()),
                                    Integer.valueOf(qoeParam.getDownloadSpeedThreshold()),
                                    Integer.valueOf(qoeParam.getUploadSpeedThreshold()), e.getLatency(), downloadRate, uploadRate));
                            return QoeStatus.LESS_THAN_THRESHOLD;
                        }
                    } else {
                        // QoE WiFi parameters not set
                        Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                        return QoeStatus.ABOVE_THRESHOLD;
                    }
                } else {
                    return QoeStatus.NONE;
                }
            }
        }
    }

    /**
     * The three completion stages each cache the stats seen so far, so the record is refined stage
     * by stage. The running flag is cleared only at upload completion or on failure.
     */
    private class CellularSpeedTestListener implements SpeedTestRunner.SpeedTestListener {

        @Override
        public void onNotify(SpeedTestStats stats) {
            String type = stats.getState();

            if (type.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                // Early stages cache partial results, so a comparison made mid-test already has a
                // cellular record.
                cacheSpeedTestQoE(stats);
            } else if (type.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                cacheSpeedTestQoE(stats);
            } else if (type.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                testRunning = false;
                Logger2.i(TAG, "Speed test completed");
                cacheSpeedTestQoE(stats);
            } else if (type.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                testRunning = false;
                // A failure caches nothing, so any earlier stage's record stays in qoeCache.
                Logger2.i(TAG, "Speed test failed");
            }
        }
    }

    /**
     * Latency-only runs finish in one step: completion clears the flag and caches, and failure
     * only clears the flag.
     */
    private class LatencyTestListener implements SpeedTestRunner.LatencyResultListener {

        @Override
        public void onNotify(LatencyTestEvent e) {
            String type = e.getState();

            if (type.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                testRunning = false;
                Logger2.i(TAG, "latency Speed test completed");
                cacheLatencyQoE(e);
            } else if (type.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                testRunning = false;
                Logger2.i(TAG, "Speed test failed");
            }
        }
    }

    /**
     * Caches a test that finished outside this class's own runs. The event's start time and the
     * given network's type are set first, because both cache methods read those fields.
     * testRunning is not touched.
     */
    void onSpeedTestComplete(OMSpeedTestCompleteEvent event, MobileNetwork cellularNetwork) {
        testStartTime = event.getStartTime();
        currentNetworkType = cellularNetwork.getMdsNetworkType();

        if (event.getTestMode() == SpeedTestMode.LATENCY_ONLY) {
            // LATENCY_ONLY results are cast to the latency type and cached that way; every other
            // mode is cached as throughput stats.
            cacheLatencyQoE((LatencyTestEvent) event.getSMCSpeedTestStats());
        } else {
            cacheSpeedTestQoE(event.getSMCSpeedTestStats());
        }
    }

    private void cacheLatencyQoE(LatencyTestEvent e) {
        qoeCache.put(currentNetworkType, new QoeRecord(e, testStartTime));
        scheduleCellularRecheck();
    }

    /**
     * Treats CONNECTED and ONLINE as connected; every other state, including null, is not.
     */
    private boolean isConnectedState(ConnectionState state) {
        boolean connected = false;
        if (state == ConnectionState.CONNECTED || state == ConnectionState.ONLINE) {
            connected = true;
            Logger2.d(TAG, "connected");
        }
        return connected;
    }

    private ConnectivityListener connectivityListener;

    /**
     * Reacts only to OS-sourced connectivity changes. A connected mobile network schedules a
     * check, and anything else, such as WiFi or a disconnect, cancels the running test.
     */
    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent> {

        @Override
        public void onEvent(OMConnectivityEvent event) {
            if (event == null)
                return;

            // only OS connectivity updates are handled
            if (event.getSource() == ConnectivitySource.OS) {
                Logger2.i(TAG, "received OS connectivity change event");
                String externalInterface = event.getNetworkType();
                ConnectionState state = event.getConnectionState();
                // The 10000 ms delay posts the check 10 seconds later, on the handler thread.
                if (isConnectedState(state) && AccessTypeUtil.isMobileType(externalInterface)) {
                    // check the cellular network after a delay
                    handler.sendEmptyMessageDelayed(MSG_MON_CELLULAR, 10000);
                } else {
                    // cancel any running test
                    cancelTest();
                }

            }

        }

    }

    /**
     * Reloads the active profile and rebuilds both monitors from it. If the new profile wants
     * bearer-change tests, it subscribes the listeners and checks now; otherwise it tears down
     * subscriptions and pending work.
     */
    private class PreferenceChangeListener extends EventSubscriber<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event) {
            try {
                ProfileManager prefProfileManager = AppServices.getSMCPreferenceProfileManager();
                if (prefProfileManager != null) {
                    preferenceProfile = prefProfileManager.getActive();
                    // The rebuild must follow the assignment above, because both factories read
                    // the new profile.
                    cellularMonitor = createCellularMonitor();
                    wifiMonitor = createWifiMonitor();
                    if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
                        EventBus.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
                        EventBus.getInstance().subscribe(OMScreenEvent.class, screenListener);
                        // check the current network
                        Network2 network = connectionManager.getActiveNetwork();
                        if (network instanceof MobileNetwork) {
                            checkNetworkQoE((MobileNetwork) network);
                        }
                        // Returning here skips the teardown below.
                        return; // exit from here
                    }
                }

                // Reached when there is no profile manager, no active profile, or the
                // bearer-change flag is off.
                Logger2.i(TAG, "Updated profile doesn't required performing cellular QoE ");
                EventBus.getInstance().unsubscribe(connectivityListener);
                EventBus.getInstance().unsubscribe(screenListener);
                handler.removeMessages(MSG_RESTART_MONITORING);
                handler.removeMessages(MSG_MON_CELLULAR);
                // Clears any deferred message, so the next screen-on does not replay work for the
                // old profile.
                pendingWhat = 0;

            } catch (ConnectionException e1) {
                // On failure the previous profile, monitors and subscriptions stay as they were.
                Logger2.w(TAG, "Error in PreferenceProfileChangeReceiver", e1.toString());
            }
        }
    }

    /**
     * Starts true; screen events toggle it, and MonitorHandler defers messages while it is false.
     */
    private boolean monitoringEnabled = true;
    private ScreenListener screenListener;

    /**
     * Disabling only sets the flag, and messages arriving meanwhile are deferred by the handler.
     * Enabling replays the one deferred message at once.
     */
    private void setMonitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
        if (enabled) {
            // execute pending action, if any
            if (pendingWhat != 0) {
                handler.sendEmptyMessage(pendingWhat);
                pendingWhat = 0;
            }
        }
    }

    /**
     * Null events are ignored; screen on enables handler work and screen off disables it.
     */
    private class ScreenListener extends EventSubscriber<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                setMonitoringEnabled(event.isScreenOn());
            }
        }
    }

    /**
     * Both values are nonzero because pendingWhat uses 0 to mean nothing is deferred.
     */
    private static final int MSG_RESTART_MONITORING = 1;
    private static final int MSG_MON_CELLULAR = 2;

    /**
     * Passed to InterfaceMonitor as its third constructor argument.
     */
    private static final int CELLULAR_MONITOR_INTERVAL = 3000;
    private static final int WIFI_MONITOR_INTERVAL = 3000;

    private final static String TAG = "SMCEnvironmentMonitor";

    private static MonitorHandler handler;
    private static HandlerThread handlerThread;
    /**
     * Holds a single deferred message code. A later deferral overwrites an earlier one, and it is
     * reset to 0 when replayed or on profile teardown.
     */
    private static int pendingWhat;

    /**
     * Runs on handlerThread's looper, so checks and test starts triggered by messages happen off
     * the thread that posted them.
     */
    private class MonitorHandler extends Handler {

        MonitorHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Work is deferred while the screen is off or the cellular interface carries traffic.
            // Deferred work is replayed only by the next screen-on event.
            if (!monitoringEnabled || !isCellularInterfaceFree()) {
                pendingWhat = msg.what;
                return;
            }

            switch (msg.what) {
            case MSG_RESTART_MONITORING:
            // Both message kinds run the same check: report a fresh cached record or start a new
            // test.
            case MSG_MON_CELLULAR:
                Network2 network = connectionManager.getActiveNetwork();
                if (network != null && (network instanceof MobileNetwork)) {
                    checkNetworkQoE((MobileNetwork) network);
                }
                break;
            default:
                Logger2.e(TAG, "received:", msg.what);
                break;
            }
        }
    }

}
