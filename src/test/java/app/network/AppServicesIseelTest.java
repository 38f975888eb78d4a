package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.ConnectionManager;
import app.autoconnect.WifiNetwork;
import com.fendatro.smartconnect.activation.Activation;
import com.sollevel.auth.IseelAccessHelper;
import stub.StubServer;

/**
 * The stand-in's iSEEL account is served a profile with the iSEEL values and an
 * iSEEL-enabled hotspot. Its activation leads, once online, to the verification request, which
 * enables iSEEL; the next login on that hotspot sends the iSEEL name and connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesIseelTest {
    private static final int USER_CONN = 2;
    private static final String SSID = "Local Hotspot";
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
        AppServices.getConnectionManager().enableAutoConnect(false);
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    /** The user name of the last login posted to the GIS gateway. */
    private String lastUserName() {
        List<StubServer.Request> posts = os.stub.requests("/portal/gis/login");
        return StubServer.first(StubServer.parseForm(posts.get(posts.size() - 1).body()), "UserName");
    }

    @Test
    public void activationEnablesIseelAndTheNextLoginSendsTheIseelName() throws Exception {
        os.stub.tokens.put("tok-s", "secure@mail.example");
        final String[] result = new String[1];
        new Activation("{\"username\":\"secure@mail.example\",\"token\":\"tok-s\"}").activate(new Activation.ActivationListener() {
            public void onSuccess() { result[0] = "success"; }
            public void onPostProgress() { }
            public void onFail(int errCode, String msg) { result[0] = errCode + " " + msg; }
        });
        SdkPlayer.waitFor(() -> result[0] != null);
        assertEquals("success", result[0]);

        ConnectionManager sdk = AppServices.getConnectionManager();
        os.stub.setCaptivePortal("gis");
        os.scan(SSID);
        WifiNetwork hotspot = os.waitForListed(SSID);
        assertTrue(sdk.connect(hotspot));
        os.linkUp(SSID);
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        assertEquals("secure@mail.example", lastUserName());
        // online now, the check the activation asked for runs
        SdkPlayer.waitFor(() -> IseelAccessHelper.getInstance(os.context).isISEELEnabled());
        String check = os.stub.requests("/iseel/verify").get(0).body();
        assertTrue(check, check.contains("@mail.example]]></nai>") && !check.contains("secure@"));
        assertTrue(sdk.disconnect(hotspot));
        os.linkDown(SSID);
        os.waitForStatus(SdkPlayer.DISCONNECTED, USER_CONN);

        os.statuses.clear();
        os.stub.setCaptivePortal("gis");
        assertTrue(sdk.connect(hotspot));
        os.linkUp(SSID);
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        String iseelName = lastUserName();
        assertTrue(iseelName, iseelName.endsWith("@mail.example") && !iseelName.startsWith("secure@"));
    }
}
