package com.ixvirio.hotspot.core;

/**
 * The device's byte counts since boot, read when built: mobile from the OS counters, Wi-Fi as the
 * total minus mobile (the OS keeps no Wi-Fi counters). Unsupported counters read 0.
 */
public class TrafficStats
{
    private final long mobileRx = positive(android.net.TrafficStats.getMobileRxBytes());
    private final long mobileTx = positive(android.net.TrafficStats.getMobileTxBytes());
    private final long wifiRx = Math.max(0, positive(android.net.TrafficStats.getTotalRxBytes()) - mobileRx);
    private final long wifiTx = Math.max(0, positive(android.net.TrafficStats.getTotalTxBytes()) - mobileTx);

    private static long positive(long value)
    {
        return Math.max(0, value);
    }

    public long getMobileRxBytes()
    {
        return mobileRx;
    }

    public long getMobileTxBytes()
    {
        return mobileTx;
    }

    public long getWifiRxBytes()
    {
        return wifiRx;
    }

    public long getWifiTxBytes()
    {
        return wifiTx;
    }
}
