/*
 * Drives two logins through the same unanswering GIS gateway and measures, on the main looper's
 * clock, how long each takes to fail. setUp turns off auto-connect so that logins start only from
 * the test's connect calls, marks the travel account activated, and records every connection
 * progress event in codes as "status/code". The test provisions the profile, connects to one
 * network, and advances the clock in steps through failedAfter. It then clears codes and repeats
 * on the second network, so each failure check sees only the current login's events.
 */
package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.autoconnect.WifiNetwork;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import com.sollevel.events.OMConnectionProgressEvent;

/**
 * Profile LOCAL-3 gives its GIS network Local Lounge AUTH_POST_CRED 7 s; at a gateway that
 * takes the credential post and never answers, that login fails (17504) 7 s after it began by the
 * clock, while Local Hotspot (no entry) is still logging in then and fails after the authenticator's 50 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesLoginTimeoutTest {
    private static final int USER_CONN = 2;
    private final SdkPlayer os = new SdkPlayer();
    /**
     * Filled from event callbacks and read by the test thread; failedAfter copies it with toArray
     * before looping, so it never walks the live list.
     */
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        os.start();
        AppServices.getConnectionManager().enableAutoConnect(false);
        os.activated("travel123");
        // Stays subscribed for the whole test; a failed login adds an entry such as
        // "LOGIN_FAILED/17504".
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            public void onEvent(OMConnectionProgressEvent event) { codes.add(event.getStatus() + "/" + event.getStatusCode()); }
        });
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void policyTimeoutEndsAnUnansweredLoginOthersKeepFiftySeconds() throws Exception {
        ConnectionManager sdk = AppServices.getConnectionManager();
        os.provision("LOCAL-3", "5678");
        // The scan is repeated on every round until Local Lounge is listed with the preferred
        // flag, because until then the network shows without it.
        SdkPlayer.waitFor(() -> {
            os.scan("Local Lounge", "Local Hotspot");
            return SdkPlayer.listed("Local Lounge") != null && SdkPlayer.listed("Local Lounge").getPreferredFlag();
        });
        os.stub.setCaptivePortal("gis");
        // From here on, login posts to this path get no answer, so a failure can only come from a
        // timeout.
        os.stub.stall("/portal/gis/login");

        WifiNetwork lounge = SdkPlayer.listed("Local Lounge");
        assertTrue(sdk.connect(lounge));
        os.linkUp("Local Lounge");
        // Waits for the first post so that the clock is advanced only while a login is under way.
        loginPosted(1);
        // At 6 s there is no failure yet; 2 s more makes 8 s, past the 7 s limit, so the failure
        // must be in by then.
        assertFalse(failedAfter(6));
        assertTrue(codes.toString(), failedAfter(2));
        assertTrue(codes.contains("LOGIN_FAILED/17504"));
        assertTrue(sdk.disconnect(lounge));
        os.linkDown("Local Lounge");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);

        // Drops the lounge's events so the checks below see only the hotspot's login.
        codes.clear();
        WifiNetwork hotspot = SdkPlayer.listed("Local Hotspot");
        assertTrue(sdk.connect(hotspot));
        os.linkUp("Local Hotspot");
        // Two posts, because the stub's request list still holds the lounge's post.
        loginPosted(2);
        // No failure at 48 s; 2 s more reaches 50 s, where the default limit ends the login.
        assertFalse(failedAfter(48));
        assertTrue(codes.toString(), failedAfter(2));
    }

    private void loginPosted(int posts) throws Exception {
        SdkPlayer.waitFor(() -> os.stub.requests("/portal/gis/login").size() == posts);
    }

    /** Advances the clock by that many seconds; whether the login has failed by then. */
    private boolean failedAfter(int seconds) {
        // idleFor moves the main looper's clock forward and runs whatever falls due; idle(10) then
        // lets the other loopers handle the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        SdkPlayer.idle(10);
        // Any LOGIN_FAILED entry counts, whatever its code.
        for (String code : codes.toArray(new String[0])) if (code.startsWith("LOGIN_FAILED/")) return true;
        return false;
    }
}
