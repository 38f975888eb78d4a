/*
 * Connects through auto-connect alone: no connect call is made, so scanning the open-access
 * hotspot and bringing its link up with an activated account must be enough to reach connected in
 * AUTO_CONN mode. The test then waits until the current session has a start record and checks that
 * the OAA auth body carried the stored password.
 */
package app.network;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.oaa.record.RecordPreferences;
import app.core.oaa.record.SessionRecordStore;

/**
 * Auto-connect to the directory's open-access hotspot sends the account's auth request to
 * the OAA server; its accept starts the session record.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesOpenAccessTest {
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
        os.activated("travel123");
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void openAccessHotspotIsAuthorizedByTheOaaServer() throws Exception {
        os.scan("Local Open");
        os.linkUp("Local Open");
        os.waitForStatus(SdkPlayer.CONNECTED, SdkPlayer.AUTO_CONN);
        // Read after connecting, so this is the session whose record must start.
        final String session = app.connect.ConnectionManager.getInstance(os.context).getCurrentSessionId();
        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() {
            // getStartTime returns -1 until the record for this session has been started.
            return SessionRecordStore.getInstance().getStartTime(RecordPreferences.getSessionStartData(os.context), session) != -1;
        } });
        assertTrue(os.stub.requests("/portal/oaa/auth").get(0).body().contains("\"password\":\"travel123\""));
    }
}
