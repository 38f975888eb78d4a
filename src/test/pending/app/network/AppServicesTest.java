package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.autoconnect.ConnectionManager;
import app.autoconnect.Network2;
import app.autoconnect.NetworkInfo2;
import app.autoconnect.WifiNetwork;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import com.pridevo.unifi.R;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import stub.StubServer;

/**
 * Issue 8: the SDK as the UI reaches it, through AppServices. The test plays the OS (scan results,
 * the Wi-Fi link) and the program's pre-connect step; the stub server answers the AmIOn check.
 * PENDING: not yet run (the tree's test sources did not compile at the time: StartScreensTest needs
 * MainActivity); move to src/test/java once they do.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    private static final int CONNECTED = 111;
    private static final int DISCONNECTED = 112;
    private static final int CONNECTING = 101;
    private static final int AUTO_CONN = 3;

    private StubServer stub;
    private Application app;
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> autoStatuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final ConnectionManager.ConnectionStatusListener listener = new ConnectionManager.ConnectionStatusListener() {
        @Override
        public void onConnectionStatusChanged(int state, int code, Network2 network, int mode, int trigger, Object extra) {
            statuses.add(state);
            if (mode == AUTO_CONN) autoStatuses.add(state);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = new StubServer().start(app.getResources().getInteger(R.integer.sdk_server_port));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500000a;
        dhcp.gateway = 0x0100000a;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        EventBus.getInstance().subscribe(OMPreConnectEvent.class, new EventSubscriber<OMPreConnectEvent>() {
            @Override
            public void onEvent(OMPreConnectEvent event) {
                EventBus.getInstance().broadcast(new OMProceedConnectEvent(event.getWifiNetwork(), event.getConnectionMode()));
            }
        });
        AppServices.initialize(app.getString(R.string.i_pass_sdk_key), app);
        AppServices.getConnectionManager().registerConnectionStatusListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        AppServices.getConnectionManager().removeConnectionListener(listener);
        stub.stop();
    }

    @Test
    public void scanListsNetworksAndMarksDirectoryOnes() throws Exception {
        scan("Local Hotspot", "Corner Cafe");
        NetworkInfo2 info = waitForListed("Local Hotspot", "Corner Cafe");
        WifiNetwork directory = find(info, "Local Hotspot");
        WifiNetwork other = find(info, "Corner Cafe");
        assertTrue(directory.isIpassNetwork());
        assertFalse(other.isIpassNetwork());
    }

    @Test
    public void connectReachesConnectedThenDisconnectAndTermsDeclineDisconnect() throws Exception {
        configure("Corner Cafe");
        scan("Corner Cafe");
        WifiNetwork cafe = find(waitForListed("Corner Cafe"), "Corner Cafe");
        assertTrue(AppServices.getConnectionManager().connect(cafe));
        linkUp("Corner Cafe");
        waitForStatus(CONNECTED);

        AppServices.getConnectionManager().disconnect(cafe);
        waitForStatus(DISCONNECTED);

        statuses.clear();
        assertTrue(AppServices.getConnectionManager().connect(cafe));
        linkUp("Corner Cafe");
        waitForStatus(CONNECTED);
        AppServices.getConnectionManager().setTncAccepted(false);
        waitForStatus(DISCONNECTED);
    }

    @Test
    public void suspendStopsDeliveryAndResumeRestartsIt() throws Exception {
        AppServices.suspend();
        assertTrue(AppServices.isSuspended());
        scan("Station Wifi");
        idle(20);
        assertFalse(listed("Station Wifi"));

        AppServices.resume();
        assertFalse(AppServices.isSuspended());
        scan("Station Wifi");
        waitForListed("Station Wifi");
    }

    @Test
    public void autoConnectStartsAConnectionToAKnownNetworkOfAScan() throws Exception {
        assertTrue(AppServices.getConnectionManager().enableAutoConnect(true));
        configure("Local Hotspot");
        scan("Local Hotspot");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return autoStatuses.contains(CONNECTING); }
        });
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
    }

    private void configure(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi().addNetwork(config);
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        int i = 1;
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            r.BSSID = "00:11:22:33:44:0" + i++;
            r.capabilities = "[ESS]";
            r.level = -50;
            results.add(r);
        }
        shadowOf(wifi()).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(4);
    }

    /** The OS side of an association: the link comes up and the Wi-Fi transport is granted. */
    private void linkUp(String ssid) throws Exception {
        app.connect.ConnectionManager engine = app.connect.ConnectionManager.getInstance(app);
        app.wifi.connection.WifiNetwork network = app.core.network.NetworkFetcher.getInstance(app)
                .getNetwork(ssid, app.wifi.connection.WifiNetwork.SECURITY_OPEN);
        engine.getWifiSM().onWifiLinkNotification(new com.sollevel.conn.wlan.events.LinkConnectingEvent(network));
        engine.getWifiSM().onWifiLinkNotification(new com.sollevel.conn.wlan.events.LinkConnectedEvent(network));
        final android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !shadowOf(cm).getNetworkCallbacks().isEmpty(); }
        });
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1));
    }

    private NetworkInfo2 waitForListed(final String... ssids) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String ssid : ssids) if (!listed(ssid)) return false;
                return true;
            }
        });
        return AppServices.getConnectionManager().getNetworks();
    }

    private void waitForStatus(final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return statuses.contains(status); }
        });
    }

    private static boolean listed(String ssid) throws Exception {
        for (WifiNetwork network : AppServices.getConnectionManager().getNetworks().getNetworkList()) {
            if (ssid.equals(network.getSsid())) return true;
        }
        return false;
    }

    private static WifiNetwork find(NetworkInfo2 info, String ssid) {
        for (WifiNetwork network : info.getNetworkList()) {
            if (ssid.equals(network.getSsid())) return network;
        }
        throw new AssertionError(ssid + " not in " + info);
    }

    private static void idle(int rounds) {
        for (int round = 0; round < rounds; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) idle(1);
        assertTrue("timed out", condition.call());
    }
}
