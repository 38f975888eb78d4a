/*
 * Runs SpeedTestRunner's full and latency-only tests against a local StubServer and checks the
 * states its listener reports. setUp rewrites ConnectionsProfiler.xml so that profile URLs naming
 * the SDK port use the server's port instead. Results arrive on the main looper, so runUntil keeps
 * idling it and sleeping 10 ms until a given state string is recorded or the time limit passes.
 * Tests then assert on the recorded states, on the last stats object and on the requests the
 * server saw.
 */
package speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.connectivity.profile.ConfigManager;
import app.network.Profile;

import com.pridevo.unifi.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {
    /**
     * The state a full test reports when it finishes; the other states are matched by prefix or
     * suffix.
     */
    private static final String COMPLETED = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because listener calls and the test's own reads in runUntil may happen
     * on different threads.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        // the installed profile names sdk_server_host:sdk_server_port; this stub runs on its own port
        ConfigManager cm = ConfigManager.getInstance(app);
        File profiler = new File(cm.getLocationDir(ConfigManager.ConfigLocation.AppProfile), "ConnectionsProfiler.xml");
        String xml = new String(Files.readAllBytes(profiler.toPath()), StandardCharsets.UTF_8)
                .replace(":" + app.getResources().getInteger(R.integer.sdk_server_port) + "/", ":" + server.port() + "/");
        Files.write(profiler.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper (where results arrive) until the state is seen or 20 s pass. */
    private void runUntil(String state, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!states.contains(state) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void fullTestReportsRatesAndTheProfilesGrade() throws Exception {
        // A one-element array lets the lambda store stats; each callback overwrites it, so after
        // completion it holds the final stats.
        final SpeedTestStats[] result = new SpeedTestStats[1];
        new SpeedTestRunner(app, true).startTest(stats -> {
            states.add(stats.getState());
            result[0] = stats;
        }, Profile.SpeedTestMode.FULL_TEST);

        runUntil(COMPLETED, 20000);

        assertTrue(states.toString(), states.contains(COMPLETED));
        assertTrue(result[0].getAverageDownloadRate() > 0);
        assertTrue(result[0].getAverageUploadRate() > 0);
        // At least 8 × 1024 × 1024 = 8,388,608 bytes must have been downloaded.
        assertTrue(result[0].getDownloadDataBytes() >= 8 * 1024 * 1024);
        // localhost beats the top download and upload grades (25, 10 Mbit/s): at least 80, "Excellent"
        assertEquals(SpeedTestStats.SpeedQuality.EXCELLENT, result[0].getSpeedQuality());
        // A full test must also have reached the upload phase on the server.
        assertFalse(server.requests("/speedtest/upload").isEmpty());
    }

    @Test
    public void cancelDuringDownloadEndsWithoutResult() throws Exception {
        final SpeedTestRunner runner = new SpeedTestRunner(app, true);
        runner.startTest(stats -> {
            // Cancels only on the first download statistics report; the "cancelled" marker stops
            // later reports from cancelling again, and it is added before that report's state.
            if (stats.getState().endsWith("DOWNLOAD_STATISTICS") && !states.contains("cancelled")) {
                runner.cancel();
                states.add("cancelled");
            }
            states.add(stats.getState());
        }, Profile.SpeedTestMode.FULL_TEST);

        // The first wait ends at the cancel; the second allows 2 s for any late completion, so if
        // none appears, that result counts.
        runUntil("cancelled", 20000);
        runUntil(COMPLETED, 2000);

        assertTrue(states.contains("cancelled"));
        for (String state : states) {
            // After a cancel, no download completion, no upload state and no overall completion
            // may have been reported.
            assertFalse(states.toString(), state.endsWith("DOWNLOAD_TEST_COMPLETED") || state.startsWith("com.iPass.OpenMobile.UPLOAD")
                    || state.equals(COMPLETED));
        }
        // No upload request may reach the server after the cancel.
        assertTrue(server.requests("/speedtest/upload").isEmpty());
    }

    @Test
    public void failedDownloadsFailTheTestOnce() throws Exception {
        int port = server.port();
        // The server is restarted on the same port the profile was rewritten to, so the runner
        // still finds it.
        server.stop();
        // The property is read when the server starts, making the download path answer 500.
        System.setProperty("stub.fail", "/speedtest//download-1mb.bin:500");
        try {
            server = new StubServer().start(port);
        } finally {
            // Cleared as soon as the server has started, so servers in later tests do not get the
            // failure rule.
            System.clearProperty("stub.fail");
        }
        new SpeedTestRunner(app, true).startTest(stats -> states.add(stats.getState()), Profile.SpeedTestMode.FULL_TEST);

        runUntil("com.iPass.OpenMobile.CONNECTION_TEST_FAILED", 20000);
        // The extra second gives a second failure report time to appear, if one were sent.
        runUntil(COMPLETED, 1000);

        // Exactly one failure report is allowed, even though the download keeps failing.
        assertEquals(states.toString(), 1, states.stream().filter(s -> s.endsWith("CONNECTION_TEST_FAILED")).count());
        // A failed download must end the test before the upload phase.
        assertTrue(server.requests("/speedtest/upload").isEmpty());
    }

    @Test
    public void latencyOnlyTestReportsLatency() throws Exception {
        final LatencyTestEvent[] result = new LatencyTestEvent[1];
        new SpeedTestRunner(app, false).startLatencyTest(event -> {
            states.add(event.getState());
            result[0] = event;
        });

        runUntil("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED", 20000);

        assertTrue(states.toString(), states.contains("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"));
        assertTrue(result[0].getLatency() > 0);
        // No request path mentions download, so the latency test made no download at all.
        assertTrue(server.requests().stream().noneMatch(r -> r.path().contains("download")));
    }

    @Test
    public void latencyOnlyTestReportsFailureToItsListener() throws Exception {
        // With the server stopped before the start, the latency probe has nothing to reach and
        // must report failure to its listener.
        server.stop();
        new SpeedTestRunner(app, false).startLatencyTest(event -> states.add(event.getState()));

        runUntil("com.iPass.OpenMobile.CONNECTION_TEST_FAILED", 20000);

        assertTrue(states.toString(), states.contains("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"));
    }
}
