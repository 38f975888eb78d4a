/*
 * Configures and scans two open networks, then connects to each in turn, Corner Cafe first.
 * connect waits until the engine's own record for the network has a Themis status, then returns
 * that record. The café's record must refuse the Themis answer, while Sky Hotspot's must take its
 * access type, auth method and predicted success from it. The café is disconnected and its link
 * taken down before the second connect.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.core.model.AccessType;
import app.core.network.NetworkFetcher;
import app.wifi.connection.WifiNetwork;

/**
 * A connection asks Themis about its network. The network the Themis stand-in knows gets
 * its logins from the answer; an unknown one gets the verdict doNotUse.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesThemisTest {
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
    public void knownNetworkGetsThemisLoginsUnknownGetsDoNotUse() throws Exception {
        ConnectionManager sdk = AppServices.getConnectionManager();
        os.configure("Corner Cafe");
        os.configure("Sky Hotspot");
        os.scan("Corner Cafe", "Sky Hotspot");

        WifiNetwork cafe = connect(sdk, "Corner Cafe");
        // The answer for this network cannot be used, which is the doNotUse verdict.
        assertFalse(cafe.canUseThemisResponse());
        // Disconnects the listed network, not the engine's record returned by connect.
        assertTrue(sdk.disconnect(SdkPlayer.listed("Corner Cafe")));
        os.linkDown("Corner Cafe");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);

        WifiNetwork sky = connect(sdk, "Sky Hotspot");
        assertTrue(sky.canUseThemisResponse());
        assertEquals(AccessType.FLT1, sky.getAccessType());
        assertEquals("FLT1", sky.getAuthMethod());
        // The values the Themis answer for Sky Hotspot carries.
        assertEquals(92, sky.getBestThemisPredictedSuccess());
    }

    /** Connects as the user does and waits for the Themis answer on the network. */
    private WifiNetwork connect(ConnectionManager sdk, String ssid) throws Exception {
        assertTrue(sdk.connect(os.waitForListed(ssid)));
        os.linkUp(ssid);
        // The engine's record for this SSID with open security, the same one linkUp notified; the
        // test keeps this reference and polls it.
        final WifiNetwork network = NetworkFetcher.getInstance(os.context).getNetwork(ssid, WifiNetwork.SECURITY_OPEN);
        // Waits until a Themis answer, usable or not, has been recorded on the network.
        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() { return network.isThemisStatusKnown(); } });
        return network;
    }
}
