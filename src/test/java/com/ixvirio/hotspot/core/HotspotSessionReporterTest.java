/*
 * Checks that a Wi-Fi session's reported byte counts are measured from the counters at session
 * start, not added up across updates. Robolectric's shadows make Wi-Fi the active network and set
 * the device's total traffic counters, which the test moves between calls. The reporter's sink is
 * a map's put, so each key ends up holding only the last value reported.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HotspotSessionReporterTest {

    /**
     * Sets absolute totals, not increments: each call gives the whole counter state the reporter
     * reads next.
     */
    private static void counters(int tx, int rx) {
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
    }

    @Test
    public void wifiSessionBytesAreNotCountedTwiceAcrossUpdates() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Map<String, Long> reported = new HashMap<>();
        HotspotSessionReporter reporter = new HotspotSessionReporter(context, true, reported::put);

        counters(500, 1000);
        // The start values are taken here, at 500 sent and 1000 received.
        reporter.updateSessionStartValues(System.currentTimeMillis(), new SSID("Cafe", "aa:bb:cc:dd:ee:ff"), false, false, false);
        counters(800, 1600);
        reporter.updateAggregateTrafficStats(false);
        counters(850, 1700);
        reporter.updateAggregateTrafficStats(false);

        // Received: 1700 at the last update minus 1000 at the start gives 700. Adding each
        // update's difference from the start (600, then 700) would give 1300.
        assertEquals(Long.valueOf(700), reported.get("srorx"));
        // Sent: 850 minus 500 gives 350.
        assertEquals(Long.valueOf(350), reported.get("srotx"));
        assertEquals(Long.valueOf(1), reported.get("sroct"));
    }
}
