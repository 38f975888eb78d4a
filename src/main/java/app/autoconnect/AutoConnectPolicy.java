package app.autoconnect;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigManager;
import app.core.network.NetworkFetcher;
import app.core.networklist.ActiveNetworkInfo;
import app.core.networklist.NetworkList;
import app.events.EventSubscriber;
import app.network.AppServices;
import app.network.ConnectionException;
import app.network.Profile;
import app.network.ProfileManager;
import app.util.Logger2;
import app.util.StringUtils;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

/**
 * Turns each Wi-Fi scan into the SDK's network list (every network assessed against the network
 * directory), publishes it as OMAvailableNetworksEvent and, while auto-connect is on and not
 * suppressed by the user, lets the geofence priorities (AutoConnectManager) and then the
 * NetworkSelector pick a network to connect to. Built by the facade ConnectionManager; start()
 * runs on a successful provision, stop() on suspend.
 */
class AutoConnectPolicy implements ConnectionMonitor.ScreenStateListener {

    private static final String TAG = "SMCAutoConnectPolicy";

    private final Context context;
    private final ConnectionManager connectionManager;
    private NetworkSelector selector;
    private AutoConnectManager priorityManager;
    private boolean started = false;
    private volatile boolean suppressed = false;
    private volatile boolean screenOn = true;
    private NetworkList networkInfo = new NetworkList(null, null);

    private final EventSubscriber<OMWiFiScanResultEvent> scanListener = new EventSubscriber<OMWiFiScanResultEvent>() {
        @Override
        public void onEvent(OMWiFiScanResultEvent event) {
            onScanResults(event.getNetworkScanList());
        }
    };

    private final EventSubscriber<OMScreenEvent> screenListener = new EventSubscriber<OMScreenEvent>() {
        @Override
        public void onEvent(OMScreenEvent event) {
            NetworkSelector s = selector;
            if (s != null)
                s.onScreenStateChanged(event.isScreenOn());
        }
    };

    AutoConnectPolicy(Context context, ConnectionManager connectionManager) {
        this.context = context;
        this.connectionManager = connectionManager;
    }

    /** Builds the selector and the priority manager and starts listening to scans. */
    synchronized void start() {
        if (started)
            return;
        started = true;
        suppressed = false;
        selector = new NetworkSelector(context, connectionManager, this);
        priorityManager = new AutoConnectManager(context, connectionManager, this);
        EventBus.getInstance().subscribe(OMWiFiScanResultEvent.class, scanListener);
        EventBus.getInstance().subscribe(OMScreenEvent.class, screenListener);
        Logger2.i(TAG, "started");
    }

    synchronized void stop() {
        if (!started)
            return;
        started = false;
        EventBus.getInstance().unsubscribe(scanListener);
        EventBus.getInstance().unsubscribe(screenListener);
        selector.uninitialize();
        priorityManager.onSuspendState();
        priorityManager.cancelDelayTimer();
        selector = null;
        priorityManager = null;
        Logger2.i(TAG, "stopped");
    }

    /** A user connect or disconnect suppresses auto-connect until the policy starts again. */
    void setSuppressed(boolean suppressed) {
        Logger2.i(TAG, "suppressed=", suppressed);
        this.suppressed = suppressed;
    }

    /** The network list of the last scan. */
    synchronized NetworkList getNetworkInfo() {
        return networkInfo;
    }

    /** Auto-connect may start a connection to this network. */
    boolean isAllowed(WifiNetwork network) {
        return network != null && isAutoConnectOn();
    }

    private boolean isAutoConnectOn() {
        return started && !suppressed && screenOn && ConfigManager.getInstance(context).isAutoConnect();
    }

    @Override
    public void onScreenStateChanged(boolean screenOn) {
        this.screenOn = screenOn;
        // A fresh scan lets the selection run with the networks around now.
        if (screenOn)
            EventBus.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0));
    }

    private void onScanResults(List<ScanResult> results) {
        app.connect.ConnectionManager engine = app.connect.ConnectionManager.getInstance(context);
        NetworkFetcher fetcher = NetworkFetcher.getInstance(context);
        WifiNetwork active = fetcher.getActiveNetwork();
        ArrayList<WifiNetwork> cold = new ArrayList<WifiNetwork>();

        for (ScanResult result : results) {
            String ssid = WifiNetwork.stripSsidQuotes(result.SSID);
            if (StringUtils.isNullOrEmpty(ssid))
                continue;
            String security = WifiNetwork.ipass2AndroidWifiEncryption(
                    WifiNetwork.android2ipassWifiEncryption(result.capabilities));
            WifiNetwork network = fetcher.getNetwork(ssid, security);
            network.setBssid(result.BSSID);
            network.setCapabilities(result.capabilities);
            network.setSignal(result.level);
            engine.assessNetwork(network);
            if (network != active && !cold.contains(network))
                cold.add(network);
        }

        ActiveNetworkInfo activeInfo = (active != null) ? fetcher.getActiveNetworkInfo() : null;
        NetworkList list = new NetworkList(activeInfo, cold);
        synchronized (this) {
            networkInfo = list;
        }
        EventBus.getInstance().broadcast(new OMAvailableNetworksEvent(list.clone(), OMAvailableNetworksEvent.UpdateType.ScanCompleted));
        autoConnect(cold);
    }

    /** Priority (geofence) networks first; the selector picks among the rest. */
    private synchronized void autoConnect(List<WifiNetwork> networks) {
        if (networks.isEmpty() || !isAutoConnectOn())
            return;
        if (priorityManager.tryAutoConnect(networks) != 0)
            return;
        Profile profile = null;
        try {
            ProfileManager profiles = AppServices.getSMCPreferenceProfileManager();
            if (profiles != null)
                profile = profiles.getActive();
        } catch (ConnectionException e) {
            Logger2.e(TAG, e.toString());
        }
        selector.selectNetwork(networks, profile, false);
    }
}
