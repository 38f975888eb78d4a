package app.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.activation.ActivationType;
import app.preferences.ProvisionManager;
import com.pridevo.unifi.LauncherActivity;

/**
 * The app back after 15 s away tests its connectivity again (an am-I-on request); a
 * Themis answer and a newly installed profile each reach the SDK analytics as a hit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesSdkEventsTest {
    private static final int USER_CONN = 2;
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void returnTestsConnectivityThemisAnswerAndNewProfileAreHits() throws Exception {
        ActivityController<LauncherActivity> app = Robolectric.buildActivity(LauncherActivity.class).setup();
        os.configure("Sky Hotspot");
        os.scan("Sky Hotspot");
        assertTrue(AppServices.getConnectionManager().connect(os.waitForListed("Sky Hotspot")));
        os.linkUp("Sky Hotspot");
        os.waitForStatus(SdkPlayer.CONNECTED, USER_CONN);
        SdkPlayer.waitFor(() -> hit("OMThemisFindAPResponseEvent"));

        app.pause().stop();
        SdkPlayer.idle(2); // the engine hears of it before the time away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        int amIOn = os.stub.requests("/amion").size();
        app.start();
        SdkPlayer.waitFor(() -> os.stub.requests("/amion").size() > amIOn);

        // the stand-in assigns profile LOCAL-3 with this pin
        ProvisionManager.getInstance(os.context).doProvision("LOCAL-3", "5678", null, false, null, false, ActivationType.NONE);
        SdkPlayer.waitFor(() -> hit("OMReplaceProfileEvent"));
    }

    /** The SDK analytics tracker (the Google Analytics stand-in) logged a hit with this action. */
    private static boolean hit(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            if (item.msg.contains("&ea=" + action)) return true;
        return false;
    }
}
