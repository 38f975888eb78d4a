/*
 * Holds transmitted and received byte counts with an optional date; the counts can be set, added
 * to, reset or replaced by the device's totals.
 */
package app.usage;

import android.net.TrafficStats;
import android.os.Build;

import app.util.Logger2;

import java.io.Serializable;

public class DataUsage implements Serializable
{    
    /**
     * Starts both counts at zero; this constructor and the next leave the date null.
     */
    public DataUsage()
    {
        this(0, 0);
    }
    
    public DataUsage(long bytesTx, long bytesRx)
    {
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public DataUsage(String date, long bytesTx, long bytesRx)
    {
        this.date = date;
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public void addBytesRx(long count)
    {
        bytesRx += count;
    }

    public void addBytesTx(long count)
    {
        bytesTx += count;
    }

    public long getBytesRx()
    {
        return bytesRx;
    }

    public long getBytesTx()
    {
        return bytesTx;
    }
    
    public String getDate()
    {
        return date;
    }

    public long getTotalBytes()
    {
        // Sum of both directions, e.g. tx 300 and rx 700 give 1000.
        return (bytesTx + bytesRx);
    }


    public void reset()
    {
        this.bytesRx = 0;
        this.bytesTx = 0;
    }

    public void setBytesRx(long bytesRx)
    {
        this.bytesRx = bytesRx;
    }

    public void setBytesTx(long bytesTx)
    {
        this.bytesTx = bytesTx;
    }

    /**
     * Replaces rather than adds: both counts become device-wide totals from TrafficStats; before
     * Froyo the counts are left unchanged.
     */
    public void updateFromOs()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
        { 
            bytesTx = TrafficStats.getTotalTxBytes(); 
            bytesRx = TrafficStats.getTotalRxBytes(); 
            
            Logger2.v("OM.DataUsage", String.format("updateFromOS: tx/rx %d/%d", bytesTx, bytesRx));
        }
    }

    private  String date;
    private long bytesTx;
    private long bytesRx;

}
