package app.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import app.autoconnect.WifiNetwork;
import app.connectivity.profile.CredentialStore;
import com.pridevo.unifi.NetworkTermsActivity;
import com.pridevo.unifi.R;
import com.pridevo.unifi.service.ConnectionService;

/**
 * Issue 28: a DS network asks for its terms before the login: the app's terms notification opens
 * the terms screen; declining disconnects, accepting lets the login go on to connected.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTermsTest {
    private static final int USER_CONN = 2, NEED_TERMS = 126;
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void termsAreAskedThenDeclineDisconnectsAndAcceptConnects() throws Exception {
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        CredentialStore.getInstance(os.context).setCredentials("", "gisuser@portal.example", "", true);
        CredentialStore.getInstance(os.context).setPassword("portal123");
        os.stub.setCaptivePortal("ds");
        os.configure("Local DS Hotspot");
        os.scan("Local DS Hotspot");
        WifiNetwork ds = os.waitForListed("Local DS Hotspot");
        WifiInfo info = ShadowWifiInfo.newInstance();   // the OS's view of the association
        shadowOf(info).setSSID("Local DS Hotspot");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) os.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        termsScreen(service, ds).findViewById(R.id.declineButton).performClick();
        os.linkDown("Local DS Hotspot");
        waitAsTimeGoesBy(SdkPlayer.DISCONNECTED);
        assertTrue(os.stub.requests("/portal/ds/login").isEmpty());

        os.statuses.clear();
        termsScreen(service, ds).findViewById(R.id.acceptButton).performClick();
        waitAsTimeGoesBy(SdkPlayer.CONNECTED);
    }

    /** Connects; the terms notification opens the terms screen. */
    private NetworkTermsActivity termsScreen(ConnectionService service, WifiNetwork ds) throws Exception {
        assertTrue(AppServices.getConnectionManager().connect(ds));
        os.linkUp("Local DS Hotspot");
        waitAsTimeGoesBy(NEED_TERMS);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return Robolectric.buildActivity(NetworkTermsActivity.class,
                shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent()).setup().get();
    }

    /** The clock runs with real time, so the engine's state timeouts (e.g. the Themis status wait) pass. */
    private void waitAsTimeGoesBy(final int status) throws Exception {
        Callable<Boolean> reached = new Callable<Boolean>() {
            public Boolean call() { return os.statuses.contains(status + "/" + USER_CONN); }
        };
        for (int i = 0; i < 600 && !reached.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            SdkPlayer.idle(1);
        }
        assertTrue(os.statuses.toString(), reached.call());
    }
}
