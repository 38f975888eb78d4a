/*
 * Checks that the inflight service built from the installed policy reports service status and
 * flight data fetched from a local StubServer. setUp rewrites GlobalCMPolicy.xml so that URLs
 * naming the SDK's configured port use the server's port instead, then reinitializes the
 * AuthServiceRegistry from that file and builds the service for the "Local Inflight" network. The
 * callback turns each report into one string in a blocking queue, which tests poll for up to 10 s.
 * InflightEndpoint's static status and error code steer the server's answers, and tearDown resets
 * them.
 */
package com.sollevel.conn.util.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigManager;
import app.events.EventSubscriber;
import app.policy.AuthServiceRegistry;

import com.pridevo.unifi.R;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.FlightInfoAvailableEvent;

import inflight.policy.AuthService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.InflightEndpoint;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Flt1InflightServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback adds one line: status, error code and next-check seconds joined by spaces, or
     * an "arch" or "parse error" marker, so a single string comparison checks all three values.
     */
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    private StubServer server;
    private InflightService service;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        ConfigManager cm = ConfigManager.getInstance(app);
        File policy = new File(cm.getLocationDir(ConfigManager.ConfigLocation.AppProfile), "GlobalCMPolicy.xml");
        // Only ":<port>/" occurrences are replaced, so other numbers in the XML stay untouched;
        // the file must be rewritten before the registry reads it on the next step.
        String xml = new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8)
                .replace(":" + app.getResources().getInteger(R.integer.sdk_server_port) + "/", ":" + server.port() + "/");
        Files.write(policy.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        AuthServiceRegistry.getInstance().initialize(app, null);

        // as PreAmIonState picks it: the policy's auth service for the network and its access type
        AuthService authService = AuthServiceRegistry.getInstance().getAuthServices("Local Inflight").get(0);
        service = InflightServiceFactory.createInflightServiceInstance(
                AccessTypeUtil.getAccessType(authService.authMethod), authService, app);
        service.setServiceStatusCallback(new InflightService.InflightCallback() {
            public void onServiceStatus(ServiceStatus status, int errorCode, int nextCheckSec) {
                statuses.add(status + " " + errorCode + " " + nextCheckSec);
            }

            public void onArchitectureStatus(ArchitectureStatus status) {
                statuses.add("arch " + status);
            }

            public void onParseException() {
                statuses.add("parse error");
            }
        });
    }

    @After
    public void tearDown() {
        // Static fields outlive the test, so after each test they go back to the available,
        // no-error answer that the other tests expect.
        InflightEndpoint.serviceStatus = "Available";
        InflightEndpoint.errorCode = null;
        server.stop();
    }

    @Test
    public void availableServiceAndFlightInfoAreReported() throws Exception {
        final BlockingQueue<AuthenticatedFlightInfo> flights = new LinkedBlockingQueue<>();
        EventSubscriber<FlightInfoAvailableEvent> subscriber = new EventSubscriber<FlightInfoAvailableEvent>() {
            public void onEvent(FlightInfoAvailableEvent event) {
                flights.add(event.getFlightInfo());
            }
        };
        // Subscribed before the requests are made, so the flight event cannot be broadcast before
        // anyone listens.
        EventBus.getInstance().subscribe(FlightInfoAvailableEvent.class, subscriber);

        service.checkInflightStatus();
        service.getFlightInformation();

        // The expected report is SUCCESS with error code -1 and a next check after 120 s; the
        // flight is polled only after this.
        assertEquals("SUCCESS -1 120", statuses.poll(10, TimeUnit.SECONDS));
        UnitedFlightInfo flight = (UnitedFlightInfo) flights.poll(10, TimeUnit.SECONDS);
        // Unsubscribed before the assertions, so a failing assertion does not leave this
        // subscriber on the process-wide bus.
        EventBus.getInstance().unsubscribe(subscriber);
        assertEquals("LC42", flight.getFlightNumber());
        assertEquals("BBB", flight.getArrivalIATA());
        assertEquals("FLT1", flight.getAuthenticationMethod());
    }

    @Test
    public void unavailableServiceReportsFailureWithItsErrorCode() throws Exception {
        InflightEndpoint.serviceStatus = "Unavailable";
        InflightEndpoint.errorCode = 129;

        service.checkInflightStatus();

        // The 129 set on the endpoint must come back unchanged as the callback's error code, with
        // the same 120 s next check.
        assertEquals("FAILURE 129 120", statuses.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unreachableServiceIsUnknownWithThePolicyRetryInterval() throws Exception {
        // Only the next status request answers 503, so the service sees an unreachable endpoint
        // exactly once.
        server.failNext("/inflight/status", 503);

        service.checkInflightStatus();

        // An unreachable endpoint gives UNKNOWN with error code -1 and a 30 s next check instead
        // of the 120 s seen after a reply.
        assertEquals("UNKNOWN -1 30", statuses.poll(10, TimeUnit.SECONDS));
        // Nothing else may be queued: a second line would mean the single failure was reported
        // twice.
        assertTrue(statuses.isEmpty());
    }
}
