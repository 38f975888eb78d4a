/*
 * Holds the running figures of one speed test: latency results from LatencyTestEvent plus download
 * and upload bytes, times, rates, progress and a quality rating. The runner updates one instance
 * in place and hands it to listeners. Rates and byte counts are stored in bytes, and the public
 * rate getters and toString multiply by 8 to report bits; times are stored in nanoseconds and
 * returned in milliseconds.
 */
package speedtest;

import app.util.Logger2;
import app.util.StringUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SpeedTestStats extends LatencyTestEvent implements Comparable<SpeedTestStats>
{
    private static String TAG = "SMCSpeedTestStats";

    public enum SpeedQuality
    {
        FAIR, GOOD, VERY_GOOD, EXCELLENT
    }

    /**
     * Whole-phase averages, set when a phase finishes or a batch of downloads is flushed.
     */
    protected double averageDownloadRateBytes;
    protected double averageUploadRateBytes;

    /**
     * Live rates recomputed on each progress update.
     */
    protected double downloadRate;
    protected double uploadRate;

    protected URL uploadUrl;

    protected int uploadProgress;
    protected int downloadProgress;

    protected long downloadDataBytes;
    /**
     * Progress totals are kept apart from the completed totals, so live rates do not change the
     * final averages.
     */
    protected long downloadProgressBytes;
    protected long downloadTimeNanos;
    protected long downloadProgressNanos;

    protected long uploadDataBytes;
    protected long uploadTimeNanos;

    protected SpeedQuality speedQuality;

    SpeedTestStats( String state )
    {
        super( state );
        downloadRate = 0D;
        uploadRate = 0D;

        averageDownloadRateBytes = 0D;
        averageUploadRateBytes = 0D;

        uploadProgress = 0;
        downloadProgress = 0;

        // Stays FAIR unless the full test completes and rates it.
        speedQuality = SpeedQuality.FAIR;

        downloadDataBytes = 0;
        downloadProgressBytes = 0;
        downloadTimeNanos = 0;
        downloadProgressNanos = 0;

        uploadDataBytes = 0;
        uploadTimeNanos = 0;
    }

    public double getAverageDownloadRate()
    {
        // Bytes multiplied by 8, so the result is in bits over the same time unit.
        return averageDownloadRateBytes * 8;
    }

    public double getAverageUploadRate()
    {
        return averageUploadRateBytes * 8;
    }

    public long getDownloadDataBytes()
    {
        return downloadDataBytes;
    }

    public int getDownloadProgress()
    {
        return downloadProgress;
    }

    public double getDownloadRate()
    {
        return downloadRate * 8;
    }

    public long getDownloadTimeTaken()
    {
        return TimeUnit.NANOSECONDS.toMillis( downloadTimeNanos );
    }

    public URL getLatencyServer()
    {
        return latencyServer;
    }

    public SpeedQuality getSpeedQuality()
    {
        return speedQuality;
    }

    @Override
    public String getState()
    {
        return state;
    }

    public long getUploadDataBytes()
    {
        return uploadDataBytes;
    }

    public int getUploadProgress()
    {
        return uploadProgress;
    }

    public double getUploadRate()
    {
        return uploadRate * 8;
    }

    public long getUploadTimeTaken()
    {
        return TimeUnit.NANOSECONDS.toMillis( uploadTimeNanos );
    }

    @Override
    public String toString()
    {
        String statistics = "";
        try
        {
            // Any exception while building the text is logged, and an empty string is returned.
            statistics = "--- " + ( latencyServer != null ? StringUtils.null2Empty( latencyServer.getHost() ) : "" ) + " statistics --- " +
                    Integer.toString( packetsTransmitted ) + " packets transmitted, " + Integer.toString( packetsReceived ) + " packets received, " +
                    Integer.toString( packetLoss ) + "% packet loss, time " + Integer.toString( timeMillis ) +
                    "ms round-trip Time(RTT): min/avg/max " + Float.toString( rttMin ) + "/" + Float.toString( rttAvg ) + "/" +
                    Float.toString( rttMax ) + " download/upload rate: " + Double.toString( averageDownloadRateBytes * 8 ) + "/" + Double.toString( averageUploadRateBytes * 8 ) +
                    " download/upload data" + Long.toString( downloadDataBytes * 8 ) + "/" + Long.toString( uploadDataBytes * 8 );
        }
        catch(Exception e)
        {
            Logger2.e( TAG, "Exception: ", e.getMessage() );
        }

        return statistics;
    }

    @Override
    public int compareTo( SpeedTestStats another)
    {
        // Orders by average RTT, lower first; equal averages, and objects equal under equals,
        // compare as 0.
        if(this.equals( another ))
            return 0;

        if( rttAvg < another.rttAvg )
            return -1;
        else if( rttAvg > another.rttAvg )
            return 1;
        else
            return 0;
    }

}
