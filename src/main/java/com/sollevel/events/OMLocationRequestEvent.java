package com.sollevel.events;

/**
 * Asks the location client for updates at these intervals (ms); monoUpdate asks for a single
 * fresh fix. The displacement stays 0 (the client keeps its own) and no update is forced.
 */
public class OMLocationRequestEvent extends OMEvent {
    private final long interval;
    private final long fastestInterval;
    private final boolean monoUpdate;

    public OMLocationRequestEvent(long interval, long fastestInterval, boolean monoUpdate) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.monoUpdate = monoUpdate;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getDisplacement() {
        return 0f;
    }

    public boolean isMonoUpate() {
        return monoUpdate;
    }

    public boolean isForceUpdate() {
        return false;
    }
}
