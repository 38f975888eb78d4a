/*
 * Measures latency to one server with up to four sequential HTTP requests, each read to the end of
 * its body and timed in milliseconds. doInBackground runs the probes on the task's thread, hands
 * each answered time to onLatencyProgress as it arrives, and folds it into min, max, sum and sum
 * of squares. The summary and success flag are captured in a TaskCallback, which NetworkTask
 * reports on the main thread. The volatile connection field holds the probe in flight, so
 * doCleanUp, called from another thread, can disconnect it and end a blocked read.
 */
package speedtest;

import app.util.Logger2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Latency probe of one server: a few small HTTP requests one after the other, each timed from
 * request to last byte. The result is summed up in ping's format, which the runner parses:
 * "N packets transmitted, M received, L% packet loss, time Tms" and
 * "rtt min/avg/max/mdev = a/b/c/d ms".
 */
class LatencyTask extends NetworkTask<URL, Integer, TaskCallback>
{
    private static final String TAG = "OM.SMCSpeedTest";
    /**
     * Used both as the loop count and as the "transmitted" figure that the loss percentage is
     * based on.
     */
    private static final int PROBES = 4;
    /**
     * Applies separately to connecting and to each read of a probe.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final LatencyListener listener;
    /**
     * Written on the task thread and read by doCleanUp on another thread.
     */
    private volatile HttpURLConnection connection;

    LatencyTask( LatencyListener listener )
    {
        this.listener = listener;
    }

    @Override
    protected TaskCallback doInBackground( URL... targets )
    {
        final URL target = targets[0];
        long start = System.nanoTime();
        int received = 0;
        // min starts at Float.MAX_VALUE so the first answered probe replaces it; these values are
        // only used when at least one probe answered.
        float min = Float.MAX_VALUE, max = 0, sum = 0, sumSquares = 0;

        for ( int i = 0; i < PROBES && !isCancelled(); i++ )
        {
            float rtt = probe( target );
            // A failed probe counts as lost: it adds nothing to the statistics and sends no
            // progress.
            if ( rtt < 0 )
                continue;
            received++;
            min = Math.min( min, rtt );
            max = Math.max( max, rtt );
            sum += rtt;
            sumSquares += rtt * rtt;
            listener.onLatencyProgress( rtt );
        }

        final boolean success = received > 0;
        // With no answered probe, the output stays empty and success is false.
        String output = "";
        if ( success )
        {
            float avg = sum / received;
            // Population deviation as E[x²] − avg²; Math.max keeps float rounding from going below
            // zero. For the times 10 and 20: avg 15, 500/2 − 225 = 25, mdev 5.
            float mdev = (float) Math.sqrt( Math.max( 0, sumSquares / received - avg * avg ) );
            // Locale.US keeps the decimal point a dot for the runner's parser. Loss uses integer
            // division: 3 of 4 received gives 1*100/4 = 25%. The time covers the whole run, failed
            // probes included.
            output = String.format( Locale.US, "%d packets transmitted, %d received, %d%% packet loss, time %dms\n"
                            + "rtt min/avg/max/mdev = %.3f/%.3f/%.3f/%.3f ms",
                    PROBES, received, ( PROBES - received ) * 100 / PROBES,
                    TimeUnit.NANOSECONDS.toMillis( System.nanoTime() - start ), min, avg, max, mdev );
        }
        final String summary = output;
        return new TaskCallback()
        {
            @Override
            public void report()
            {
                listener.onLatencyTestComplete( target, summary, success );
            }
        };
    }

    /** One request's round-trip time in milliseconds, or -1 when it failed. */
    private float probe( URL target )
    {
        HttpURLConnection conn = null;
        try
        {
            // Timing starts before the connection opens, so it covers connecting, waiting for the
            // response and reading the body.
            long begin = System.nanoTime();
            conn = (HttpURLConnection) target.openConnection();
            connection = conn;
            conn.setConnectTimeout( TIMEOUT_MILLIS );
            conn.setReadTimeout( TIMEOUT_MILLIS );
            conn.setUseCaches( false );
            if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
                return -1;
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[1024];
            while ( in.read( buffer ) > 0 )
            {
            }
            in.close();
            // Nanoseconds to fractional milliseconds: 12,345,678 ns gives 12.345678.
            return ( System.nanoTime() - begin ) / 1000000f;
        }
        catch ( Exception e )
        {
            Logger2.w( TAG, "latency probe failed: ", e.getMessage() );
            return -1;
        }
        finally
        {
            // Runs on every path, including the non-200 return and exceptions.
            if ( conn != null )
                conn.disconnect();
        }
    }

    @Override
    void doCleanUp()
    {
        HttpURLConnection conn = connection;
        if ( conn != null )
            conn.disconnect();
    }
}
