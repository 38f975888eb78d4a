package app.network;

import speedtest.LatencyTestEvent;
import speedtest.SpeedTestStats;

/** A cellular QoE measurement kept by EnvironmentMonitor: the test's stats and when it started. */
public class QoeRecord {

    private final LatencyTestEvent testStats;
    private final long timeStamp;

    public QoeRecord(LatencyTestEvent testStats, long timeStamp) {
        this.testStats = testStats;
        this.timeStamp = timeStamp;
    }

    public float getLatency() {
        return testStats.getLatency();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public LatencyTestEvent getTestStats() {
        return testStats;
    }

    /** 0 when only the latency was measured. */
    public double getDownloadRate() {
        return (testStats instanceof SpeedTestStats) ? ((SpeedTestStats) testStats).getAverageDownloadRate() : 0;
    }

    public double getUploadRate() {
        return (testStats instanceof SpeedTestStats) ? ((SpeedTestStats) testStats).getAverageUploadRate() : 0;
    }
}
