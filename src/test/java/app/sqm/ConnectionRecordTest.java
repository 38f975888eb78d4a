/*
 * Checks that a DISCONNECTED progress event on the event bus makes ConnectionManager write exactly
 * one SQM connection record into the Queued/SQMConnection directory. The record must carry the
 * stop stage, the network's BSSID and the session id taken from the accumulator.
 */
package app.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.connectivity.bus.EventBus;
import app.connectivity.util.Branding;
import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.wifi.connection.WifiNetwork;

import com.sollevel.events.OMConnectionProgressEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRecordTest {

    @Test
    public void disconnectWritesTheStopRecordToTheUploadQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is set up before the event is sent so that ConnectionManager is already
        // subscribed when it arrives.
        ConnectionManager.getInstance(context).initReceiver();
        WifiNetwork network = new WifiNetwork();
        network.setSsid("Cafe");
        network.bssid = "aa:bb:cc:dd:ee:ff";
        Accumulator accumulator = new Accumulator("Connection");
        // This leaf is what later appears in the record as <baseSessionId>S1</baseSessionId>.
        accumulator.addLeafAccumulator(new AccumulatorEntry("baseSessionId", "S1"));

        EventBus.getInstance().broadcastOnMainThread(new OMConnectionProgressEvent(ConnectionStatus.DISCONNECTED, network,
                ConnectionMode.USER_CONN, 0, accumulator, "S1", "S1", null));
        // broadcastOnMainThread only posts the event; idling the main looper delivers it and lets
        // the record be written.
        shadowOf(Looper.getMainLooper()).idle();

        File[] queued = Branding.getSubDirectory(context, "SQM", "Queued/SQMConnection").listFiles();
        // Exactly one file is expected, so the queue must hold nothing else when the event
        // arrives.
        assertEquals(1, queued.length);
        String record = new String(Files.readAllBytes(queued[0].toPath()), "UTF-8");
        assertTrue(record.contains("<stage>stop</stage>"));
        assertTrue(record.contains("<accessPointMacAddress>aa:bb:cc:dd:ee:ff</accessPointMacAddress>"));
        assertTrue(record.contains("<baseSessionId>S1</baseSessionId>"));
    }
}
