/*
 * Runs a full access-point query against a stub server that answers both HTTP and UDP DNS.
 * JniHelper encodes the SSIDs and BSSIDs into a prepared query, APQueryRunner sends it, and
 * APQueryResponseProcessor turns the answer into a ResultBatch while updating the shared
 * NetworkCache. The query helper blocks until the processor's callback delivers the batch. One
 * test checks the per-network verdict and details for a listed and an unlisted SSID; the other
 * seeds the cache and checks that a do-not-use answer evicts the entry.
 */
package app.dns.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connectivity.profile.ConfigManager;
import app.dns.AccessPointRequest;
import app.dns.DnsClient;
import app.dns.NetworkCache;
import app.dns.NetworkResult;
import app.dns.ResultBatch;
import app.dns.ThemisKeyManager;
import app.dns.cellular.CellularRequest;
import app.dns.kronos.KronosState;

import com.openmobile.themis.dns.JniHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APQueryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One cache per test instance; the processor writes into it, and the second test inspects it.
     */
    private final NetworkCache cache = new NetworkCache();
    private StubServer server;
    private ThemisKeyManager keyManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through port() for the
        // resolver.
        server = new StubServer().start(0);
        keyManager = ThemisKeyManager.getInstance(app);
        // the stand-in DNS server listens (UDP) on the stub's own port, not the settings' one
        DnsClient.setResolver(new InetSocketAddress("127.0.0.1", server.port()));
        // Renewed after the resolver is redirected, so any lookup the renewal makes already goes
        // to the stub; the first test asserts that the resulting key is valid.
        keyManager.renewThemisKey();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ResultBatch query(String... ssids) throws Exception {
        JniHelper.AccessPoint[] aps = new JniHelper.AccessPoint[ssids.length];
        ArrayList<AccessPointRequest> requests = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            // BSSIDs are built from the index, giving 00:11:22:33:44:00, then 00:11:22:33:44:01
            // and so on; the single-digit suffix holds for at most ten SSIDs.
            aps[i] = new JniHelper.AccessPoint(ssids[i], "00:11:22:33:44:0" + i);
            // Each request pairs an SSID with only its own BSSID, in the same order as aps, so the
            // tests read results by index.
            requests.add(new AccessPointRequest(ssids[i], Collections.singletonList(aps[i].bssid)));
        }
        JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
        JniHelper.PreparedQuery prepared = new JniHelper.PreparedQuery();
        // A return of 0 is taken as success; the header and prepared query start empty, are filled
        // in by this call, and are then handed to the runner.
        assertEquals(0, new JniHelper(app).JniCreateThemisMsgAPQuery(header, aps, new JniHelper.CellularNetwork[0],
                ConfigManager.getInstance(app).getKronosDnsHostNameSuffix(), prepared));

        final AtomicReference<ResultBatch> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback gets the batch and a TTL; only the batch is kept, and the latch releases
        // the waiting test thread.
        APQueryResponseProcessor processor = new APQueryResponseProcessor(app, cache, (batch, ttl) -> {
            result.set(batch);
            done.countDown();
        });
        APQueryRunner.getInstance().sendDnsQuery(Collections.singletonList(new APQueryRunner.QueryRequest(header, prepared, aps,
                requests, new JniHelper.CellularNetwork[0], new ArrayList<CellularRequest>())), processor);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void batchComesBackWithTheVerdictPerNetwork() throws Exception {
        assertTrue(keyManager.hasValidKey());

        ResultBatch batch = query("Sky Hotspot", "Unknown Cafe");

        assertEquals(KronosState.use, batch.getKronosState());
        // No pending requests means every SSID in the query was answered in this one batch.
        assertTrue(batch.getPendingRequests().isEmpty());
        NetworkResult sky = batch.getResults().get(0);
        assertEquals("Sky Hotspot", sky.ssid);
        assertTrue(sky.canUse());
        assertEquals("FLT1", sky.getThemisNetworksResponse().get(0).type);
        assertEquals(92, sky.getThemisNetworksResponse().get(0).getPredictedSuccess());
        assertEquals(120, sky.qoe.getLatency());
        assertEquals("00:11:22:33:44:00", sky.bssids.get(0));
        // Results keep the query order, so index 1 is the second SSID, which comes back with an
        // empty network list.
        assertEquals("Unknown Cafe", batch.getResults().get(1).ssid);
        assertTrue(batch.getResults().get(1).getThemisNetworksResponse().isEmpty());
    }

    @Test
    public void ignoreVerdictDropsTheNetworksFromTheCache() throws Exception {
        // Seeds the cache as though an earlier DNS lookup had succeeded for this SSID; the null
        // arguments are ones this test does not need.
        ResultBatch earlier = new ResultBatch();
        NetworkResult cached = new NetworkResult(NetworkResult.ThemisDataSource.DNS);
        cached.ssid = "Unknown Cafe";
        earlier.appendToSucceededList(null, Collections.singletonList(cached), null, null);
        cache.update(earlier);
        assertNotNull(cache.get("Unknown Cafe"));

        ResultBatch batch = query("Unknown Cafe");

        assertEquals(KronosState.doNotUse, batch.getKronosState());
        assertFalse(batch.getResults().get(0).canUse());
        // The doNotUse answer both marks the result unusable and removes the earlier cached entry
        // for the same SSID.
        assertNull(cache.get("Unknown Cafe"));
    }
}
