/*
 * Plays the Android side for the tests. It starts a stub HTTP server on the app's configured port,
 * feeds scan results through the shadow WifiManager and a broadcast, drives the engine's Wi-Fi
 * state machine with link events, and grants a network through ConnectivityManager callbacks. As
 * the UI's status listener it records each Wi-Fi status as "state/mode" in statuses, which
 * waitForStatus polls. start must run before the other instance methods, since it creates stub and
 * registers the listener; stop undoes both. Every wait goes through waitFor, which pumps all
 * loopers between checks.
 */
package app.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import app.activation.ActivationType;
import app.autoconnect.ConnectionManager;
import app.autoconnect.Network2;
import app.autoconnect.WifiNetwork;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.core.network.NetworkFetcher;
import app.events.EventSubscriber;
import app.preferences.ProvisionManager;
import app.preferences.ProvisionStatus;
import com.pridevo.unifi.R;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import stub.StubServer;

/**
 * Plays the OS for the AppServices tests (scan results, the Wi-Fi link, the granted transport) and
 * records the Wi-Fi statuses the UI's ConnectionStatusListener gets. The SDK's singletons keep the
 * first Application of a JVM, so each test class holds one test (surefire forks per class).
 */
class SdkPlayer implements ConnectionManager.ConnectionStatusListener {
    /**
     * CONNECTING, CONNECTED and DISCONNECTED are status states and AUTO_CONN is a mode; the tests
     * use mode 2 for user connections.
     */
    static final int CONNECTING = 101, CONNECTED = 111, DISCONNECTED = 112, AUTO_CONN = 3;

    final Application context = RuntimeEnvironment.getApplication();
    /** Wi-Fi statuses as "status/mode". */
    final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null until start has run.
     */
    StubServer stub;

    /** The app's start has run AppServices.initialize; the UI registers its status listener. */
    void start() throws Exception {
        // The port comes from the app's own resource, so the SDK's requests reach this server.
        stub = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
        // Fine location is granted first, since Android returns scan results only to apps that
        // hold it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500000a;
        dhcp.gateway = 0x0100000a;
        // The DHCP values are in place before initialize, so the engine reads them from the start.
        shadowOf(wifi()).setDhcpInfo(dhcp);
        AppServices.initialize(context.getString(R.string.i_pass_sdk_key), context);
        // Registered after initialize, on the manager that initialize set up.
        AppServices.getConnectionManager().registerConnectionStatusListener(this);
    }

    /** As an activation of the travel account: its credentials are stored, then its profile is provisioned. */
    void activated(String password) {
        CredentialStore.getInstance(context).setCredentials("", "traveler", "mail.example", true);
        CredentialStore.getInstance(context).setPassword(password);
        AppSettings.getInstance(context).setActivatedState(2);
        // Announces a completed, successful provision on the bus, so subscribers act as after a
        // real activation without any server exchange.
        EventBus.getInstance().broadcast(new OMProvisionEvent(ProvisionStatus.OperationState.PROVISION_COMPLETED,
                ProvisionStatus.Result.SUCCESS, false, true));
    }

    void stop() throws Exception {
        AppServices.getConnectionManager().removeConnectionListener(this);
        stub.stop();
    }

    @Override
    public void onConnectionStatusChanged(int state, int code, Network2 network, int mode, int trigger, Object extra) {
        // Non-Wi-Fi networks are ignored; state 111 in mode 2 is stored as "111/2".
        if (network instanceof WifiNetwork) statuses.add(state + "/" + mode);
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** A saved Wi-Fi configuration: the network is known to the device. */
    void configure(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Android stores a plain SSID in WifiConfiguration wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        // No key management makes this an open network, matching the SECURITY_OPEN lookups below.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi().addNetwork(config);
    }

    void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // The BSSID ends with the result's index, for example :00 for the first SSID and :01
            // for the second.
            r.BSSID = "00:11:22:33:44:0" + results.size();
            // A capabilities string with no security flag marks an open network.
            r.capabilities = "[ESS]";
            r.level = -50;
            results.add(r);
        }
        // Each call replaces the earlier results; the broadcast then tells receivers to read them,
        // and idle(4) lets them run.
        shadowOf(wifi()).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(4);
    }

    /** Once the engine associates: the link comes up and the Wi-Fi transport is granted. */
    void linkUp(String ssid) throws Exception {
        final app.connect.ConnectionManager engine = app.connect.ConnectionManager.getInstance(context);
        // Waits until the engine has begun connecting, so the link events arrive only after it has
        // started the connection.
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.isWifiConnecting(); } });
        app.wifi.connection.WifiNetwork network = internal(ssid);
        // Connecting, then connected, in the order a real link reports them.
        engine.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(network));
        engine.getWifiSM().onWifiLinkNotification(new LinkConnectedEvent(network));
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the engine has registered a network callback, then calls onAvailable on
        // every registered callback to grant the Wi-Fi transport.
        waitFor(new Callable<Boolean>() { public Boolean call() { return !shadowOf(cm).getNetworkCallbacks().isEmpty(); } });
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    /** The OS's connection info shows the hotspot associated. */
    void associated(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** The link goes down after the engine's disconnect. */
    void linkDown(String ssid) {
        // Idles first so the engine's disconnect work runs before the link reports down.
        idle(2);
        app.connect.ConnectionManager.getInstance(context).getWifiSM()
                .onWifiLinkNotification(new LinkDisconnectedEvent(internal(ssid)));
    }

    private app.wifi.connection.WifiNetwork internal(String ssid) {
        return NetworkFetcher.getInstance(context).getNetwork(ssid, app.wifi.connection.WifiNetwork.SECURITY_OPEN);
    }

    /** Provisions that profile and waits until it is in (a record cached while the directory reloads would stay). */
    void provision(String profileId, String pin) throws Exception {
        // Subscribes before doProvision so that an early replace event is not missed; the
        // subscription is never removed.
        final List<Object> replaced = Collections.synchronizedList(new ArrayList<Object>());
        EventBus.getInstance().subscribe(OMReplaceProfileEvent.class, new EventSubscriber<OMReplaceProfileEvent>() {
            public void onEvent(OMReplaceProfileEvent event) { replaced.add(event); }
        });
        ProvisionManager.getInstance(context).doProvision(profileId, pin, null, false, null, false, ActivationType.NONE);
        waitFor(() -> !replaced.isEmpty());
    }

    WifiNetwork waitForListed(final String ssid) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() throws Exception { return listed(ssid) != null; } });
        return listed(ssid);
    }

    static WifiNetwork listed(String ssid) throws Exception {
        // Fetches a fresh network list on each call and returns the first network whose SSID
        // matches exactly.
        for (WifiNetwork network : AppServices.getConnectionManager().getNetworks().getNetworkList())
            if (ssid.equals(network.getSsid())) return network;
        return null;
    }

    void waitForStatus(final int status, final int mode) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() { return statuses.contains(status + "/" + mode); } });
    }

    static void idle(int rounds) {
        for (int round = 0; round < rounds; round++) {
            // Each round runs every looper's queued work once, then sleeps 20 ms so background
            // threads can progress; an interrupt ends the rounds early.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 300 times with one idle round between checks, about 6 s of sleep at least;
        // the condition is then called once more for the assertion, so a condition that scans
        // scans once again.
        for (int i = 0; i < 300 && !condition.call(); i++) idle(1);
        assertTrue("timed out", condition.call());
    }
}
