/*
 * Checks usage accounting. UsageHelper assigns traffic-counter deltas to WiFi or MDS according to
 * the last ONLINE connectivity event and stores them under today's date. UsageCapMonitor sends one
 * local broadcast when mobile usage crosses 75% of its cap.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.bus.EventBus;
import app.connectivity.model.ConnectionState;

import com.sollevel.events.OMConnectivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    private static void counters(int tx, int rx) {
        // Sets the device-wide totals the TrafficStats shadow reports; the helper works on
        // differences between successive readings.
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
    }

    private static void online(String type) {
        EventBus.getInstance().broadcastOnMainThread(new OMConnectivityEvent(ConnectionState.ONLINE, type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trafficIsSplitIntoWifiAndMobileAndStoredPerDay() {
        Context context = RuntimeEnvironment.getApplication();
        // The 1000/2000 baseline is in place before the helper exists, so the first delta is
        // measured from it.
        counters(1000, 2000);
        UsageHelper usage = UsageHelper.getInstance(context);

        online("wifi");
        counters(1500, 2600);
        usage.updateTrafficStats();
        online("mobile");
        counters(1800, 3000);
        usage.updateTrafficStats();
        // Wi-Fi gets 1500−1000 = 500 sent and 2600−2000 = 600 received, and mobile gets 1800−1500
        // = 300 and 3000−2600 = 400; writeCounters persists them before the queries.
        usage.writeCounters();

        String today = UsageDates.getCurrentDateString();
        NetworkUsage wifi = usage.getNetworkUsage(today, today, "WiFi");
        NetworkUsage mobile = usage.getNetworkUsage(today, today, "MDS");
        assertEquals(500, wifi.getBytesTx());
        assertEquals(600, wifi.getBytesRx());
        assertEquals(300, mobile.getBytesTx());
        assertEquals(400, mobile.getBytesRx());
        String yesterday = UsageDates.getDateStringDaysAgo(1);
        // Nothing is stored under yesterday, so all traffic went to the current day.
        assertEquals(0, usage.getNetworkUsage(yesterday, yesterday, "WiFi").getTotalBytes());
    }

    @Test
    public void crossingThreeQuartersOfTheMobileCapAlertsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> alerts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                alerts.add(intent.getIntExtra("threshold", -1));
            }
        }, new IntentFilter("com.iPass.OpenMobile.Usage.Alert"));

        UsageCapMonitor monitor = new UsageCapMonitor(context);
        // 1000 is the cap the percentages below are taken against: 700+60 = 760 is 76%, and 700+80
        // = 780 is 78%.
        monitor.setParameters(true, 1000, 0, 1);
        monitor.setLastCounters(new DataUsage(0, 0));
        monitor.process(new DataUsage(700, 60));   // 76 %
        monitor.process(new DataUsage(700, 80));   // 78 %
        shadowOf(Looper.getMainLooper()).idle();

        // Both readings are past 75%, but only the first crossing sends an alert with threshold
        // 75; idling the main looper delivers the local broadcast.
        assertEquals(List.of(75), alerts);
    }
}
