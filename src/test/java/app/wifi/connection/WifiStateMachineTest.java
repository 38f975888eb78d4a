/*
 * Checks WifiStateMachine's connect flow on Robolectric's Wi-Fi shadows. Connecting to the open
 * SSID "Cafe" enables the network id that addNetwork returned. Three NETWORK_STATE_CHANGED
 * broadcasts (connecting, obtaining IP, connected) then reach the listener as matching link events
 * for that SSID, and the machine ends in ConnectedState. OsPluginTestSupport is reset first and
 * idled after each action so queued work finishes before the assertions.
 */
package app.wifi.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.osplugin.OsPluginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the plain Application: these tests start the OS plug-in themselves, without the SDK start
@Config(application = android.app.Application.class)
public class WifiStateMachineTest {
    @Test
    @SuppressWarnings("deprecation")
    public void associatesWithConfiguredNetworkAndReportsLinkStatesInOrder() throws Exception {
        // Static state is reset before the machine or any Wi-Fi configuration is created.
        OsPluginTestSupport.resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration SSIDs are written in double quotes on Android, while WifiNetwork takes
        // the bare name; KeyMgmt.NONE makes it an open network, matching SECURITY_OPEN.
        config.SSID = "\"Cafe\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = wifi.addNetwork(config);

        final List<String> reported = new ArrayList<>();
        final List<String> networks = new ArrayList<>();
        WifiStateMachine machine = new WifiStateMachine(app, new WifiStateMachine.ConnectionListener() {
            @Override
            public void onWifiNotification(WifiLinkEvent event) {
                reported.add(event.getClass().getSimpleName());
                // The cast assumes every reported event carries a WifiPayload; any other payload
                // would throw ClassCastException inside the listener.
                networks.add(((app.wifi.connection.payload.WifiPayload) event.getPayload()).getWifiNetwork().getSSID());
            }
        });
        machine.initialize(app, false, false);
        WifiNetwork cafe = new WifiNetwork();
        cafe.setSsid("Cafe");
        cafe.security = WifiNetwork.SECURITY_OPEN;

        machine.connect(cafe, null);
        OsPluginTestSupport.idleAll();
        // getLastEnabledNetwork returns a pair whose first item is the id; it must equal the one
        // from addNetwork.
        assertEquals(netId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setNetworkId(netId);
        // Connection info is set before the broadcasts so that the machine, if it reads it, sees
        // Cafe with the saved network id.
        shadowOf(wifi).setConnectionInfo(info);
        sendLinkState(app, NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
        sendLinkState(app, NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.State.CONNECTING);
        sendLinkState(app, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);

        // One event per broadcast, in broadcast order, each naming Cafe.
        assertEquals(Arrays.asList("LinkConnectingEvent", "ObtainIPAddrEvent", "LinkConnectedEvent"), reported);
        assertEquals(Arrays.asList("Cafe", "Cafe", "Cafe"), networks);
        assertEquals("ConnectedState", machine.getCurrentState().getName());
    }

    private static void sendLinkState(Application app, NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Builds a Wi-Fi NetworkInfo with the given detailed and coarse states and sends it as the
        // network-state extra; idling afterwards lets each broadcast be handled before the next is
        // sent.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        OsPluginTestSupport.idleAll();
    }
}
