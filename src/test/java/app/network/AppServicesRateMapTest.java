package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Profile LOCAL-3's GIS network Local Rates supports the suffixes !day and !hour, and its
 * rate map's time rate (the ClientConfig's selection) names !hour; the gateway refuses the login
 * with !hour, the engine then tries !day, and only after that one is refused does the login fail.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesRateMapTest {
    private final SdkPlayer os = new SdkPlayer();
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        os.start();
        AppServices.getConnectionManager().enableAutoConnect(false);
        os.activated("travel123");
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, new EventSubscriber<OMConnectionProgressEvent>() {
            public void onEvent(OMConnectionProgressEvent event) { codes.add(event.getStatus().toString()); }
        });
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void selectedRateSuffixIsTriedFirstThenTheOther() throws Exception {
        ConnectionManager sdk = AppServices.getConnectionManager();
        os.provision("LOCAL-3", "5678");
        SdkPlayer.waitFor(() -> {
            os.scan("Local Rates");
            return SdkPlayer.listed("Local Rates") != null && SdkPlayer.listed("Local Rates").getPreferredFlag();
        });
        os.stub.setCaptivePortal("gis");

        WifiNetwork rates = SdkPlayer.listed("Local Rates");
        assertTrue(sdk.connect(rates));
        os.linkUp("Local Rates");
        SdkPlayer.waitFor(() -> codes.contains("LOGIN_FAILED"));
        // the names posted in turn (the GIS authenticator posts each login twice before it gives up)
        List<String> names = new ArrayList<>();
        for (stub.StubServer.Request post : os.stub.requests("/portal/gis/login")) {
            String name = stub.StubServer.first(stub.StubServer.parseForm(post.body()), "UserName");
            if (names.isEmpty() || !names.get(names.size() - 1).equals(name)) names.add(name);
        }
        assertEquals(Arrays.asList("traveler@mail.example!hour", "traveler@mail.example!day"), names);
    }
}
