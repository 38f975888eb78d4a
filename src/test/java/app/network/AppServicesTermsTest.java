/*
 * Tests a network that requires its terms before login. termsScreen connects, brings the link up,
 * waits for the NEED_TERMS status and opens the terms activity from the intent stored in the
 * service's notification, as a tap on it would. The first pass declines and expects a disconnect
 * with no DS login posted; the second pass accepts and expects connected. The service is created
 * first because the notification is looked up through it.
 */
package app.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.WifiNetwork;
import app.connectivity.profile.CredentialStore;
import com.pridevo.unifi.NetworkTermsActivity;
import com.pridevo.unifi.R;
import com.pridevo.unifi.service.ConnectionService;

/**
 * A DS network asks for its terms before the login: the app's terms notification opens
 * the terms screen; declining disconnects, accepting lets the login go on to connected.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTermsTest {
    /**
     * 126 is the Wi-Fi status reported while the login waits on the terms.
     */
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
        // The portal credentials are stored directly rather than through an activation.
        CredentialStore.getInstance(os.context).setCredentials("", "gisuser", "portal.example", true);
        CredentialStore.getInstance(os.context).setPassword("portal123");
        os.stub.setCaptivePortal("ds");
        os.configure("Local DS Hotspot");
        os.scan("Local DS Hotspot");
        WifiNetwork ds = os.waitForListed("Local DS Hotspot");
        // The OS connection info already shows the hotspot associated before any connect.
        os.associated("Local DS Hotspot");

        termsScreen(service, ds).findViewById(R.id.declineButton).performClick();
        os.linkDown("Local DS Hotspot");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);
        // Declining must end the connection before any login reaches the DS portal.
        assertTrue(os.stub.requests("/portal/ds/login").isEmpty());

        // Cleared so the second termsScreen waits for a fresh NEED_TERMS status instead of
        // matching the one from the first pass.
        os.statuses.clear();
        termsScreen(service, ds).findViewById(R.id.acceptButton).performClick();
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
    }

    /** Connects; the terms notification opens the terms screen. */
    private NetworkTermsActivity termsScreen(ConnectionService service, WifiNetwork ds) throws Exception {
        assertTrue(AppServices.getConnectionManager().connect(ds));
        os.linkUp("Local DS Hotspot");
        // Waits for NEED_TERMS in user-connection mode.
        os.waitForStatus(NEED_TERMS, USER_CONN);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent stored in notification 3's content PendingIntent and starts the terms
        // activity with it, as if the user had tapped the notification.
        return Robolectric.buildActivity(NetworkTermsActivity.class,
                shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent()).setup().get();
    }
}
