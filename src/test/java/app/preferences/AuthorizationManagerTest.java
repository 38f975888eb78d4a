/*
 * Runs AuthorizationManager.doAuthorization against a local StubServer bound to the
 * sdk_server_port resource, in two cases. A "mover" account's answer moves the profile from
 * LOCAL-1 to LOCAL-2. A "stranger" account is rejected while the device appears associated with a
 * hotspot. Each test stores credentials, gets the manager with an AlertManager proxy that records
 * called method names, and polls for a side effect. tearDown stops the server and nulls three
 * singletons' static instance fields, so the next test builds them again with its own proxy.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.alert.AlertManager;
import app.connectivity.bus.EventBus;
import app.core.model.ConnectionStatus;
import app.core.network.NetworkFetcher;
import app.events.EventSubscriber;
import app.wifi.connection.WifiNetwork;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;

import com.pridevo.unifi.R;
import com.sollevel.events.OMConnectionProgressEvent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.StubServer;

/**
 * The authorization check after a client-started connect, against the stand-in server. The reject
 * test runs first: the connection engine's singletons keep the Application they were made with.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthorizationManagerTest {

    private StubServer server;
    private Context context;
    /**
     * Written by the alert proxy, which may run on a thread other than the test's, and read by the
     * test thread, hence a concurrent list.
     */
    private final List<String> alertsRaised = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the profile names the port of the sdk_server setting; another run may hold it for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
            } catch (java.net.BindException e) {
                // Retries every 500 ms and rethrows on the 121st failed bind (tries == 120), so
                // setUp waits about a minute at most.
                if (tries == 120) throw e;
                Thread.sleep(500);
            }
        }
        // Activated state 2 is the value the activation test reads back after a successful
        // activation.
        AppSettings.getInstance(context).setActivatedState(2);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        for (Class<?> c : new Class<?>[] {AuthorizationManager.class, ProvisionManager.class,
                app.core.preferences.ProfileDownloader.class}) {
            // Each listed class must declare a static field named exactly "instance", or
            // getDeclaredField throws and the teardown fails.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private AuthorizationManager authorize(String user, String domain) throws Exception {
        CredentialStore store = CredentialStore.getInstance(context);
        // Credentials and password are stored before the manager is fetched, so doAuthorization
        // sends this user and domain.
        store.setCredentials("", user, domain, true);
        store.setPassword("travel123");
        // the app's alerts: records which were raised
        AlertManager alerts = (AlertManager) Proxy.newProxyInstance(AlertManager.class.getClassLoader(),
                new Class<?>[] {AlertManager.class}, (proxy, method, args) -> {
                    alertsRaised.add(method.getName());
                    // Methods returning primitive boolean get TRUE and all others get null, which
                    // holds only for void, boolean and reference return types; null for another
                    // primitive type would fail on unboxing.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        AuthorizationManager manager = AuthorizationManager.getInstance(context, alerts);
        manager.doAuthorization();
        return manager;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds and returns quietly on timeout, leaving the
        // assertions after it to report the failure.
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }

    @Test
    public void switchActionReprovisionsToTheNamedProfile() throws Exception {
        final ConfigManager config = ConfigManager.getInstance(context);
        assertEquals("LOCAL-1", config.getProfileID());

        final AuthorizationManager manager = authorize("mover", "mail.example");
        waitFor(() -> "LOCAL-2".equals(config.getProfileID()));

        assertEquals(AuthorizationManager.AuthorizationState.AuthorizedSwitchProfile, manager.getAuthorizationResult());
        assertEquals("LOCAL-2", config.getProfileID());
        // The update request that switched the profile carried pin=4321 in its query.
        assertTrue(server.requests("/profile/update").get(0).query().contains("pin=4321"));
    }

    @Test
    public void aRejectedAccountOnAHotspotIsDisconnected() throws Exception {
        // the device is on the directory's GIS hotspot, for which the SDK has a login
        ConfigManager.getInstance(context);
        WifiNetwork hotspot = NetworkFetcher.getInstance(context).getNetwork("Local Hotspot", WifiNetwork.SECURITY_OPEN);
        hotspot.loadDirectoryRecord(context, false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Local Hotspot");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The shadowed WifiManager now reports a completed association with Local Hotspot, so code
        // reading the current connection sees that SSID.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        final List<Object> disconnectReasons = new CopyOnWriteArrayList<>();
        // Subscribed before authorize so the AUTO_DISCONNECT event cannot be missed; its extras
        // carry the reason, checked against Rejected below.
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                if (event.getStatus() == ConnectionStatus.AUTO_DISCONNECT)
                    disconnectReasons.add(event.getExtras());
            }
        });

        final AuthorizationManager manager = authorize("stranger", "mail.example");
        waitFor(() -> {
            // Robolectric's main looper only runs queued tasks when idled, so each poll lets
            // main-thread work run before checking.
            shadowOf(Looper.getMainLooper()).idle();
            return !disconnectReasons.isEmpty();
        });

        assertEquals(AuthorizationManager.AuthorizationState.Rejected, manager.getAuthorizationResult());
        assertEquals(AuthorizationManager.AuthorizationState.Rejected, disconnectReasons.get(0));
        assertTrue(alertsRaised.contains("handleDeactivated"));
        // A rejected account triggers no profile update request.
        assertTrue(server.requests("/profile/update").isEmpty());
    }
}
