/*
 * One end-to-end hotspot session for a saved travel account. The test plays Android, setting
 * shadow scan results, Wi-Fi connection info and DHCP info and sending the system broadcasts,
 * while the SDK, reached through AppServices and ConnectionService, reacts. The steps follow the
 * SDK's own order: scan, tap connect on the listed row, wait for the SDK's network configuration,
 * report the link connecting and then connected, fire the connectivity callback, then decline the
 * terms and report the link down. A listener records each Wi-Fi status the SDK emits, and `await`
 * pumps every looper because the SDK works on threads besides the main one.
 */
package com.pridevo.unifi

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.AppServices
import app.autoconnect.WifiNetwork
import app.connect.ConnectionManager as WifiEngine
import com.pridevo.unifi.fragments.TravelFragment
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.ConnectionService
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import stub.StubServer
import java.util.Collections

/**
 * The hotspot list of an activated account. The test plays the OS (Wi-Fi scan results, the
 * link state); the stand-in server answers the AmIOn check.
 */
@RunWith(RobolectricTestRunner::class)
class TravelHotspotsTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startStub() {
            server = StubServer().start(8089)
        }

        @JvmStatic @AfterClass
        fun stopStub() {
            server.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Values compared against the status the SDK passes to its connection listener; only these two
     * are checked.
     */
    private val CONNECTED = 111
    private val DISCONNECTED = 112

    /** The SDK keeps the Application it was first started with. */
    private val sdk: Context get() = AppServices.getApplicationContext()

    /**
     * With a saved username, the Travel tab opens on the hotspot list rather than the login form.
     */
    @Before
    fun activated() {
        AppPreferences.setLanguage(app, "en_US")
        AppPreferences.setIntroShown(app, true)
        AppPreferences.setTravelUsername(app, "traveler@mail.example")
    }

    private fun await(done: () -> Boolean) {
        // Up to 800 rounds, 25 ms apart (about 20 s), idling every Robolectric looper in each
        // round, not just the main one.
        repeat(800) {
            for (looper in ShadowLooper.getAllLoopers()) shadowOf(looper).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun travel(): TravelFragment {
        // Tab 1 is Travel; the cast below throws if the main fragment is anything else.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selected_tab", 1)).setup().get()
        return main.supportFragmentManager.findFragmentById(R.id.mainFragment) as TravelFragment
    }

    /** The OS reports the Wi-Fi link state of Local Hotspot (its connection info, then the broadcast). */
    private fun link(state: NetworkInfo.DetailedState) {
        val info = ShadowWifiInfo.newInstance()
        // SSID and BSSID match the scan result, so the link being reported is the scanned hotspot.
        shadowOf(info).setSSID("Local Hotspot")
        shadowOf(info).setBSSID("00:11:22:33:44:01")
        // Only CONNECTED maps to a completed supplicant; CONNECTING and DISCONNECTED both report
        // DISCONNECTED.
        shadowOf(info).setSupplicantState(if (state == NetworkInfo.DetailedState.CONNECTED) SupplicantState.COMPLETED else SupplicantState.DISCONNECTED)
        // The connection info is set before the broadcast, so a receiver that reads it sees the
        // new state.
        shadowOf(wifi()).setConnectionInfo(info)
        // State.valueOf(state.name) works for CONNECTING, CONNECTED and DISCONNECTED, names that
        // both enums share; a detailed state such as AUTHENTICATING would throw
        // IllegalArgumentException.
        sdk.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(state.name))))
    }

    private fun wifi() = sdk.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Test
    fun hotspotListConnectsAndDecliningTermsDisconnects() {
        // Granted on the SDK's Application, the context the SDK keeps, rather than on the test's
        // own.
        shadowOf(sdk as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(wifi()).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0500000a; gateway = 0x0100000a })
        // as IPassInitializer starts it for a saved account
        val service = Robolectric.buildService(ConnectionService::class.java).create().get()
        // Synchronized because the listener may add entries from SDK threads while the test thread
        // reads the list.
        val statuses = Collections.synchronizedList(ArrayList<Int>())
        AppServices.getConnectionManager().registerConnectionStatusListener { status, _, net, _, _, _ -> if (net is WifiNetwork) statuses.add(status) }
        val list = travel().requireView().findViewById<RecyclerView>(R.id.listView)

        // A single open network (its capabilities are only "[ESS]") with a strong signal.
        shadowOf(wifi()).setScanResults(listOf(ScanResult().apply {
            SSID = "Local Hotspot"; BSSID = "00:11:22:33:44:01"; capabilities = "[ESS]"; level = -50
        }))
        sdk.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // The list is measured and laid out at a fixed 1080x1920 on every call so its view holders
        // are bound; the hotspot is expected at adapter position 1.
        fun row() = list.run { measure(0, 0); layout(0, 0, 1080, 1920); findViewHolderForAdapterPosition(1)?.itemView }
        await { row()?.findViewById<TextView>(R.id.nameTextView)?.text == "Local Hotspot" }
        row()!!.findViewById<View>(R.id.connectToggleTextView).performClick()

        // the OS side of the association: the SDK's network configuration is enabled, the link comes up
        await { wifi().configuredNetworks.isNotEmpty() }
        // CONNECTING is reported before CONNECTED, in the order the OS would send them.
        link(NetworkInfo.DetailedState.CONNECTING)
        link(NetworkInfo.DetailedState.CONNECTED)
        val cm = sdk.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Waits for the SDK to register a network callback, then tells each registered callback
        // that a network is available.
        await { shadowOf(cm).networkCallbacks.isNotEmpty() }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { statuses.contains(CONNECTED) }
        assertEquals("Local Hotspot", (AppServices.getConnectionManager().activeNetwork as WifiNetwork).ssid)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Notification id 1 is the connected notification that the service posts.
        await { notifications.getNotification(1) != null } // the connected notification

        // The network_id extra carries the SSID.
        val terms = Robolectric.buildActivity(NetworkTermsActivity::class.java,
            Intent(app, NetworkTermsActivity::class.java).putExtra("network_id", "Local Hotspot")).setup().get()
        terms.findViewById<View>(R.id.declineButton).performClick()
        assertTrue(terms.isFinishing)
        // the SDK's Wi-Fi machine lets go of the network and waits for the OS to drop the link
        await { !WifiEngine.getInstance(sdk).isWifiConnected }
        link(NetworkInfo.DetailedState.DISCONNECTED)
        // indexOf finds first occurrences, so [CONNECTED, DISCONNECTED] gives 1 > 0 and passes,
        // while a missing DISCONNECTED gives -1 and the wait goes on.
        await { statuses.indexOf(DISCONNECTED) > statuses.indexOf(CONNECTED) }
    }
}
