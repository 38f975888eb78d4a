/*
 * Reads the profile shipped with the app through the ConfigManager and NetworkDatabase singletons
 * and checks what they expose: per-network records with their EAP settings, the profile ID, the
 * SQM URL, the speed-test server and the download test parameters. A last test passes
 * ConnectionProfilerParser a minimal XML document directly, to show that the download server list
 * is still parsed when the document has no EnableManualTest element.
 */
package app.connectivity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;

import app.connectivity.database.NetworkDatabase;
import app.connectivity.profile.eap.CredentialType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShippedProfileTest {

    @Test
    public void shippedDirectoryGivesNetworkRecordsWithEapSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Called only for its side effect, before the database is obtained; the returned manager
        // is discarded.
        ConfigManager.getInstance(app);
        NetworkDatabase db = NetworkDatabase.getInstance(app);

        // select is keyed by a name and a second string; the same name with "1" gives an empty
        // list at the end of this test, so both arguments decide the match.
        NetworkRecordList secure = db.select("Local Secure", "2048");
        assertEquals(1, secure.size());
        WifiNetworkRecord record = secure.get(0);
        assertEquals("EAP-PEAP", record.getAuthMethod());
        assertTrue(record.is8021X());
        WifiNetworkRecord.EapConfig eap = record.getEapConfig();
        assertEquals("PEAP", eap.getProtocol());
        // The %u and %d placeholders stay literal in the stored formats and are not substituted
        // when the profile is loaded.
        assertEquals("%u@%d", eap.getInnerTunnelFormat().getValue());
        assertEquals("anonymous@%d", eap.getOuterTunnelFormat().getValue());
        assertEquals(CredentialType.DEFINED_SOURCE, eap.getOuterTunnelFormat().getCredentialType());
        assertEquals("radius.local.test", eap.getServerNameList()[0]);
        assertFalse(eap.getIsValidateServerCertificate());

        WifiNetworkRecord open = db.select("Local Hotspot", "1").get(0);
        assertEquals("GIS", open.getAuthMethod());
        assertNull(open.getEapConfig());
        assertTrue(open.getGatewayReturnedURLFlag());
        assertTrue(db.select("Local Secure", "1").isEmpty());
    }

    @Test
    public void shippedProfileNamesTheConfiguredLocalServer() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("LOCAL-1", cm.getProfileID());
        assertEquals("http://127.0.0.1:8089/sqm/connection", cm.getSqmConnectionUrl());
        ConnectionProfilerParser profiler = cm.getConnectionProfiler();
        assertEquals("http://127.0.0.1:8089/speedtest/",
                profiler.getDownloadServerList().get(0).toString());
        assertEquals(15000, profiler.getQualityProfile().getFullTestParams().getDownloadTimeout());
        assertEquals("download-1mb.bin",
                profiler.getQualityProfile().getFullTestParams().getDownloadResource());
    }

    @Test
    public void profilerWithoutEnableManualTestIsStillRead() throws Exception {
        ConnectionProfilerParser profiler = new ConnectionProfilerParser();
        // The document has an empty MonitorQuality element and no manual-test element; readXML
        // must still reach the Server URL nested under SpeedTestConfig, Providers, HTTP and
        // DownloadServers.
        profiler.readXML(new ByteArrayInputStream(("<ConnectionsProfiler><MonitorQuality/><ProfilerProperties>"
                + "<SpeedTestConfig><Providers><HTTP><DownloadServers><Server URL=\"http://127.0.0.1:8089/speedtest/\"/>"
                + "</DownloadServers></HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>")
                .getBytes("UTF-8")));
        assertEquals(1, profiler.getDownloadServerList().size());
    }
}
