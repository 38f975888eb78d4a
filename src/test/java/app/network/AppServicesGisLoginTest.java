/*
 * Runs two user-started logins to a GIS hotspot behind the stub's GIS gateway. Auto-connect is
 * off, so only the explicit connect calls start a connection. Setup activates the account with a
 * wrong password and logs every progress event as "status/code". The first attempt must produce
 * LOGIN_FAILED/17100 and no connected status, and is then disconnected. After the password is
 * replaced, the second attempt must connect, and the last post to the login endpoint must carry
 * the account's NAI and the new password.
 */
package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.autoconnect.WifiNetwork;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.CredentialStore;
import app.events.EventSubscriber;
import com.sollevel.events.OMConnectionProgressEvent;

/**
 * A GIS hotspot of the directory behind the stand-in's GIS gateway (http LoginURL,
 * allowed by the network's SSL policy): a wrong password fails with the gateway's code and no
 * connected status; the account's password logs in, posting the account's NAI, and connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesGisLoginTest {
    private static final int USER_CONN = 2;
    private final SdkPlayer os = new SdkPlayer();
    /**
     * Synchronized because the bus thread appends while the test thread polls.
     */
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        os.start();
        // Switched off before activation so a scan alone cannot start a connection that races the
        // explicit ones.
        AppServices.getConnectionManager().enableAutoConnect(false);
        os.activated("wrong");
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            public void onEvent(OMConnectionProgressEvent event) { codes.add(event.getStatus() + "/" + event.getStatusCode()); }
        });
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void wrongPasswordFailsWithTheGatewayCodeRightPasswordConnects() throws Exception {
        ConnectionManager sdk = AppServices.getConnectionManager();
        os.stub.setCaptivePortal("gis");
        os.scan("Local Hotspot");
        WifiNetwork hotspot = os.waitForListed("Local Hotspot");

        assertTrue(sdk.connect(hotspot));
        os.linkUp("Local Hotspot");
        // The gateway's failure code arrives only as a progress event, so the wait polls the event
        // log rather than the statuses.
        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() { return codes.contains("LOGIN_FAILED/17100"); } });
        assertFalse(os.statuses.contains(SdkPlayer.CONNECTED + "/" + USER_CONN));
        assertTrue(sdk.disconnect(hotspot));
        os.linkDown("Local Hotspot");
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);

        // Cleared so the second wait sees only this attempt's statuses.
        os.statuses.clear();
        CredentialStore.getInstance(os.context).setPassword("travel123");
        assertTrue(sdk.connect(hotspot));
        os.linkUp("Local Hotspot");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        List<stub.StubServer.Request> posts = os.stub.requests("/portal/gis/login");
        // Wrapping the body in & lets each field match whole: "&Password=travel123&" cannot match
        // a longer value such as travel1234.
        String posted = "&" + posts.get(posts.size() - 1).body() + "&";
        assertTrue(posted, posted.contains("&UserName=traveler%40mail.example&") && posted.contains("&Password=travel123&"));
    }
}
