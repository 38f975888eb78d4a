/*
 * Network usage record carrying a date and transmitted and received byte counts.
 */
package app.usage;

public class NetworkUsage extends DataUsage
{    
    public NetworkUsage(String date, String ssid, long bytesTx, long bytesRx)
    {
        super(date, bytesTx, bytesRx);
    }
}
