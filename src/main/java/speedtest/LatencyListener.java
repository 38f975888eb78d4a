package speedtest;

import java.net.URL;

interface LatencyListener
{
    /** output: the probe summary in ping's format, or one "[N ms]" line. */
    void onLatencyTestComplete( URL target, String output, boolean success );
    /** progress: round-trip time of the latest probe, in milliseconds. */
    void onLatencyProgress( final float progress );
}
