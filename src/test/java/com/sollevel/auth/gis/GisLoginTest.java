/*
 * Drives GisAuthenticator's login against a local StubServer and checks the result it broadcasts
 * on the EventBus. Each test starts the server on a free port, subscribes a listener that queues
 * every OMAuthenticatorEvent's notification, and initializes a new authenticator; tearDown undoes
 * these steps in reverse order. login() points the authenticator's AmIOn check at the server, sets
 * the credentials and starts the login. It then waits up to 20 s for the first queued result, so
 * tests can assert on that notification and on the requests the server recorded.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.connectivity.bus.EventBus;
import app.core.util.AmIOnUrl;
import app.events.EventSubscriber;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthParams;
import com.sollevel.events.OMAuthenticatorEvent;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GisLoginTest {

    private StubServer server;
    /**
     * A blocking queue, because the listener may be called on another thread while the test thread
     * waits in poll; JUnit makes a new instance per test, so results never carry over between
     * tests.
     */
    private final BlockingQueue<AuthNotification> results = new LinkedBlockingQueue<>();
    private final EventSubscriber<OMAuthenticatorEvent> listener = new EventSubscriber<OMAuthenticatorEvent>() {
        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            results.add(event.getAuthNotification());
        }
    };
    private GisAuthenticator gis;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which is why every URL below is built from
        // baseUrl() rather than a fixed port.
        server = new StubServer().start(0);
        // Subscribed before login is ever called, so no result can be broadcast before the
        // listener is in place.
        EventBus.getInstance().subscribe(OMAuthenticatorEvent.class, listener);
        gis = new GisAuthenticator(RuntimeEnvironment.getApplication());
        gis.initialize();
        gis.setAllowedInSecureLogin(true);   // the stand-in gateway speaks plain http
    }

    @After
    public void tearDown() {
        gis.uninitialize();
        EventBus.getInstance().unsubscribe(listener);
        server.stop();
    }

    private GisAuthNotification login(String user, String password) throws InterruptedException {
        ArrayList<AmIOnUrl> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnUrl(server.baseUrl() + "/portal/gis/amion", "AMION-OK", null));
        gis.setUserCreds(user, password, false);
        gis.login(new AuthParams(amIOn));
        // poll gives null after 20 s with nothing queued, and the next assertion turns that into a
        // readable failure instead of a later NullPointerException.
        AuthNotification result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no login result", result);
        // The cast expects the GIS authenticator to report a GisAuthNotification; any other
        // AuthNotification type fails the test here with a ClassCastException.
        return (GisAuthNotification) result;
    }

    @Test
    public void goodCredentialsLogIn() throws Exception {
        GisAuthNotification result = login("gisuser@portal.example", "portal123");

        // Both the response code and the redirect to the server's welcome path must match for a
        // successful login.
        assertEquals(17050, result.getResponseCode());
        assertEquals(server.baseUrl() + "/portal/gis/welcome", result.getRedirectionUrl());
        // The first request recorded on the login path carries the form body, where the at sign in
        // the user name must arrive percent-encoded as %40.
        String posted = server.requests("/portal/gis/login").get(0).body();
        assertTrue(posted, posted.contains("UserName=gisuser%40portal.example") && posted.contains("Password=portal123"));
    }

    @Test
    public void wrongPasswordEndsInInvalidCredentials() throws Exception {
        GisAuthNotification result = login("gisuser@portal.example", "wrong");

        // the gateway's code 100 is retried once when it comes within 3 s, then reported
        assertEquals(17100, result.getResponseCode());
        assertEquals(2, server.requests("/portal/gis/login").size());
    }
}
