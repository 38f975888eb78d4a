package app.dns;

import org.json.JSONException;
import org.json.JSONObject;

/** Quality of experience Themis reports for a network: speeds, latency (ms) and packet loss (%). */
public class QoeMetrics {
    private final double uploadSpeed;
    private final double downloadSpeed;
    private final int latency;
    private final int packetLoss;

    private QoeMetrics(double uploadSpeed, double downloadSpeed, int latency, int packetLoss) {
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
        this.latency = latency;
        this.packetLoss = packetLoss;
    }

    /** Reads {"us": upload, "ds": download, "lat": latency, "pl": packet loss}; all are required. */
    public static QoeMetrics loadJsonObject(JSONObject qoe) throws JSONException {
        return new QoeMetrics(qoe.getDouble("us"), qoe.getDouble("ds"), qoe.getInt("lat"), qoe.getInt("pl"));
    }

    public double getUploadSpeed() {
        return uploadSpeed;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public int getLatency() {
        return latency;
    }

    public int getPacketLoss() {
        return packetLoss;
    }
}
