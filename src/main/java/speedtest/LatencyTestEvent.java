package speedtest;

import java.net.URL;

/**
 * Latency result of a speed test run (also the UI's latency stats): the server that answered
 * first and the round-trip times measured against it, in milliseconds.
 */
public class LatencyTestEvent
{
    protected String state;
    protected URL latencyServer;
    protected long latencyStartTime;
    /** Round-trip time of the latest probe, in milliseconds. */
    protected float latencyProgress;

    protected int packetsTransmitted;
    protected int packetsReceived;
    protected int packetLoss;
    protected int timeMillis;

    protected float rttMin;
    protected float rttAvg;
    protected float rttMax;

    LatencyTestEvent( String state )
    {
        this.state = state;
    }

    public String getState()
    {
        return state;
    }

    /** The average round-trip time in milliseconds. */
    public float getLatency()
    {
        return rttAvg;
    }

    public double getAverageRttTime()
    {
        return rttAvg;
    }

    public double getLatencyUpdate()
    {
        return latencyProgress;
    }
}
