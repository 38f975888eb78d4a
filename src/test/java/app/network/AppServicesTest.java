package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connectivity.profile.AppSettings;

/**
 * Through AppServices as the UI calls it: getNetworks lists a Wi-Fi scan's networks, the
 * shipped directory's ones marked as the SDK's own; suspended, a scan is not delivered; resumed,
 * it is again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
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
    public void scanListsNetworksMarkingDirectoryOnesAndSuspendStopsDelivery() throws Exception {
        os.scan("Local Hotspot", "Corner Cafe");
        assertTrue(os.waitForListed("Local Hotspot").isIpassNetwork());
        assertFalse(os.waitForListed("Corner Cafe").isIpassNetwork());

        AppServices.suspend();
        assertTrue(AppServices.isSuspended());
        os.scan("Station Wifi");
        SdkPlayer.idle(20);
        assertNull(SdkPlayer.listed("Station Wifi"));

        AppServices.resume();
        assertFalse(AppServices.isSuspended());
        // the Wi-Fi stack starts again on the resume's provision (on the bus thread); the OS scans again
        SdkPlayer.waitFor(() -> {
            os.scan("Station Wifi");
            return SdkPlayer.listed("Station Wifi") != null;
        });
    }

    @Test
    public void resumeWhileNotSuspendedKeepsTheActivation() throws Exception {
        // the SDK keeps the context it was first started with
        AppSettings settings = AppSettings.getInstance(AppServices.getApplicationContext());
        settings.setActivatedState(2);
        AppServices.resume();
        assertEquals(2, settings.getAppActivatedState());
    }
}
