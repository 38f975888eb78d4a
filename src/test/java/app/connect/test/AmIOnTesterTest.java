/*
 * Starts a stub HTTP server on the port given by the app's sdk_server_port resource, then runs
 * AmIOnTester against it twice and checks the reported connection state: once with the server
 * answering normally and once after switching it to captive-portal mode. Each run registers a new
 * listener and blocks the test thread until the callback fires, so the asynchronous check becomes
 * a plain return value.
 */
package app.connect.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pridevo.unifi.R;
import stub.StubServer;

/**
 * The "am I online" test against the URL of the shipped profile, answered by the stub server:
 * online gives CONNECTED, a captive portal's redirect gives WALLED_GARDEN.
 */
@RunWith(RobolectricTestRunner.class)
public class AmIOnTesterTest {
    private StubServer stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The port comes from a resource so the stub listens where the shipped profile's URLs
        // point; start returns the server itself, which is kept for the checks and for stop.
        stub = new StubServer().start(context.getResources().getInteger(R.integer.sdk_server_port));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void onlineIsConnectedAndCaptivePortalIsWalledGarden() throws Exception {
        assertEquals(AmIOnTester.ConnectionState.CONNECTED, runTest());
        // The test checks for at least one request rather than exactly one, so extra requests made
        // by the check do not fail it; it proves the CONNECTED answer came from the stub.
        assertTrue(stub.requests("/amion").size() >= 1);

        stub.setCaptivePortal(true);
        assertEquals(AmIOnTester.ConnectionState.WALLED_GARDEN, runTest());
    }

    /**
     * A latch of one plus an AtomicReference hands the state from the callback thread to the test
     * thread; the wait is bounded at 15 seconds and fails with "no AmIOn answer" if no callback
     * comes.
     */
    private AmIOnTester.ConnectionState runTest() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<AmIOnTester.ConnectionState> result = new AtomicReference<>();
        AmIOnTester tester = new AmIOnTester();
        tester.registerCallback(new AmIOnTester.ConnectionStateListener() {
            @Override
            public void onTestAmIOnCallback(AmIOnTester.ConnectionState state, int requestId) {
                result.set(state);
                done.countDown();
            }
        });
        tester.testConnection(context, 1, 5);
        assertTrue("no AmIOn answer", done.await(15, TimeUnit.SECONDS));
        return result.get();
    }
}
