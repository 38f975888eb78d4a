/*
 * Connects to a known cafe network through ConnectionManager while SdkPlayer plays the platform's
 * link events, and checks the reported statuses. The first cycle ends with an explicit disconnect
 * and the second with the terms being declined. Each time the link then goes down, and the
 * disconnected status must follow.
 */
package app.network;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.autoconnect.WifiNetwork;

/**
 * connect(network) on a known network reaches the connected status through the
 * registered ConnectionStatusListener; disconnect brings the disconnected status, and so does
 * declining the network's terms.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesConnectTest {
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
    public void connectThenDisconnectAndTermsDeclineDisconnect() throws Exception {
        ConnectionManager sdk = AppServices.getConnectionManager();
        os.configure("Corner Cafe");
        os.scan("Corner Cafe");
        WifiNetwork cafe = os.waitForListed("Corner Cafe");

        assertTrue(sdk.connect(cafe));
        os.linkUp("Corner Cafe");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        assertTrue(sdk.disconnect(cafe));
        os.linkDown("Corner Cafe");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);

        // Clears the recorded statuses so the second cycle's waits cannot be satisfied by statuses
        // from the first.
        os.statuses.clear();
        assertTrue(sdk.connect(cafe));
        os.linkUp("Corner Cafe");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        // Declining the terms takes the place of the first cycle's explicit disconnect, before the
        // link goes down.
        sdk.setTncAccepted(false);
        os.linkDown("Corner Cafe");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);
    }
}
