/*
 * Runs a GC login against the local StubServer's portal mode. setUp follows the connection test's
 * pattern, but it also stores a user name, domain and password in CredentialStore before the
 * policies load. The test connects to the profile's GC network with the same link and
 * network-grant steps, waits for CAPTCHA_PENDING, and checks the posted login form and the captcha
 * URL. It then acts as the user: it fetches the captcha page, solves its sum and posts the answer.
 * waitFor advances the main looper's clock along with real time, so timed engine states expire as
 * they would on a device.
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.CredentialStore;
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
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMProvisionEvent;
import stub.StubServer;

/**
 * A connection to the profile's GC network logs in through the engine at the stand-in's
 * GC gateway: the credentials are posted, the gateway's captcha page becomes the network's captcha
 * URL (CAPTCHA_PENDING), and once the captcha is answered the login ends connected.
 */
@RunWith(RobolectricTestRunner.class)
public class GcLoginTest {
    private StubServer stub;
    private final List<ConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<ConnectionStatus>());

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stub = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500000a;
        dhcp.gateway = 0x0100000a;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                statuses.add(event.getStatus());
            }
        });
        // Stored before the policies load and the engine starts, so the login has credentials to
        // post.
        CredentialStore.getInstance(context).setCredentials("", "gisuser", "portal.example", true);
        CredentialStore.getInstance(context).setPassword("portal123");
        AuthServiceRegistry.getInstance().initialize(context, null);
        final ConnectionManager manager = ConnectionManager.getInstance(context);
        EventBus.getInstance().broadcast(new OMProvisionEvent(ProvisionStatus.OperationState.PROVISION_COMPLETED,
                ProvisionStatus.Result.SUCCESS, true));
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isInitialized(); } });
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void gcLoginAsksForTheCaptchaThenConnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ConnectionManager manager = ConnectionManager.getInstance(context);
        final WifiNetwork gc = NetworkFetcher.getInstance(context).getNetwork("Local GC Hotspot", WifiNetwork.SECURITY_OPEN);
        // Selects the server's GC portal behaviour before the connection begins.
        stub.setCaptivePortal("gc");

        assertTrue(manager.initiateConnection(ConnectionMode.USER_CONN, gc));
        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isWifiConnecting(); } });
        manager.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(gc));
        manager.getWifiSM().onWifiLinkNotification(new LinkConnectedEvent(gc));
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        waitFor(new Callable<Boolean>() { public Boolean call() { return !shadowOf(cm).getNetworkCallbacks().isEmpty(); } });
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }

        // The captcha step is seen only through the recorded statuses.
        waitFor(new Callable<Boolean>() { public Boolean call() { return statuses.contains(ConnectionStatus.CAPTCHA_PENDING); } });
        // The first request recorded on the login path. Its body is form-encoded, so the '@'
        // joining user name and domain appears as %40.
        String posted = stub.requests("/portal/gc/login").get(0).body();
        assertTrue(posted, posted.contains("UserName=gisuser%40portal.example") && posted.contains("Password=portal123"));
        String captchaUrl = gc.getCaptchaURL();
        // The engine copies the gateway's captcha page address, with its id query, onto the
        // network object.
        assertTrue(captchaUrl, captchaUrl.startsWith(stub.baseUrl() + "/portal/gc/captcha?id="));

        // the user answers the gateway's captcha page
        String page = get(captchaUrl);
        // The page asks for a sum; "What is 3 + 4?" gives the answer 7.
        Matcher sum = Pattern.compile("What is (\\d+) \\+ (\\d+)\\?").matcher(page);
        assertTrue(page, sum.find());
        // Takes everything after the first "id=", so the id must be the URL's last parameter.
        String id = captchaUrl.substring(captchaUrl.indexOf("id=") + 3);
        // A 200 means the server accepted the answer, which lets the engine's login finish.
        assertEquals(200, post(stub.baseUrl() + "/portal/gc/captcha",
                "id=" + id + "&answer=" + (Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)))));

        waitFor(new Callable<Boolean>() { public Boolean call() { return manager.isWifiConnected(); } });
        // indexOf returns -1 for a missing status, so a missing CAPTCHA_SUCCESS fails here;
        // CAPTCHA_PENDING is known to be present after the earlier wait.
        assertTrue(statuses.toString(), statuses.indexOf(ConnectionStatus.CAPTCHA_SUCCESS) > statuses.indexOf(ConnectionStatus.CAPTCHA_PENDING));
        assertEquals(ConnectionStatus.CONNECTED, statuses.get(statuses.size() - 1));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole response body as UTF-8.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Asking for output makes HttpURLConnection send a POST instead of its default GET.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request and returns the server's status.
        return c.getResponseCode();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // the clock runs with real time (the engine's state timeouts, e.g. the Themis status wait)
        for (int i = 0; i < 600 && !condition.call(); i++) {
            // idleFor moves the looper clock forward 50 ms and runs whatever becomes due; with the
            // sleep, the clock keeps pace with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A final check, so a timeout fails with a message.
        assertTrue("timed out", condition.call());
    }
}
