/*
 * Starts a StubServer, starts the SDK and records an activation log, then broadcasts a forced
 * collection event. It then waits, polling every 20 ms for up to 20 s, until an upload request
 * appears. Finally it checks that exactly one ticket was opened for the activation flow and that
 * the log file was sent with a PUT.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.network.AppServices;

import com.pridevo.unifi.R;
import com.sollevel.events.OMForceCollectLogsEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** A forced log collection after the SDK's start reaches the profile's ticket collector. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Test
    public void forcedCollectionSendsTheLogsToTheTicketCollector() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server takes the port the profile already names, since this test does not rewrite
        // the profile; if that port is busy, the start fails.
        StubServer server = new StubServer().start(app.getResources().getInteger(R.integer.sdk_server_port));
        AppServices.initialize("sdk-key", app);
        // Collecting once before the broadcast gives the activation flow a log to upload.
        JsonLogger.getInstance(app).collectLogs("activation", "ACTIVATION1", "ACA_MIGRATION");

        EventBus.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "ACA_DEACTIVATE_USER_SUSPENDED"));
        // Loops until an upload shows up or 20 s pass; the server is stopped afterwards, and the
        // assertions read the requests it had recorded.
        for (long end = System.currentTimeMillis() + 20000; uploads(server).isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        server.stop();

        List<StubServer.Request> ticket = server.requests("/ticket");
        assertEquals(1, ticket.size());
        assertTrue(ticket.get(0).body().contains("\"flow\":\"activation\""));
        StubServer.Request upload = uploads(server).get(0);
        assertEquals("PUT", upload.method());
        assertTrue(upload.body().contains("activation.log"));
    }

    private static List<StubServer.Request> uploads(StubServer server) {
        // Only paths under /ticket/upload/ count, so the ticket request itself is not treated as
        // an upload.
        return server.requests().stream().filter(r -> r.path().startsWith("/ticket/upload/")).toList();
    }
}
