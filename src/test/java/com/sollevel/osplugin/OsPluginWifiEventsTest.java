/*
 * Checks that the OS plug-in turns Android Wi-Fi broadcasts into SDK events on the EventBus. setUp
 * clears the plug-in's process-wide statics, grants fine location access and registers the
 * plug-in's Wi-Fi intents on this test's Application. Each test subscribes one collector to the
 * event types it expects and sends a system broadcast. It then runs every looper until idle with
 * idleAll, so the receiver and bus deliveries finish, and checks the events by position. tearDown
 * takes the collector off the bus so it receives nothing from later tests.
 */
package com.sollevel.osplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.connectivity.bus.EventBus;
import app.connectivity.model.SupplicantStatus;
import app.events.EventSubscriber;

import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the plain Application: these tests start the OS plug-in themselves, without the SDK start
@Config(application = android.app.Application.class)
public class OsPluginWifiEventsTest {
    private Application app;
    /**
     * Events are stored in arrival order and tests read them by index, so an extra or duplicate
     * event fails the size check before any cast.
     */
    private final List<Object> received = new ArrayList<>();
    private final EventSubscriber<Object> collector = new EventSubscriber<Object>() {
        @Override
        public void onEvent(Object event) {
            received.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance; otherwise the plug-in keeps the instance and system
        // services bound to an earlier test's Application.
        OsPluginTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Granted before the Wi-Fi intents are registered, so every test runs with fine location
        // access already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OsPluginInitializer.getInstance(app).registerWifiIntents();
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unsubscribe(collector);
    }

    @Test
    public void scanResultsBroadcastReachesSdkAsScanResultEvent() {
        EventBus.getInstance().subscribe(OMWiFiScanResultEvent.class, collector);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The shadow WifiManager returns this list when scan results are read after the broadcast;
        // the event must keep this order, Cafe then Airport.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Airport", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -70, 5180)));

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Without idling, the broadcast and the bus delivery stay queued on their loopers and
        // nothing reaches the collector.
        OsPluginTestSupport.idleAll();

        // One broadcast must give exactly one event, which carries both networks.
        assertEquals(1, received.size());
        List<ScanResult> list = ((OMWiFiScanResultEvent) received.get(0)).getNetworkScanList();
        assertEquals(2, list.size());
        assertEquals("Cafe", list.get(0).SSID);
        assertEquals("Airport", list.get(1).SSID);
    }

    @Test
    public void wifiStateAndSupplicantChangesArriveAsTheirEvents() {
        EventBus.getInstance().subscribe(OMWiFiStateChangeEvent.class, collector);
        EventBus.getInstance().subscribe(OMWiFiSupplicantStateEvent.class, collector);

        // Enabled after enabling: the event must carry both the current state and the previous
        // state from these extras.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        // Idling between the two broadcasts fixes the arrival order, with the state change at
        // index 0 and the supplicant change at 1.
        OsPluginTestSupport.idleAll();
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.FOUR_WAY_HANDSHAKE)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        OsPluginTestSupport.idleAll();

        assertEquals(2, received.size());
        OMWiFiStateChangeEvent state = (OMWiFiStateChangeEvent) received.get(0);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, state.getCurrentWiFiState());
        assertEquals(WifiManager.WIFI_STATE_ENABLING, state.getPreviousWiFiState());
        OMWiFiSupplicantStateEvent supplicant = (OMWiFiSupplicantStateEvent) received.get(1);
        // The Android SupplicantState must arrive mapped to the SDK's own SupplicantStatus of the
        // same name, with the error code passed through.
        assertEquals(SupplicantStatus.FOUR_WAY_HANDSHAKE, supplicant.getSupplicantState());
        assertEquals(WifiManager.ERROR_AUTHENTICATING, supplicant.getErrorCode());
    }
}
