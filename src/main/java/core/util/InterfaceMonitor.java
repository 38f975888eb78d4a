package core.util;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * Tells whether the Wi-Fi interface carries traffic: isActiveInterfaceInUse compares the bytes
 * received/sent (all traffic minus mobile) since the previous call, scaled to the interval, with
 * the thresholds given.
 */
public class InterfaceMonitor {
    private final long inBytesThreshold;
    private final long outBytesThreshold;
    private final long intervalMs;
    private long lastTime;
    private long lastRx;
    private long lastTx;

    public InterfaceMonitor(long inBytesThreshold, long outBytesThreshold, long intervalMs) {
        this.inBytesThreshold = inBytesThreshold;
        this.outBytesThreshold = outBytesThreshold;
        this.intervalMs = intervalMs;
        sample();
    }

    public synchronized boolean isActiveInterfaceInUse() {
        long time = lastTime;
        long rx = lastRx;
        long tx = lastTx;
        sample();
        long elapsed = Math.max(1, lastTime - time);
        double scale = intervalMs > 0 ? (double) intervalMs / elapsed : 1.0;
        return (lastRx - rx) * scale >= inBytesThreshold || (lastTx - tx) * scale >= outBytesThreshold;
    }

    private void sample() {
        lastTime = SystemClock.elapsedRealtime();
        lastRx = Math.max(0, TrafficStats.getTotalRxBytes() - Math.max(0, TrafficStats.getMobileRxBytes()));
        lastTx = Math.max(0, TrafficStats.getTotalTxBytes() - Math.max(0, TrafficStats.getMobileTxBytes()));
    }
}
