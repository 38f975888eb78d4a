/*
 * Activates the travel account through the public Activation API with a token the stub server
 * accepts, then waits for a first AID feed post carrying the client id. A user connection to a
 * configured café network must then produce a second post with that id. Disconnecting must finally
 * leave a start-stage connection record on the SQM path. The AID checks read the stub's request
 * log, while the SQM check reads ReportingEndpoint's shared stored list.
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
import app.connectivity.profile.AppSettings;
import com.fendatro.smartconnect.activation.Activation;
import stub.ReportingEndpoint;
import stub.StubServer;

/**
 * After a travel activation (the client id is announced to the AID record manager), a
 * user's connection reaches the stand-in's ad-id feed as an AID record and, once it ends, its SQM
 * collector as a connection record.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesRecordsTest {
    private static final int USER_CONN = 2;
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
        // stored is static, so it is emptied first so that records left in it earlier cannot
        // satisfy connectionRecordStored.
        ReportingEndpoint.stored.clear();
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    /**
     * Counts feed posts whose body holds "cid" set to this client id, and passes once there are at
     * least count of them.
     */
    private boolean aidRecordsWithClientId(int count) {
        String clientId = AppSettings.getInstance(os.context).getClientID();
        int n = 0;
        for (StubServer.Request r : os.stub.requests("/aid/feed"))
            if (r.body().contains("\"cid\":\"" + clientId + "\"")) n++;
        // While the client id is empty the result is false, so an unset id can never end a wait.
        return !clientId.isEmpty() && n >= count;
    }

    private static boolean connectionRecordStored() {
        // The scan runs while holding the list's monitor, so it does not overlap other code that
        // locks the same list to add records.
        synchronized (ReportingEndpoint.stored) {
            for (String[] record : ReportingEndpoint.stored)
                if (record[0].equals("/sqm/connection") && record[1].contains("<stage>start</stage>")) return true;
        }
        return false;
    }

    @Test
    public void activatedAccountsConnectionReachesTheAidAndSqmCollectors() throws Exception {
        // Registers the token for this user name so that the activation's token check succeeds.
        os.stub.tokens.put("tok-1", "traveler@mail.example");
        // A one-element array, because the anonymous listener can capture only effectively final
        // locals; it ends up holding "success" or "code message".
        final String[] result = new String[1];
        new Activation("{\"username\":\"traveler@mail.example\",\"token\":\"tok-1\"}").activate(new Activation.ActivationListener() {
            public void onSuccess() { result[0] = "success"; }
            public void onPostProgress() { }
            public void onFail(int errCode, String msg) { result[0] = errCode + " " + msg; }
        });
        SdkPlayer.waitFor(() -> result[0] != null);
        // On failure, the assertion message shows the error code and text.
        assertTrue(result[0], "success".equals(result[0]));
        // the announced client id: its AID record
        SdkPlayer.waitFor(() -> aidRecordsWithClientId(1));

        ConnectionManager sdk = AppServices.getConnectionManager();
        os.configure("Corner Cafe");
        os.scan("Corner Cafe");
        WifiNetwork cafe = os.waitForListed("Corner Cafe");
        assertTrue(sdk.connect(cafe));
        os.linkUp("Corner Cafe");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        // Two: one post from the activation and one from this connection.
        SdkPlayer.waitFor(() -> aidRecordsWithClientId(2));

        assertTrue(sdk.disconnect(cafe));
        os.linkDown("Corner Cafe");
        // The connection record is checked only after the disconnect and the link going down.
        SdkPlayer.waitFor(AppServicesRecordsTest::connectionRecordStored);
    }
}
