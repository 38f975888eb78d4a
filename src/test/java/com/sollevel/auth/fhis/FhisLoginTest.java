/*
 * Runs FHISAuthenticator against a StubServer on a free port and reads each outcome from the
 * EventBus. The listener queues every OMAuthenticatorEvent's AuthNotification, and the test polls
 * that queue for up to 20 s because the login finishes off the test thread. Each test starts the
 * server and subscribes, then creates the authenticator, gives it an Accumulator and initializes
 * it before calling login. tearDown undoes these steps in reverse order.
 */
package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import app.connectivity.bus.EventBus;
import app.core.accumulator.Accumulator;
import app.core.util.AmIOnUrl;
import app.events.EventSubscriber;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.data.FhisDatabase;
import com.sollevel.auth.fhis.model.FhisLoginData;
import com.sollevel.events.OMAuthenticatorEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FhisLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FHISAuthenticator fhis;
    /**
     * A blocking queue, because events arrive from the authenticator's threads while the test
     * thread waits on poll.
     */
    private final BlockingQueue<AuthNotification> results = new LinkedBlockingQueue<>();
    private final EventSubscriber<OMAuthenticatorEvent> listener = new EventSubscriber<OMAuthenticatorEvent>() {
        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            results.add(event.getAuthNotification());
        }
    };

    @After
    public void tearDown() {
        fhis.uninitialize();
        EventBus.getInstance().unsubscribe(listener);
        server.stop();
    }

    @Test
    public void fillsAndSubmitsThePortalFormThenIsOnline() throws Exception {
        // Port 0 lets the OS pick a free port; baseUrl carries it into the record and the AmIOn
        // URL.
        server = new StubServer().start(0);
        // The record, keyed by SSID, maps a page matching "Welcome to Cafe Hotspot" to action
        // accept: a GET to the server's accept URL whose reply must match "Thank you".
        String record = "{\"CafeNet\":{\"regexes\":[{\"regex\":\"Welcome to Cafe Hotspot\",\"actionId\":\"accept\"}],"
                + "\"actions\":{\"accept\":{\"type\":\"http\",\"method\":\"get\",\"responseRegex\":\"Thank you\","
                + "\"action\":\"" + server.baseUrl() + "/portal/fhis/accept?email=guest%40mail.example&accept=yes\"}}}}";
        // Written to the files directory under FhisDatabase.FILE_NAME before the authenticator is
        // created.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FhisDatabase.FILE_NAME))) {
            out.write(record.getBytes(StandardCharsets.UTF_8));
        }
        EventBus.getInstance().subscribe(OMAuthenticatorEvent.class, listener);
        fhis = new FHISAuthenticator(app);
        fhis.setAccumulator(new Accumulator("ConnectionInfo"));
        fhis.initialize();

        FhisLoginData hotspot = new FhisLoginData();
        hotspot.setSsid("CafeNet");
        hotspot.setBssid("00:11:22:33:44:55");
        ArrayList<AmIOnUrl> amIOn = new ArrayList<>();
        // The AmIOn check URL, with AMION-OK as the expected content.
        amIOn.add(new AmIOnUrl(server.baseUrl() + "/portal/fhis/amion", "AMION-OK", null));
        fhis.login(new FHISLoginRequest(hotspot, amIOn));

        AuthNotification result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no login result", result);
        // 17050 is the response code this flow must end with.
        assertEquals(17050, result.getResponseCode());
        // The recorded accept request must carry the action's query exactly as written, with %40
        // still encoded.
        assertEquals("email=guest%40mail.example&accept=yes", server.requests("/portal/fhis/accept").get(0).query());
    }

    @Test
    public void aPortalThatRefreshesToItselfFailsTheLookup() throws Exception {
        server = new StubServer().start(0);
        // Every answer is a zero-delay meta refresh back to the same path, so following it never
        // leaves the loop; no record is written for LoopNet.
        server.handle("/portal/fhis/loop", ex -> StubServer.send(ex, 200, "text/html",
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=/portal/fhis/loop\"></head></html>"));
        EventBus.getInstance().subscribe(OMAuthenticatorEvent.class, listener);
        fhis = new FHISAuthenticator(app);
        fhis.setAccumulator(new Accumulator("ConnectionInfo"));
        fhis.initialize();

        FhisLoginData hotspot = new FhisLoginData();
        hotspot.setSsid("LoopNet");
        hotspot.setBssid("00:11:22:33:44:66");
        ArrayList<AmIOnUrl> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnUrl(server.baseUrl() + "/portal/fhis/loop", "AMION-OK", null));
        fhis.login(new FHISLoginRequest(hotspot, amIOn));

        AuthNotification result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no login result", result);
        // 17502 is the code expected when the portal lookup fails.
        assertEquals(17502, result.getResponseCode());
    }
}
