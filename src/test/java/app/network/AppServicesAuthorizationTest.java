/*
 * Drives a user-started connection through SdkPlayer, which plays the platform's scan and link
 * events and owns the stub server, and watches the event bus for an automatic disconnect. An
 * activated account is stored first. The hotspot is then configured, scanned, picked, associated
 * and brought up until the connected status arrives. The test then waits for an AUTO_DISCONNECT
 * progress event carrying the Rejected authorization state, and checks that the authorization
 * request named the stored user.
 */
package app.network;

import static org.junit.Assert.assertTrue;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.autoconnect.WifiNetwork;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.core.model.ConnectionStatus;
import app.events.EventSubscriber;
import app.preferences.AuthorizationManager;
import com.sollevel.events.OMConnectionProgressEvent;

/**
 * A connection the user starts on a directory hotspot gets online, the account is checked
 * with the stand-in's authorization server, which rejects it, and the SDK disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesAuthorizationTest {
    private static final int USER_CONN = 2;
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
    public void userStartedConnectionOfARejectedAccountIsDisconnected() throws Exception {
        // an activated account that data/authorization.json does not list
        CredentialStore store = CredentialStore.getInstance(os.context);
        // These are the user name and domain the authorization request must carry; the final check
        // looks for username=stranger in that request's query.
        store.setCredentials("", "stranger", "mail.example", true);
        store.setPassword("travel123");
        AppSettings.getInstance(os.context).setActivatedState(2);
        // CopyOnWriteArrayList because the bus thread appends while the test thread polls.
        final List<Object> disconnectReasons = new CopyOnWriteArrayList<>();
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                // Only AUTO_DISCONNECT events are kept, and only their extras, which is where the
                // Rejected state must appear.
                if (event.getStatus() == ConnectionStatus.AUTO_DISCONNECT)
                    disconnectReasons.add(event.getExtras());
            }
        });

        ConnectionManager sdk = AppServices.getConnectionManager();
        os.configure("Local Hotspot");
        os.scan("Local Hotspot");
        WifiNetwork hotspot = os.waitForListed("Local Hotspot");
        // connect must accept the listed network before the link events are played, in the order
        // association then link up.
        assertTrue(sdk.connect(hotspot));
        os.associated("Local Hotspot");
        os.linkUp("Local Hotspot");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);

        // The disconnect follows the connected status asynchronously, so the test polls until an
        // event arrives instead of asserting at once.
        SdkPlayer.waitFor(() -> !disconnectReasons.isEmpty());
        assertTrue(disconnectReasons.contains(AuthorizationManager.AuthorizationState.Rejected));
        assertTrue(os.stub.requests("/authorization/check").get(0).query().contains("username=stranger"));
    }
}
