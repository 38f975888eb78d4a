package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sollevel.auth.fhis.data.FhisDatabase;

/**
 * The provision fetches the FHIS list of the profile's SQM service;
 * auto-connect to the directory's FHIS hotspot behind the stand-in's FHIS portal fills the portal's
 * form as the list says and connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesFhisLoginTest {
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
        os.activated("travel123");
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void fhisHotspotSubmitsThePortalFormAndConnects() throws Exception {
        final File list = new File(os.context.getFilesDir(), FhisDatabase.FILE_NAME);
        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() { return list.exists(); } });
        os.stub.setCaptivePortal("fhis");
        os.scan("Local Cafe");
        os.linkUp("Local Cafe");
        os.waitForStatus(SdkPlayer.CONNECTED, SdkPlayer.AUTO_CONN);
        assertEquals("email=guest%40mail.example&accept=yes", os.stub.requests("/portal/fhis/accept").get(0).query());
    }
}
