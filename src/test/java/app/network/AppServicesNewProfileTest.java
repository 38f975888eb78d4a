package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.activation.ActivationType;
import app.autoconnect.WifiNetwork;
import app.certstore.CertificateManager;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import app.preferences.ProvisionManager;
import app.preferences.ProvisionStatus;
import com.sollevel.events.OMProvisionEvent;
import stub.StubServer;

/**
 * A profile provisioned after the start takes effect: a scan shows its new network as a
 * directory network, a connection to it runs the am-I-on test with the profile's timeout, and the
 * profile's CA certificate is in the cert store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesNewProfileTest {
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
    public void servedProfileNetworkTimeoutAndCertificateTakeEffect() throws Exception {
        os.configure("Local Lounge");
        os.scan("Local Lounge");
        assertFalse(os.waitForListed("Local Lounge").getPreferredFlag());

        final List<OMProvisionEvent> completed = new CopyOnWriteArrayList<OMProvisionEvent>();
        EventBus.getInstance().subscribe(OMProvisionEvent.class, new EventSubscriber<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                if (event.getOperationState() == ProvisionStatus.OperationState.PROVISION_COMPLETED) completed.add(event);
            }
        });
        // the stand-in assigns profile LOCAL-3 (data/profiles/LOCAL-3) with this pin to an account
        ProvisionManager.getInstance(os.context).doProvision("LOCAL-3", "5678", null, false, null, false, ActivationType.NONE);
        SdkPlayer.waitFor(() -> !completed.isEmpty());
        assertEquals(ProvisionStatus.Result.SUCCESS, completed.get(0).getResult());

        os.scan("Local Lounge");
        SdkPlayer.waitFor(() -> SdkPlayer.listed("Local Lounge").getPreferredFlag());
        WifiNetwork lounge = SdkPlayer.listed("Local Lounge");
        assertTrue(AppServices.getConnectionManager().connect(lounge));
        os.linkUp("Local Lounge");
        SdkPlayer.waitFor(() -> amIOnTimeout() != null);
        assertEquals("33", amIOnTimeout());

        File cert = new File(StubServer.dataFile("profiles"), "LOCAL-3/certs/lounge-ca.crt");
        assertNotNull(new CertificateManager(os.context).getValidCert(CertificateManager.getKey(cert)));
    }

    /** The timeout the engine's am-I-on test logged it runs with; null before it runs. */
    private static String amIOnTimeout() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("starting AmIOn test"))
                return item.msg.replaceAll(".*timeout: (\\d+) seconds.*", "$1");
        return null;
    }
}
