/*
 * Accumulates byte counts from successive readings of growing counters, adding each sample's
 * growth since the previous reading to the inherited totals. setLastCounters sets the previous
 * reading directly, and the first updateCounters after construction only records one.
 */
package app.usage;

import app.util.Logger2;

// keeps track of total bytes, total bytes tx, and total bytes rx
public class UsageTracker extends DataUsage
{ 
    
    public static String MDS_TYPE = "MDS";
    public static String WIFI_TYPE = "WiFi";
    public static String LOG_TAG = "OM.TrafficCounter";
    
    public UsageTracker(String name, String description)
    {
        this.name = name;
        this.description = description;
    }
    
    public void setLastCounters(DataUsage sample)
    {
        lastTxBytes = sample.getBytesTx();
        lastRxBytes = sample.getBytesRx();
      
        Logger2.v(LOG_TAG, String.format("setLastCounters: tx/rx %d/%d", lastTxBytes, lastRxBytes));
    }
    
    public void updateCounters(DataUsage sample)
    {
        long txBytes = sample.getBytesTx();
        long rxBytes = sample.getBytesRx();
        
        // -1 marks that there is no earlier reading; only tx is checked because both values are
        // always set together.
        if (lastTxBytes != UNINITIALIZED)
        {
            long deltaTx = txBytes - lastTxBytes;
            long deltaRx = rxBytes - lastRxBytes;
            
            if (deltaTx == 0 && deltaRx == 0)
            {
                Logger2.v(LOG_TAG, "No bytes changed");
            }
            else if (deltaTx < 0 || deltaRx < 0)
            {
                Logger2.v(LOG_TAG, String.format("%s:%s counter DECREASED tx/rx %d/%d",
                        name, description, txBytes, rxBytes));
            }
            else
            {
                // E.g. a last reading of 1000/500 and a sample of 1200/650 add 200 tx and 150 rx.
                addBytesTx(deltaTx);
                addBytesRx(deltaRx);
                
                Logger2.v(LOG_TAG, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d",
                        name, description, txBytes, rxBytes, deltaTx, deltaRx, getBytesTx(), getBytesRx()));
            }
        }
        else // initial reading
        {
            Logger2.v(LOG_TAG, String.format("%s:%s INITIAL counters tx/rx %d/%d",
                    name, description, txBytes, rxBytes));
        }
        
        // Updated in every branch, so each sample is compared only with the one before it.
        lastTxBytes = txBytes;
        lastRxBytes = rxBytes;

    }
    
    private String name = "";
    private String description = "";
    private long lastTxBytes = -1, lastRxBytes = -1;
    
    private static final int UNINITIALIZED = -1;

}
