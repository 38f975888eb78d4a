/*
 * Drives ConnectionManager through three connect cycles on one open network against a local
 * StubServer, recording every OMConnectionProgressEvent status in a list. setUp starts the server,
 * sets the Wi-Fi DHCP lease, subscribes the recorder, loads the policies and broadcasts a
 * completed provision, then waits until the manager is initialized. Each cycle uses connect to
 * feed the link events and grant the network, waitFor to pump the main looper until a state is
 * reached, and inOrder to check the recorded statuses as a subsequence. The cycles share the
 * manager singleton and the server's state, so they run in sequence within one test.
 */
package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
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
import org.robolectric.shadows.ShadowNetwork;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigManager;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.network.NetworkFetcher;
import app.events.EventSubscriber;
import app.policy.AuthServiceRegistry;
import app.preferences.ProvisionStatus;
import app.wifi.connection.WifiNetwork;
import com.pridevo.unifi.R;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMProvisionEvent;
import stub.StubServer;

/**
 * A connect request on a configured open network runs association, IP acquired and the
 * AmIOn test against the stub server; online ends connected, a captive portal ends in the walled
 * garden; a disconnect request returns the engine to idle. The test plays the OS: the Wi-Fi link
 * events (what WifiHelper reports) and the granted Wi-Fi transport.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private StubServer stub;
    /**
     * Iterating a synchronized list still needs its lock, which inOrder takes.
     */
    private final List<ConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<ConnectionStatus>());

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Started on the port given by the app's sdk_server_port resource.
        stub = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
        // the lease the access point hands out (10.0.0.5 via 10.0.0.1)
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500000a;
        dhcp.gateway = 0x0100000a;
        dhcp.serverAddress = 0x0100000a;
        dhcp.dns1 = 0x0100000a;
        // Set on Robolectric's WifiManager shadow before the engine starts.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Subscribed before the provision broadcast, so no status of the run is missed.
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                statuses.add(event.getStatus());
            }
        });
        // as ClientInitializer on a provision: the policies load (the partner policy answers the
        // pre-connect step), then the provision starts the engine's Wi-Fi state machine
        AuthServiceRegistry.getInstance().initialize(context, null);
        final ConnectionManager manager = ConnectionManager.getInstance(context);
        EventBus.getInstance().broadcast(new OMProvisionEvent(ProvisionStatus.OperationState.PROVISION_COMPLETED,
                ProvisionStatus.Result.SUCCESS, true));
        // The engine starts after the provision event, so the test polls until the manager reports
        // it is initialized.
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isInitialized(); } });
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test's setUp.
        stub.stop();
    }

    @Test
    public void connectTestsAmIOnThenDisconnectReturnsToIdle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ConnectionManager manager = ConnectionManager.getInstance(context);
        // Looks up the configured network by SSID and security type.
        WifiNetwork open = NetworkFetcher.getInstance(context).getNetwork("OpenCafe", WifiNetwork.SECURITY_OPEN);

        connect(manager, open);
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isWifiConnected(); } });
        // statuses.toString() is the failure message, so a failure shows the whole recorded
        // sequence; other statuses may appear between the expected ones.
        assertTrue(statuses.toString(), inOrder(ConnectionStatus.CONNECTING,
                ConnectionStatus.RECEIVED_IP, ConnectionStatus.PRE_AMION, ConnectionStatus.CHECKING_CONNECTVITY,
                ConnectionStatus.CONNECTED));

        manager.disconnect(open);
        // A disconnect request alone does not reach idle; the test plays the OS and reports that
        // the link went down.
        manager.getWifiSM().onWifiLinkNotification(new LinkDisconnectedEvent(open));
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isIdle(); } });
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(statuses.size() - 1));

        // In captive-portal mode the server changes its online-check answer. Clearing the list
        // keeps inOrder from matching the previous cycle.
        stub.setCaptivePortal(true);
        statuses.clear();
        connect(manager, open);
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isWifiRequiresLogin(); } });
        assertTrue(statuses.toString(), inOrder(ConnectionStatus.CHECKING_CONNECTVITY, ConnectionStatus.CONNECTED_WALLED));

        // a profile without AmIOn URLs fails the online check
        manager.disconnect(open);
        manager.getWifiSM().onWifiLinkNotification(new LinkDisconnectedEvent(open));
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isIdle(); } });
        // Empties the list held by the ConfigManager singleton in place, so the change lasts for
        // the rest of the process.
        ConfigManager.getInstance(context).getAmIOnList().clear();
        statuses.clear();
        connect(manager, open);
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isAmIOnFailed(); } });
        assertTrue(statuses.toString(), inOrder(ConnectionStatus.CHECKING_CONNECTVITY, ConnectionStatus.AMION_FAILED));
    }

    private void connect(final ConnectionManager manager, WifiNetwork network) throws Exception {
        // initiateConnection returns true when it accepts the request.
        assertTrue(manager.initiateConnection(ConnectionMode.USER_CONN, network));
        // the pre-connect answer lets the engine start associating; the link then comes up
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isWifiConnecting(); } });
        manager.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(network));
        manager.getWifiSM().onWifiLinkNotification(new LinkConnectedEvent(network));
        // the system grants the requested Wi-Fi transport
        final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the engine has registered a network callback, then calls onAvailable on
        // every registered callback with a network of id 1.
        waitFor(new Callable<Boolean>() { public Boolean call() { return !shadowOf(cm).getNetworkCallbacks().isEmpty(); } });
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * Matches the expected statuses as an ordered subsequence. Recorded [CONNECTING, X,
     * RECEIVED_IP] satisfies expected [CONNECTING, RECEIVED_IP], while the reverse order does not.
     * Repeats after a match are skipped.
     */
    private boolean inOrder(ConnectionStatus... expected) {
        int next = 0;
        synchronized (statuses) {
            for (ConnectionStatus status : statuses) {
                if (next < expected.length && status == expected[next]) {
                    next++;
                }
            }
        }
        return next == expected.length;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds, about 15 s: each round runs the tasks posted to the main looper, then
        // sleeps so background threads can progress.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle and check, so a condition reached during the final round still passes and a
        // timeout fails with a message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }
}
