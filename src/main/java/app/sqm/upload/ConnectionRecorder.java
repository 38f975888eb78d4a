/*
 * Writes SQM records for Wi-Fi connection events and keeps the session byte counter in step. A
 * result adds a connection record and a client-history row, and on success resets the Wi-Fi
 * counter. A disconnect updates the counter, writes a stop record with its totals, resets it and
 * starts an upload.
 */
package app.sqm.upload;

import android.content.Context;

import app.connectivity.profile.ConnectionRecord;
import app.core.accumulator.Accumulator;
import app.core.model.ConnectionStatus;
import app.core.usage.UsageDatabase;
import app.core.util.TimeUtils;
import app.wifi.connection.WifiNetwork;

import com.sollevel.demeter.SessionUsage;
import com.sollevel.demeter.UsageManager;
import com.sollevel.events.OMConnectionEvent;

/**
 * Turns the engine's Wi-Fi connection results into SQM connection records and client history, and
 * a disconnect into the stop record (with the session's Wi-Fi bytes), then sends the queue.
 */
public class ConnectionRecorder
{
    private final Context context;
    private final SqmRecordWriter writer;

    public ConnectionRecorder(Context context)
    {
        this.context = context.getApplicationContext();
        this.writer = new SqmRecordWriter(this.context);
    }

    public void onConnectionResult(OMConnectionEvent event)
    {
        // Events for other networks, or without an accumulator, are skipped, since the record
        // fields come from both.
        if (!(event.getNetwork() instanceof WifiNetwork) || event.getAccumulator() == null)
            return;
        WifiNetwork network = (WifiNetwork) event.getNetwork();
        Accumulator accumulator = event.getAccumulator();
        writer.writeConnectionRecord(accumulator, network, null, accumulator.getValue("latlong"), accumulator.getValue("locationSource"));
        boolean connected = event.getStatus() == ConnectionStatus.CONNECTED;
        // Example: a CONNECTED result stores 1 and the mode's ordinal, or 0 when the mode is null;
        // any other status stores 0 and leaves the counter untouched.
        UsageDatabase.getInstance(context).addConnectionRecord(new ConnectionRecord(network.getSSID(), TimeUtils.getCurrentTime(),
                accumulator.getValue("directoryId"), network.getBSSID(), connected ? 1 : 0, event.getStatusCode(), 0, 0,
                event.getConnectionMode() == null ? 0 : event.getConnectionMode().ordinal(), 0, 0, -1, System.currentTimeMillis()));
        if (connected)
            UsageManager.getInstance(context).getSessionUsageInstance().resetWiFiCounter();
    }

    public void onDisconnected(OMConnectionEvent event)
    {
        if (!(event.getNetwork() instanceof WifiNetwork) || event.getAccumulator() == null)
            return;
        SessionUsage usage = UsageManager.getInstance(context).getSessionUsageInstance();
        // Refreshed before reading and reset after writing, so each stop record carries only this
        // session's Wi-Fi bytes, tx before rx.
        usage.updateWifiTrafficCounter();
        writer.writeStopRecord(event.getStatusCode(), event.getAccumulator(), (WifiNetwork) event.getNetwork(),
                usage.getWifiSessionTx(), usage.getWifiSessionRx());
        usage.resetWiFiCounter();
        UploadManager.getInstance(context).startUpload();
    }
}
