package app.network;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.CredentialStore;
import app.preferences.ProvisionStatus;
import com.sollevel.events.OMProvisionEvent;

/**
 * With auto-connect on, a scan showing a network of the directory (which the account's
 * credentials log in to) starts a connection by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesAutoConnectTest {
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
    public void scanWithADirectoryNetworkStartsAnAutoConnection() throws Exception {
        // as an activation: the account's credentials are stored, then its profile is provisioned
        CredentialStore.getInstance(os.context).setCredentials("", "traveller", "example.com", true);
        CredentialStore.getInstance(os.context).setPassword("secret");
        EventBus.getInstance().broadcast(new OMProvisionEvent(ProvisionStatus.OperationState.PROVISION_COMPLETED,
                ProvisionStatus.Result.SUCCESS, false, true));
        assertTrue(AppServices.getConnectionManager().enableAutoConnect(true));

        os.scan("Local Hotspot");
        os.waitForStatus(SdkPlayer.CONNECTING, SdkPlayer.AUTO_CONN);
    }
}
