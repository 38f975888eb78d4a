package app.core.util;

import android.os.SystemClock;

/**
 * Measures the time between start and stop (monotonic clock).
 */
public class StopWatch
{
    private long startMs;
    private long stopMs;

    public void start()
    {
        startMs = SystemClock.elapsedRealtime();
        stopMs = startMs;
    }

    public void stop()
    {
        stopMs = SystemClock.elapsedRealtime();
    }

    public long getElapsedTimeSecs()
    {
        return (stopMs - startMs) / 1000;
    }
}
