package com.ixvirio.hotspot.core;

/** Receives the hotspot session counters (keys such as srorx, srstx) for the analytics reports. */
public interface AnalyticsReporter
{
    void setValue(String key, long value);
}
