/*
 * Immutable record of one finished speed test, filled in a single constructor call from its stats,
 * mode, network state, times and status code. Subscribers read the stats, mode, start time and
 * status code through the getters.
 */
package com.sollevel.events;

import app.connect.ConnectionState;
import app.network.Profile;

import speedtest.SpeedTestStats;

/**
 * A speed test finished: its results, mode, the network it ran on, start/end times (ms) and
 * status (1 completed, 0 failed).
 */
public class OMSpeedTestCompleteEvent extends OMEvent {
    private final SpeedTestStats stats;
    private final boolean forceFullTest;
    private final Profile.SpeedTestMode testMode;
    private final ConnectionState network;
    private final long startTime;
    private final long endTime;
    private final int statusCode;

    public OMSpeedTestCompleteEvent(SpeedTestStats stats, boolean forceFullTest, Profile.SpeedTestMode testMode,
            ConnectionState network, long startTime, long endTime, int statusCode) {
        this.stats = stats;
        this.forceFullTest = forceFullTest;
        this.testMode = testMode;
        this.network = network;
        this.startTime = startTime;
        this.endTime = endTime;
        this.statusCode = statusCode;
    }

    /**
     * Returns the SpeedTestStats given to the constructor; the getter's name differs from the
     * field's, but it reads the same object.
     */
    public SpeedTestStats getSMCSpeedTestStats() {
        return stats;
    }

    public Profile.SpeedTestMode getTestMode() {
        return testMode;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Compare against 1 or 0 as the class comment defines; the constructor accepts any int, so
     * other values pass through unchanged.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
