package speedtest;

import java.util.concurrent.TimeUnit;

/** Transfer rates for the speed test. */
final class RateCalculator
{
    private RateCalculator()
    {
    }

    /** Bytes per second for bytes moved in the given nanoseconds; 0 when no time passed. */
    static double calculate( long bytes, long nanos )
    {
        if ( nanos <= 0 )
            return 0D;
        return bytes * (double) TimeUnit.SECONDS.toNanos( 1 ) / nanos;
    }
}
